package app.crypto;

/**
 * Thin wrapper: every call forwards to the ChannelPair built in the constructor, so both
 * constructors must set delegate before any other method runs.
 */
public final class ChannelFacade {

    public static final byte TYPE_1 = 1, TYPE_2 = 2, TYPE_3 = 3, TYPE_4 = 4, TYPE_5 = 5;

    private ChannelPair delegate;

    public final void reset() throws IsoStatusException {
        delegate.reset();
    }

    public ChannelFacade(byte mode, short size) throws IsoStatusException {
        delegate = new ChannelPair(mode, size);
    }

    public ChannelFacade(CardPublicKey session, Endpoint endpoint) throws IsoStatusException {
        delegate = new ChannelPair(session, endpoint);
    }

	public final CardPublicKey getSession(){
		return delegate.getSession();
	}
	
	public final Endpoint getEndpoint(){
		return delegate.getEndpoint();
	}
	
}
