/*
 * Builds the default list of Seos object parsers that SeosInputStream walks in order, calling
 * parse on the first whose canParse accepts the tag and data; if none accepts, the stream falls
 * back to a raw object.
 */
package com.assaabloy.seos.access.domain;

import java.util.ArrayList;
import java.util.List;

class ParserFactory {

    static List<Parsable> registeredParsers() {
        // A new mutable list is made on every call, so each stream can put its own custom parsers
        // at index 0 without affecting other streams.
        final List<Parsable> parsers = new ArrayList<>();
        parsers.add(new Metadata.Parser());
        parsers.add(new Oid.Parser());
        parsers.add(new Diversifier.Parser());
        parsers.add(new EndpointParameters.Parser());
        parsers.add(new AuthenticationInfo.Parser());
        parsers.add(new SeosHotp.Parser());
        parsers.add(new AccessListObject.Parser());
        parsers.add(new PlainPrivacyKeysetObject.Parser());
        parsers.add(new PlainAuthenticationKeysetObject.Parser());
        parsers.add(new AkeKeysetObject.Parser());
        parsers.add(new LastAccessedDisabledAdf.Parser());
        parsers.add(new MemoryQuota.Parser());
        parsers.add(new AdfChangedFlag.Parser());
        parsers.add(new OtpValue.Parser());
        parsers.add(new OtpCounter.Parser());
        parsers.add(new DataObject.Parser());
        parsers.add(new Otp.OtpParser());
        parsers.add(new SessionKeyDerivationMethodMarker.Parser());
        return parsers;
    }

}
