/*
 * Emulates a card whose installed applets sit in two parallel lists, AIDs and applets, matched by
 * index. An install runs the applet's install entry with the card-layout install data while a
 * class-wide static points at this runtime, so the applet's registration lands here. Each command
 * goes through unwrap. A SELECT by AID switches the selected applet, then the selected applet
 * processes the command. The reply is the applet's buffered data followed by a two-byte status.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The card runtime of the software secure element: installs applets, selects them by AID and
 * passes them the APDUs sent while they are selected, through ApduHandler and SimulatorLink.
 */
public class ApduTransport implements ApduProcessor {

    private static final int INS_SELECT = 0xA4;
    private static final int P1_BY_AID = 0x04;
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SW_NOT_SELECTED = {0x69, (byte) 0x85};

    /**
     * Set only while processWithData runs an install, under the class lock.
     */
    private static ApduTransport installing;

    private final List<FixedBytes> aids = new ArrayList<>();
    private final List<AbstractCipher> applets = new ArrayList<>();
    private AbstractCipher selected;

    static void register(FixedBytes aid, AbstractCipher applet) {
        if (installing == null) {
            // A registration made outside an install has no runtime to join, so it ends in a
            // system status exception.
            SystemStatusException.throwSystemStatus((short) 1);
        }
        installing.aids.add(aid);
        installing.applets.add(applet);
    }

    @Override
    public FixedBytes process(FixedBytes handle, ApduResponseCallback responseHandler) {
        return processWithData(handle, responseHandler, new byte[0], (short) 0, (byte) 0);
    }

    /**
     * Installs an applet: its install method gets install data in the card's layout (AID length,
     * AID, no control data, then the applet data).
     */
    @Override
    public FixedBytes processWithData(FixedBytes handle, ApduResponseCallback responseHandler, byte[] data,
            short offset, byte length) {
        byte[] aid = new byte[16];
        byte aidLength = handle.copyInto(aid, (short) 0);
        ByteArrayOutputStream install = new ByteArrayOutputStream();
        install.write(aidLength);
        install.write(aid, 0, aidLength);
        install.write(0);
        // Example: a 5-byte AID with 2 data bytes gives [5, AID×5, 0, 2, data×2], 10 bytes.
        install.write(length);
        install.write(data, offset, length);
        byte[] parameters = install.toByteArray();
        synchronized (ApduTransport.class) {
            installing = this;
            try {
                responseHandler.handle(parameters, (short) 0, (byte) parameters.length);
            } finally {
                // Cleared even when the install throws, so a later register call fails instead of
                // reaching this runtime.
                installing = null;
            }
        }
        return handle;
    }

    @Override
    public SecureResult fetchResult(FixedBytes handle) {
        byte[] aid = new byte[16];
        byte length = handle.copyInto(aid, (short) 0);
        ByteArrayOutputStream select = new ByteArrayOutputStream();
        // Header 00 A4 04 00 with Lc set to the AID length, then the AID; the command then takes
        // the same path as any other.
        select.write(new byte[]{0x00, (byte) INS_SELECT, P1_BY_AID, 0x00, length}, 0, 5);
        select.write(aid, 0, length);
        return unwrap(new KeyWrapper(select.toByteArray()));
    }

    /**
     * Deselects the selected applet, as a card reset does.
     */
    @Override
    public void begin() {
        if (selected != null) {
            selected.deselect();
            selected = null;
        }
    }

    @Override
    public SecureResult wrap(KeyWrapper keyWrapper) {
        return unwrap(keyWrapper);
    }

    @Override
    public SecureResult unwrap(KeyWrapper keyWrapper) {
        byte[] command = keyWrapper.getCommandBytes();
        if ((command[1] & 0xFF) == INS_SELECT && command[2] == P1_BY_AID) {
            // The AID follows the 5-byte header and its length is the Lc byte. An unknown AID
            // returns the not-found status and leaves the current selection unchanged.
            AbstractCipher applet = find(command, (short) 5, command[4]);
            if (applet == null) {
                return new SecureResult(SW_NOT_FOUND);
            }
            // The old applet is deselected before the new one is asked, so a refused select leaves
            // no applet selected.
            begin();
            if (!applet.select()) {
                return new SecureResult(SW_NOT_FOUND);
            }
            selected = applet;
        }
        if (selected == null) {
            return new SecureResult(SW_NOT_SELECTED);
        }
        // Every command, a SELECT included, is staged for the applet, and the response data it
        // buffers is taken back after process returns.
        SimulatorLink.setCommand(command);
        byte[] status = SW_OK;
        try {
            selected.process(new ApduHandler(command));
        } catch (CardStatusException e) {
            // For example, a thrown status 0x1234 becomes the bytes 12 34 in place of 9000.
            status = new byte[]{(byte) (e.getStatus() >> 8), (byte) e.getStatus()};
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] data = SimulatorLink.takeResponse();
        response.write(data, 0, data.length);
        response.write(status, 0, 2);
        return new SecureResult(response.toByteArray());
    }

    /**
     * Removes every applet, as when the card is powered down for good.
     */
    @Override
    public void end() {
        selected = null;
        aids.clear();
        applets.clear();
    }

    /**
     * @param flags the AID's length
     */
    @Override
    public FixedBytes createHandle(byte[] data, short offset, byte flags) {
        return new FixedBytes(data, offset, flags);
    }

    @Override
    public AbstractCipher extract(FixedBytes handle) {
        byte[] aid = new byte[16];
        byte length = handle.copyInto(aid, (short) 0);
        return find(aid, (short) 0, length);
    }

    private AbstractCipher find(byte[] buffer, short offset, byte length) {
        for (int i = 0; i < aids.size(); i++) {
            // The first matching AID wins, so an applet registered later under the same AID is
            // never found.
            if (aids.get(i).matches(buffer, offset, length)) {
                return applets.get(i);
            }
        }
        return null;
    }

    @Override
    public void setMode(byte mode) {
        ApduHandler.setProtocolFlags(mode);
    }
}
