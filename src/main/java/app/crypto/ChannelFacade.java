/*
 * Final wrapper that builds a ChannelPair, from either a mode and size or a public and private
 * key, then forwards reset and both key getters to it unchanged. The delegate is fixed at
 * construction and is never exposed directly.
 */
package app.crypto;

public final class ChannelFacade {

    public static final byte TYPE_1 = 1, TYPE_2 = 2, TYPE_3 = 3, TYPE_4 = 4, TYPE_5 = 5;

    private ChannelPair delegate;

    public final void reset() throws IsoStatusException {
        delegate.reset();
    }

    public ChannelFacade(byte mode, short size) throws IsoStatusException {
        delegate = new ChannelPair(mode, size);
    }

    public ChannelFacade(CardPublicKey publicKey, Endpoint privateKey) throws IsoStatusException {
        delegate = new ChannelPair(publicKey, privateKey);
    }

	public final CardPublicKey getPublicKey(){
		return delegate.getPublicKey();
	}
	
	public final Endpoint getPrivateKey(){
		return delegate.getPrivateKey();
	}
	
}
