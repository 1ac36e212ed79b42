/*
 * Selects an ADF by a sequence of Oids under a privacy keyset and decodes the protected answer
 * through PrivacyUtils. The Oids are joined into one array at construction and sent in order as
 * raw SEOS data, together with the keyset's key reference.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SelectAdfWithPrivacy implements Command<SelectionResult> {

    private final PrivacyKeyset privacyKeyset;
    private Oid[] oids;

    SelectAdfWithPrivacy(PrivacyKeyset privacyKeyset, Oid oid, Oid... subOids) {
        this.privacyKeyset = privacyKeyset;
        this.oids = joinToArray(oid, subOids);
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return SeosApduFactory.selectAdfCommand(privacyKeyset.keyReference(), oids());
    }

    @Override
    public SelectionResult parseResponse(byte[] responseData) {
        return PrivacyUtils.parseSelectResponse(privacyKeyset, responseData);
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder("Select ADF by Sequence of OIDs with Privacy {")
                .append("privacyKeyset=")
                .append(privacyKeyset.keyReference())
                .append(", oids=")
                .append(Arrays.toString(oids))
                .append('}')
                .toString();
    }

    protected Oid[] getOids() {
        Oid[] oidsCopy = new Oid[oids.length];
        for (int i = 0; i < oids.length; i++) {
            // Each Oid is copied, so callers get an array they can change without affecting the
            // command.
            oidsCopy[i] = Oid.copyOf(oids[i]);
        }
        return oidsCopy;
    }

    protected byte[][] oids() {
        byte[][] oidsBytes = new byte[oids.length][];
        int i = 0;
        for (Oid oid : oids) {
            // Order is kept: the first Oid is at index 0, followed by the sub-Oids.
            oidsBytes[i++] = oid.seosData();
        }
        return oidsBytes;
    }

    /**
     * Puts the first Oid ahead of the rest: A with sub-Oids B, C gives [A, B, C], and with no
     * sub-Oids just [A].
     */
    private static Oid[] joinToArray(Oid firstOid, Oid[] oidSequence) {
        List<Oid> oidList = new ArrayList<>();
        oidList.add(firstOid);
        oidList.addAll(Arrays.asList(oidSequence));
        return oidList.toArray(new Oid[oidList.size()]);
    }
}
