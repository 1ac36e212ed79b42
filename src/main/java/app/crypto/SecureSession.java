package app.crypto;

public class SecureSession implements SessionHandler {
    private ApduPayload state = ApduPayload.empty();

    @Override
    public ApduPayload getState() {
        return state;
    }

    @Override
    public boolean initFromKeys(byte[][] keys) {
        // The keys are stored with an empty second array. Any previous bundle is replaced.
        state = new ApduPayload(keys, new byte[0]);
        return true;
    }

    @Override
    public void reset() {
        state = ApduPayload.empty();
    }
}
