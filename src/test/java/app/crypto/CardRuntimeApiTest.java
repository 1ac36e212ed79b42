/*
 * Unit tests of card runtime classes: APDU step ordering, RSA, ISO 9796 and ECDSA signatures, ECDH
 * agreement, CRC checksum modes, TLV length coding, fixed byte handles, protocol info parsing, and
 * services that answer 0x6A81. Most refusals are checked through the numeric status a
 * CardStatusException carries, while keys and reference checks come from Bouncy Castle.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class CardRuntimeApiTest {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Runs the action and returns the status of the CardStatusException it throws. Finishing
     * without one fails the test, and any other exception propagates unchanged.
     */
    private static short status(Runnable action) {
        try {
            action.run();
        } catch (CardStatusException e) {
            return e.getStatus();
        }
        throw new AssertionError("no status thrown");
    }

    /**
     * Fresh random key pair on the given domain, drawn from the shared SecureRandom.
     */
    private static AsymmetricCipherKeyPair ecPair(ECDomainParameters domain) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, RANDOM));
        return generator.generateKeyPair();
    }

    /**
     * secp256r1 domain built from the SEC named-curve table: curve, generator, order and cofactor.
     */
    private static ECDomainParameters p256() {
        X9ECParameters curve = SECNamedCurves.getByName("secp256r1");
        return new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
    }

    @Test
    public void apduHandlerRefusesOutOfOrderAndOversizedSteps() {
        ApduHandler apdu = new ApduHandler();
        // Setting the outgoing length before setOutgoing is refused with status 1, as is a second
        // setOutgoing.
        assertEquals(1, status(() -> apdu.setOutgoingLength((short) 2)));
        apdu.setOutgoing();
        assertEquals(1, status(apdu::setOutgoing));
        // 257 is refused with 3, while 2 is accepted next. Sending 3 bytes after declaring 2 gives
        // 1, and a negative offset gives 2.
        assertEquals(3, status(() -> apdu.setOutgoingLength((short) 257)));
        apdu.setOutgoingLength((short) 2);
        assertEquals(1, status(() -> apdu.transmitRange((short) 0, (short) 3)));
        assertEquals(2, status(() -> apdu.transmitRange((short) -1, (short) 1)));
    }

    @Test
    public void rsaDigestSignatureVerifiesAndRejectsOtherData() {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // Exponent 65537, a 1024-bit modulus and prime certainty 80, so signatures are 1024 / 8 =
        // 128 bytes.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, 1024, 80));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        RsaCrtKeyState privateKey = new RsaCrtKeyState((RSAPrivateCrtKeyParameters) pair.getPrivate());
        AbstractRsaState publicKey = new AbstractRsaState((RSAKeyParameters) pair.getPublic());
        byte[] message = "open the door".getBytes(StandardCharsets.US_ASCII);

        // Algorithm code 10; mode 1 is used for signing and mode 2 for verifying throughout these
        // tests.
        SignatureTransform signer = new SignatureTransform((byte) 10);
        signer.initialize(privateKey, (byte) 1);
        assertEquals(128, signer.getSignatureLength());
        byte[] signature = new byte[128];
        assertEquals(128, signer.sign(message, (short) 0, (short) message.length, signature, (short) 0));

        SignatureTransform verifier = new SignatureTransform((byte) 10);
        verifier.initialize(publicKey, (byte) 2);
        assertTrue(verifier.verify(message, (short) 0, (short) message.length, signature, (short) 0, (short) 128));
        // Flipping the low bit of the first byte must make the same signature fail.
        message[0] ^= 1;
        assertFalse(verifier.verify(message, (short) 0, (short) message.length, signature, (short) 0, (short) 128));
    }

    @Test
    public void iso9796SignatureRecoversItsMessage() {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, 1024, 80));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        byte[] message = "recoverable".getBytes(StandardCharsets.US_ASCII);

        SignatureTransform signer = new SignatureTransform((byte) -47);
        signer.initialize(new RsaCrtKeyState((RSAPrivateCrtKeyParameters) pair.getPrivate()), (byte) 1);
        byte[] signature = new byte[128];
        short[] recovered = new short[1];
        // The length written into recovered[0] must equal the whole 11-byte message.
        short length = signer.signWithMessageLength(message, (short) 0, (short) message.length, signature, (short) 0,
                recovered, (short) 0);
        assertEquals(message.length, recovered[0]);
        // After a message-recovery signature, this signer refuses plain sign with status 5.
        assertEquals(5, status(() -> signer.sign(message, (short) 0, (short) 1, signature, (short) 0)));

        SignatureTransform verifier = new SignatureTransform((byte) -47);
        verifier.initialize(new AbstractRsaState((RSAKeyParameters) pair.getPublic()), (byte) 2);
        // recover yields all 11 bytes, so verifyStoredSignature is given an empty remainder and
        // must pass.
        assertEquals(message.length, verifier.recover(signature, (short) 0, length));
        assertTrue(verifier.verifyStoredSignature(new byte[0], (short) 0, (short) 0));
    }

    @Test
    public void ecdsaSignatureOverGivenDomainVerifies() {
        AsymmetricCipherKeyPair pair = ecPair(p256());
        EcKeyState key = new EcKeyState((ECPrivateKeyParameters) pair.getPrivate());
        byte[] message = "reader 1".getBytes(StandardCharsets.US_ASCII);

        // Algorithm code 24. The result is checked by Bouncy Castle ECDSA over SHA-256 through
        // DSADigestSigner, which reads a DER sequence of r and s.
        SignatureTransform signer = new SignatureTransform((byte) 24);
        signer.initialize(key, (byte) 1);
        // 80 bytes exceeds the largest such DER value on P-256: 2 + 2 × (2 + 33) = 72.
        byte[] signature = new byte[80];
        short length = signer.sign(message, (short) 0, (short) message.length, signature, (short) 0);

        DSADigestSigner check = new DSADigestSigner(new ECDSASigner(), new SHA256Digest());
        check.init(false, (ECPublicKeyParameters) pair.getPublic());
        check.update(message, 0, message.length);
        assertTrue(check.verifySignature(java.util.Arrays.copyOf(signature, length)));
    }

    @Test
    public void keyObjectsRefuseUseBeforeTheyAreSet() {
        // A key made only from its size has no values yet, so initialize refuses it with 2. An
        // unknown algorithm code 99 is refused at construction with 3.
        assertEquals(2, status(() -> new SignatureTransform((byte) 10).initialize(new RsaCrtKeyState((short) 1024), (byte) 1)));
        assertEquals(3, status(() -> new SignatureTransform((byte) 99)));
        DsaPublicKeyVerifier dsa = new DsaPublicKeyVerifier((short) 1024);
        // The DSA verifier reports its unset key through IsoStatusException, so this case is
        // caught directly instead of through status().
        try {
            dsa.getKeyParameters();
            fail();
        } catch (IsoStatusException expected) {
            assertEquals(2, expected.getStatus());
        }
    }

    @Test
    public void ecdhSuiteAgreesOnBothSides() {
        ECDomainParameters domain = p256();
        AsymmetricCipherKeyPair a = ecPair(domain);
        AsymmetricCipherKeyPair b = ecPair(domain);
        byte[] secretA = new byte[32];
        byte[] secretB = new byte[32];
        // Each side combines its own private key with the other's uncompressed point (04, X, Y: 65
        // bytes on P-256), and both must yield equal secrets.
        for (byte type : new byte[]{CipherSuite.ECDH_SHA1, CipherSuite.ECDH_PLAIN}) {
            CipherSuite suiteA = CipherSuite.create(type, false);
            suiteA.setPrivateKey(new EcKeyState((ECPrivateKeyParameters) a.getPrivate()));
            byte[] pointB = ((ECPublicKeyParameters) b.getPublic()).getQ().getEncoded(false);
            short lengthA = suiteA.process(pointB, (short) 0, (short) pointB.length, secretA, (short) 0);

            CipherSuite suiteB = CipherSuite.create(type, false);
            suiteB.setPrivateKey(new EcKeyState((ECPrivateKeyParameters) b.getPrivate()));
            byte[] pointA = ((ECPublicKeyParameters) a.getPublic()).getQ().getEncoded(false);
            short lengthB = suiteB.process(pointA, (short) 0, (short) pointA.length, secretB, (short) 0);

            // ECDH_SHA1 yields a 20-byte SHA-1 digest and ECDH_PLAIN 32 bytes. The 32-byte buffers
            // are reused, so in the first round their unwritten tails stay zero on both sides.
            assertEquals(type == CipherSuite.ECDH_SHA1 ? 20 : 32, lengthA);
            assertEquals(lengthA, lengthB);
            assertArrayEquals(secretA, secretB);
        }
    }

    @Test
    public void checksumModesMatchIso3309AndRefuseExternalAccess() {
        // "123456789" is the usual CRC check input, with CRC-32 value CBF43926 and CRC-16 X.25
        // value 906E.
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[4];
        CipherMode crc16 = CipherMode.create(CipherMode.CRC16, false);
        assertEquals(2, crc16.doFinal(data, (short) 0, (short) 9, out, (short) 0));
        assertArrayEquals(Hex.decode("906E"), java.util.Arrays.copyOf(out, 2));

        CipherMode crc32 = CipherMode.create(CipherMode.CRC32, false);
        // Four bytes through update and five through doFinal must give the same CRC as one pass
        // over all nine.
        crc32.update(data, (short) 0, (short) 4);
        assertEquals(4, crc32.doFinal(data, (short) 4, (short) 5, out, (short) 0));
        assertArrayEquals(Hex.decode("CBF43926"), out);

        // The second create argument set to true is refused with 3, as is the unknown mode code 7.
        assertEquals(3, status(() -> CipherMode.create(CipherMode.CRC16, true)));
        assertEquals(3, status(() -> CipherMode.create((byte) 7, false)));
        // CipherStub's updateBlock answers with status 0x6A81.
        assertEquals((short) 0x6A81, status(() -> new CipherStub().updateBlock(data, (short) 0, (short) 1, out,
                (short) 0, (short) 8, (short) 0, (short) 0)));
    }

    @Test
    public void tlvLengthsEncodeAndDecode() {
        byte[] buffer = new byte[300];
        // One-byte tag 0x53 with short-form length 0x10: two header bytes, value length 16, total
        // 2 + 16 = 0x12.
        assertEquals(2, TlvCodec.writeLength(buffer, (short) 0, (short) 0x53, (short) 0x10));
        assertEquals(0x10, TlvCodec.decodeLengthValue(buffer, (short) 0));
        assertEquals(0x12, TlvCodec.getTotalLength(buffer, (short) 0));

        // Two-byte tag 7F49 and a length of 0x90, which needs the 81 prefix: 7F 49 81 90.
        // decodeLength returns that 4-byte header size, not the value length.
        assertEquals(4, TlvCodec.writeLength(buffer, (short) 0, (short) 0x7F49, (short) 0x90));
        assertArrayEquals(Hex.decode("7F498190"), java.util.Arrays.copyOf(buffer, 4));
        assertEquals(0x90, TlvCodec.decodeLengthValue(buffer, (short) 0));
        assertEquals(4, TlvCodec.decodeLength(buffer, (short) 0));
        assertEquals(0x7F49, TlvCodec.getTagNumber(buffer, (short) 0));
        // Bit 0x20 of the first tag byte marks constructed: it is set in 0x7F and clear in 0x5F.
        assertTrue(TlvCodec.isConstructed((short) 0x7F49));
        assertFalse(TlvCodec.isConstructed((short) 0x5F20));

        // 0x0123 exceeds one byte, so the long form 82 01 23 follows the tag; total 4 + 291 = 295.
        assertEquals(4, TlvCodec.writeLength(buffer, (short) 0, (short) 0x53, (short) 0x0123));
        assertArrayEquals(Hex.decode("5382 0123".replace(" ", "")), java.util.Arrays.copyOf(buffer, 4));
        assertEquals(0x0123, TlvCodec.decodeLengthValue(buffer, (short) 0));
        assertEquals(4 + 0x0123, TlvCodec.getTotalLength(buffer, (short) 0));
    }

    @Test
    public void aidsAndProtocolInfoParse() throws Exception {
        byte[] aid = Hex.decode("A000000440000101");
        // A handle over the full 8-byte AID matches all 8 bytes, has the first 5 as a prefix and
        // equals a second handle over the same bytes. A 4-byte length is refused with status 1.
        FixedBytes fixed = new FixedBytes(aid, (short) 0, (byte) aid.length);
        assertTrue(fixed.matches(aid, (short) 0, (byte) aid.length));
        assertTrue(fixed.hasPrefix(aid, (short) 0, (byte) 5));
        assertEquals(fixed, new FixedBytes(aid, (short) 0, (byte) aid.length));
        assertEquals(1, status(() -> new FixedBytes(aid, (short) 0, (byte) 4)));

        ASN1EncodableVector items = new ASN1EncodableVector();
        items.add(new ASN1Integer(1));
        items.add(new ASN1Integer(4711));
        items.add(new ASN1Integer(3));
        // A DER SEQUENCE of the integers 1, 4711 and 3; the id comes back as the decimal text of
        // the second, and the level as the third.
        ProtocolInfo info = ProtocolInfo.parse(new DERSequence(items).getEncoded());
        assertEquals("4711", info.getId());
        assertEquals(3, info.getLevel());
        assertTrue(info.isPresent());
    }

    @Test
    public void unsupportedServicesFailWith6A81() {
        // Secure channel access and response creation answer the ISO status 0x6A81, function not
        // supported.
        assertEquals((short) 0x6A81, status(org.caltalio.GPSystem::getSecureChannel));
        assertEquals((short) 0x6A81, status(() -> new org.caltalio.SecureChannel().unwrap(new byte[4], (short) 0, (short) 4)));
        assertEquals((short) 0x6A81, status(() -> ResponseFactory.createResponse((byte) 1, null, (short) 0)));
    }
}
