package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * The extended SELECT of an ADF (P1 0x06), which also reaches ADFs that an ordinary select
 * skips.
 */
class AdminSelectAdfWithPrivacy extends SelectAdfWithPrivacy {

    private static final int P1_EXTENDED = 0x06;

    AdminSelectAdfWithPrivacy(PrivacyKeyset privacyKeyset, Oid oid, Oid... subOids) {
        super(privacyKeyset, oid, subOids);
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        ApduCommand select = super.createCommand(selectionResult);
        byte[] header = select.getHeader();
        // Only P1 changes. CLA, INS, P2 and the data come from the ordinary select, and Le is
        // always 0.
        return new ApduCommand(header[0], header[1], P1_EXTENDED, header[3], select.getData(), 0);
    }
}
