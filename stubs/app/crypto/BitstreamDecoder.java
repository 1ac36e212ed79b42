package app.crypto;

/**
 * Stand-in for the emulated card's main applet (the Seos card program that the software secure
 * element installs). The real applet would outgrow all of its callers; this one only lets the
 * card runtime run: installed like any applet, it answers each command with the
 * data it received and status 9000.
 */
public final class BitstreamDecoder extends AbstractCipher {

    private BitstreamDecoder() {
    }

    /**
     * The applet's install method: bArray holds the install data, starting with the AID.
     */
    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new BitstreamDecoder().handleFrame(bArray, (short) (bOffset + 1), bArray[bOffset]);
    }

    @Override
    public void process(ApduHandler apdu) {
        byte[] buffer = apdu.getBuffer();
        short received = apdu.setIncomingAndReceive();
        System.arraycopy(buffer, 5, buffer, 0, received);
        apdu.sendResponse((short) 0, received);
    }
}
