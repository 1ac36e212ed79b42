/*
 * Tests for the card data objects. Each test writes a TLV with tlv and parses it with
 * SeosInputStream, which picks the object type from the tag. They check OID states, OTP truncation
 * against the RFC 4226 test value, privacy keysets and KEK wrapping, authentication info and
 * markers, metadata round-trips and dates. Finally they check the ADF management request layout
 * and that it survives serialization. No state is shared between tests; the one that changes the
 * default time zone restores it.
 */
package com.assaabloy.seos.access.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class SeosDataObjectsTest {

    /** RFC 4226 appendix D: HMAC-SHA-1 of counter 0 under "12345678901234567890". */
    private static final byte[] RFC4226_HMAC = Hex.decode("cc93cf18508d94934c64b65d8ba7667fb7cde4b0");

    private static byte[] tlv(int tag, byte[] value) {
        // Writes the tag bytes, the length in the form writeLength chooses, then the value.
        return new FluentOutputStream().write(new SeosTag(tag).toBytes()).writeLength(value.length).write(value).toByteArray();
    }

    private static SeosObject read(byte[] encoded) throws Exception {
        // The parsed type depends on the tag, and the tests cast it to the type they expect.
        return new SeosInputStream(encoded).readObject();
    }

    @Test
    public void oidsConvertDotNotationAndStates() throws Exception {
        Oid oid = Oid.fromDotNotation("1.3.6.1.4.1.99.7");
        assertEquals("1.3.6.1.4.1.99.7", oid.toDotNotation());
        // Under tag 0xD6 the same OID content parses as a disabled OID.
        Oid disabled = (Oid) read(tlv(0xD6, oid.seosData()));
        assertEquals(Oid.State.DISABLED, disabled.oidState());
        assertFalse(disabled.active());
        // written back, and copied, a disabled OID stays disabled
        assertArrayEquals(tlv(0xD6, oid.seosData()), disabled.tlvEncode());
        assertEquals(disabled, Oid.copyOf(disabled));
        assertEquals(Oid.State.DISABLED, Oid.copyOf(disabled).oidState());
        assertEquals("1.3.6.1.4.1.99.7", disabled.toDotNotation());
    }

    @Test
    public void otpValuesTruncateLikeRfc4226() throws Exception {
        SeosHotp hotp = (SeosHotp) read(tlv(0xDF47, RFC4226_HMAC));
        // Truncated to six digits, the HMAC gives the RFC 4226 value 755224.
        assertEquals("755224", hotp.format(6));
        // Read in the OTP context, tag 0x8F parses as an OTP value and tag 0x80 as a counter.
        OtpValue raw = (OtpValue) new SeosInputStream(tlv(0x8F, RFC4226_HMAC)).readObject(Otp.OTP_TAG);
        assertEquals("755224", raw.rawFormatted(6));
        OtpCounter counter = (OtpCounter) new SeosInputStream(tlv(0x80, Hex.decode("0000000000000102"))).readObject(Otp.OTP_TAG);
        // The eight-byte big-endian counter 0x0102 reads as 258.
        assertEquals(0x0102, counter.counter());
    }

    @Test
    public void keysetsRoundTripAndWrapUnderKek() throws Exception {
        // 33 bytes: one byte 0x00, 16 zero bytes, then a 16-byte MAC key of 0xAA.
        byte[] keysetData = new FluentOutputStream().write(0x00).write(new byte[16]).write(Hex.decode("AA".repeat(16))).toByteArray();
        PlainPrivacyKeysetObject keyset = (PlainPrivacyKeysetObject) read(tlv(0xFF21, keysetData));
        assertEquals(KeyNumber.KEY_1, keyset.getKeyNumber());
        assertArrayEquals(Hex.decode("AA".repeat(16)), keyset.getMacKey());
        assertArrayEquals(tlv(0xFF21, keysetData), keyset.tlvEncode());

        SymmetricKey kekKey = new SymmetricKeyBc(EncryptionAlgorithm.AES_128, Hex.decode("55".repeat(16)));
        // The same key serves as both KEK parts. After wrapping, the data is 8 bytes longer (41
        // instead of 33), and its first 33 bytes no longer match the plain keyset.
        keyset.protectWithKek(new SymmetricKeyPair(kekKey, kekKey));
        byte[] wrapped = keyset.seosData();
        assertEquals(keysetData.length + 8, wrapped.length);
        assertFalse(Arrays.equals(keysetData, Arrays.copyOf(wrapped, keysetData.length)));
    }

    @Test
    public void authenticationInfoAndMarkersParse() throws Exception {
        Oid oid = Oid.fromDotNotation("1.3.6.1.4.1.99.7");
        // The info holds the OID TLV, tag 0x02 with counter 5, then the changed flag, all inside
        // tag 0xFF40.
        byte[] info = new FluentOutputStream().write(oid.tlvEncode()).write(tlv(0x02, new byte[]{5}))
                .write(new AdfChangedFlag(true).tlvEncode()).toByteArray();
        AuthenticationInfo authenticationInfo = (AuthenticationInfo) read(tlv(0xFF40, info));
        assertEquals(oid, authenticationInfo.lastAuthenticatedOid());
        assertEquals(5, authenticationInfo.authenticationCounter());
        assertTrue(authenticationInfo.dataChangedFlag());
        // An empty 0xDF60 object parses as a marker for the NIST SP 800-108 derivation method.
        SessionKeyDerivationMethodMarker marker = (SessionKeyDerivationMethodMarker) read(tlv(0xDF60, new byte[0]));
        assertEquals(SessionKeyDerivationMethodMarker.Method.NIST_SP_800_108, marker.method());
    }

    @Test
    public void metadataEncodesAndParsesBack() throws Exception {
        Metadata metadata = new Metadata.Builder(MetadataFormat.SPECIFICATION)
                .withOid(Hex.decode("2B0601"))
                .withLabel("Front door")
                .withIssuer("Building 7")
                .withAdditionalField(12, Hex.decode("CAFE"))
                .build();
        Metadata parsed = (Metadata) read(tlv(0xDF30, metadata.seosData()));
        assertEquals("Front door", parsed.label());
        assertEquals("Building 7", parsed.issuer());
        assertArrayEquals(Hex.decode("2B0601"), parsed.oid());
        assertArrayEquals(Hex.decode("CAFE"), parsed.additionalFields().get(12));
    }

    @Test
    public void aTextDateInMetadataIsReadAsUtcWithTwelveOClockKept() throws Exception {
        // The begin date is an implicitly tagged DER octet string with text, at the format's tag
        // offset plus 4.
        byte[] beginDate = new DERTaggedObject(false, MetadataFormat.SPECIFICATION.tagOffset() + 4,
                new DEROctetString("3/05/2024 12:30:00 PM".getBytes("US-ASCII"))).getEncoded();
        byte[] content = new FluentOutputStream().write(new Metadata.Builder(MetadataFormat.SPECIFICATION)
                .withLabel("Front door").build().seosData()).write(beginDate).toByteArray();
        TimeZone hostZone = TimeZone.getDefault();
        // Setting the default zone to New York shows that parsing ignores the default zone. The
        // finally block restores the host zone so other tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Metadata parsed = (Metadata) read(tlv(0xDF30, content));
            // The expected time comes from createCalendar, and "12:30:00 PM" must stay 12:30
            // rather than become 00:30.
            assertEquals(MetadataFormat.createCalendar(2024, Calendar.MARCH, 5, 12, 30).getTimeInMillis(),
                    parsed.beginDate().getTimeInMillis());
        } finally {
            TimeZone.setDefault(hostZone);
        }
    }

    @Test
    public void adfBuildsItsManagementRequestAndSurvivesSerialization() {
        Oid oid = Oid.fromDotNotation("1.3.6.1.4.1.99.7");
        Diversifier diversifier = new Diversifier(Hex.decode("0102030405060708"));
        // 33 bytes: key-number byte 0x01 followed by 32 zero bytes, parsed as the KEY_2
        // authentication keyset.
        byte[] keysetData = new FluentOutputStream().write(0x01).write(new byte[32]).toByteArray();
        List<Permission> anyone = Collections.<Permission>singletonList(InterfacePermission.CONTACTLESS);
        // rules for the same tag, constructed or not, are one rule
        assertEquals(1, new HashSet<>(Arrays.asList(new AccessRule(new SeosTag(0xFF21), anyone),
                new AccessRule(new SeosTag(0xDF21), anyone))).size());
        Adf adf = new Adf.Builder().withOid(oid).withDiversifier(diversifier)
                .withSeosObject(new PlainAuthenticationKeysetObject.Parser().parse(KeyNumber.KEY_2.seosTag(), KeyNumber.KEY_2.seosTag(), keysetData),
                        anyone, anyone)
                .build();
        // The request starts 61 82 followed by a two-byte big-endian length that covers everything
        // after those 4 header bytes, with the OID TLV first. For example, a 300-byte request
        // would carry length 296 (0x0128).
        byte[] amr = adf.toApplicationManagementRequestData(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, 0);
        assertArrayEquals(Hex.decode("6182"), Arrays.copyOf(amr, 2));
        assertEquals(amr.length - 4, ((amr[2] & 0xFF) << 8) | (amr[3] & 0xFF));
        assertArrayEquals(oid.tlvEncode(), Arrays.copyOfRange(amr, 4, 4 + oid.tlvEncode().length));

        // Keys are wrapped as raw bytes when serialized and rebuilt as AES-128 keys when restored.
        // The restored ADF must produce the same request byte for byte.
        AdfDto dto = adf.serialize(key -> new AdfKeysetProtectedKey(key.getBytes()),
                EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256);
        Adf restored = new Adf(dto, key -> new SymmetricKeyBc(EncryptionAlgorithm.AES_128, key.getData()));
        assertArrayEquals(amr, restored.toApplicationManagementRequestData(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, 0));
    }
}
