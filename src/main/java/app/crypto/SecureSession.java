package app.crypto;

public class SecureSession implements SessionHandler {
    private ApduPayload state = ApduPayload.empty();
    // Opaque-predicate state: flowSeed * (flowSeed + flowIncrement) is always even.
    public static int flowSeed = 44;
    public static int flowIncrement = 1;
    public static int flowModulus = 2;

    @Override
    public ApduPayload getState() {
        while (true) {
            // (3 + 3 * 3) % 2 + 1 is 1, so only case 1 runs and the loop exits on its first pass.
            switch ((3 + 3 * 3) % 2 + 1) {
                case 0:
                    continue;
                case 1:
                    ApduPayload current = state;
                    // n * (n + 1) is even, so this branch is skipped while flowIncrement is 1 and
                    // flowModulus is 2.
                    if (flowSeed * (flowSeed + flowIncrement) % flowModulus != 0) {
                        flowSeed = nextFlowSeed();
                        flowIncrement = 62;
                    }
                    return current;
                default:
                    break;
            }
        }
    }

    public static int nextFlowSeed() {
        return 6;
    }

    @Override
    public boolean initFromKeys(byte[][] keys) {
        // The keys are stored with an empty second array. Any previous bundle is replaced before
        // the handlers run.
        state = new ApduPayload(keys, new byte[0]);
        String backup = null;
        while (true) {
            switch ((3 + 3 * 3) % 2 + 1) {
                case 0:
                    continue;
                case 1:
                    // Dereferencing null always throws, so control ends in the handlers.
                    try {
                        while (true) {
                            backup.length();
                        }
                    } catch (Exception crash) {
                        // The first handler leaves flowSeed at 58, but nextFlowSeed then sets it
                        // to 6 before returning.
                        flowSeed = 58;
                        try {
                            while (true) {
                                backup.length();
                            }
                        } catch (Exception ex) {
                            flowSeed = nextFlowSeed();
                            return true;
                        }
                    }
                default:
                    break;
            }
        }
    }

    @Override
    public void reset() {
        ApduPayload empty = ApduPayload.empty();
        // This is the same even-product test as in getState, so the fields stay unchanged while
        // the increment is 1.
        if (flowSeed * (flowSeed + flowIncrement) % flowModulus != 0) {
            flowSeed = 3;
            flowIncrement = nextFlowSeed();
        }
        state = empty;
    }
}
