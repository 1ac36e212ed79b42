/*
 * Tests TokenGate, which lets one owner hold the token at a time; the clock is a lambda reading
 * the now field, so the test moves time by hand.
 */
package app.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TokenGateTest {

    private long now = 1_000;
    private final TokenGate gate = new TokenGate(() -> now);

    @Test
    public void oneOwnerAtATimeWithCooldownAfterRelease() {
        Object ble = new Object();
        Object nfc = new Object();
        assertTrue(gate.tryAcquire(ble));
        assertFalse(gate.tryAcquire(nfc));
        assertFalse(gate.release(nfc));
        // Released at now 1000 with a 500 ms cooldown: at 1499 another owner is refused, and at
        // 1500 it gets the token.
        assertTrue(gate.releaseAfter(ble, 500));
        now += 499;
        assertFalse(gate.tryAcquire(nfc));
        now += 1;
        assertTrue(gate.tryAcquire(nfc));
        assertTrue(gate.isOwner(nfc));
    }

    @Test
    public void tokenHeldTooLongIsReportedAsDeadlock() {
        gate.tryAcquire(this);
        // 20 001 ms after acquiring, any further acquire attempt throws IllegalStateException.
        now += 20_001;
        try {
            gate.tryAcquire(new Object());
            fail("a token held for over 20 s went unnoticed");
        } catch (IllegalStateException expected) {
            // reported
        }
    }
}
