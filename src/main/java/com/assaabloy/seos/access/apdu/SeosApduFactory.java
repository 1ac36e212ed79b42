/*
 * Static factories that fill in CLA, INS, P1 and P2 for each Seos operation, with data and Le
 * passed as the card expects them. Proprietary commands use CLA 0x80 and ISO ones 0x00. Commands
 * that expect an answer pass Le 0, or the announced length for GET RESPONSE. PUT DATA, DELETE ADF,
 * clear file system and initialize file system pass null and send no Le.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * The command APDUs of the Seos applet.
 */
public final class SeosApduFactory {

    public static final int CLA_ISO = 0x00;
    public static final int CLA_PROPRIETARY = 0x80;
    public static final int INS_SELECT = 0xA4;
    public static final int INS_SELECT_ADF = 0xA5;
    public static final int INS_GENERAL_AUTHENTICATE = 0x87;
    public static final int INS_GET_RESPONSE = 0xC0;
    public static final int INS_GET_DATA = 0xCB;
    public static final int INS_PUT_DATA = 0xDB;
    public static final int INS_LIST_ADF = 0x4A;
    public static final int INS_DELETE_ADF = 0xE4;
    public static final int INS_CLEAR_FILE_SYSTEM = 0x0E;
    public static final int INS_INITIALIZE_FILE_SYSTEM = 0x0C;
    /**
     * Tag written before each OID in the select ADF data.
     */
    private static final int OID_TAG = 0x06;

    private SeosApduFactory() {
    }

    public static ApduCommand selectAidCommand(byte[] aid) {
        return new ApduCommand(CLA_ISO, INS_SELECT, 0x04, 0x00, aid, 0);
    }

    /**
     * SELECT of an ADF by a sequence of OIDs, the answer protected with the privacy keyset.
     */
    public static ApduCommand selectAdfCommand(byte keyReference, byte[][] oids) {
        FluentOutputStream data = new FluentOutputStream();
        for (byte[] oid : oids) {
            // The OIDs are written as TLVs with tag 0x06, one after another in the order given.
            data.write(OID_TAG).writeLength(oid.length).write(oid);
        }
        // P1 0x04 selects by the listed OIDs, and P2 carries the key reference used to protect the
        // answer.
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, 0x04, keyReference, data.toByteArray(), 0);
    }

    public static ApduCommand selectGlobalAdfWithResponseCommand(byte keyReference) {
        // P1 0x00 with no data selects the global ADF rather than one named by OIDs.
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, 0x00, keyReference, null, 0);
    }

    public static ApduCommand mutualAuthenticationCommand(byte keyReference, byte[] cryptogram) {
        return new ApduCommand(CLA_ISO, INS_GENERAL_AUTHENTICATE, 0x00, keyReference, cryptogram, 0);
    }

    public static ApduCommand getResponseCommand(StatusWord moreData) {
        // Asks for exactly the length the card announced in SW2 of its 61xx status: 6110 gives Le
        // 0x10, and 6100 gives Le 0.
        return new ApduCommand(CLA_ISO, INS_GET_RESPONSE, 0x00, 0x00, null, moreData.sw2());
    }

    /**
     * @param includeMetadata P1 bit 1
     * @param onlyChangedAdfs P1 bit 2
     */
    public static ApduCommand listAdfCommand(boolean includeMetadata, boolean onlyChangedAdfs) {
        // Setting both flags gives P1 0x03.
        int p1 = (includeMetadata ? 0x01 : 0) | (onlyChangedAdfs ? 0x02 : 0);
        return new ApduCommand(CLA_PROPRIETARY, INS_LIST_ADF, p1, 0x00, null, 0);
    }

    public static ApduCommand putDataCommand() {
        // P1 P2 are 3FFF and the data field is empty here; setData on the returned command can add
        // it.
        return new ApduCommand(CLA_ISO, INS_PUT_DATA, 0x3F, 0xFF, null, null);
    }

    public static ApduCommand getDataCommand(byte[] tagDescriptor) {
        return new ApduCommand(CLA_ISO, INS_GET_DATA, 0x3F, 0xFF, tagDescriptor, 0);
    }

    public static ApduCommand removeApplicationCommand(Oid oid) {
        return new ApduCommand(CLA_PROPRIETARY, INS_DELETE_ADF, 0x00, 0x00, oid.tlvEncode(), null);
    }

    public static ApduCommand clearFileSystemCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_CLEAR_FILE_SYSTEM, 0x00, 0x00, null, null);
    }

    public static ApduCommand initializeFileSystemCommand(byte[] key) {
        return new ApduCommand(CLA_PROPRIETARY, INS_INITIALIZE_FILE_SYSTEM, 0x00, 0x00, key, null);
    }
}
