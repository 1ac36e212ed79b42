package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.DataValidator;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Encoder/decoder for Seos Hotp, providing a function for generating the {@code Hotp|TOTP} from decoded Seos Hotp.
 */
public final class SeosHotp extends WritableSeosObjectBase {

    /** Tag mapping to the SEOS HOTP. */
    public static final SeosTag HOTP_TAG = new SeosTag(0xdf47);

    private static final int FOUR_LOWER_BITS_FILTER = 15;
    private static final int EIGHT_BITS_FILTER = 255;
    private static final int EXPECTED_MAC_LENGTH = 20;
    private static final int BYTES_IN_LONG = 8;
    private static final int SHARED_SECRET_MIN_LENGTH = 1;
    private static final int SHARED_SECRET_MAX_LENGTH = 64;

    /** Indicates if this instance was created for writing (PUT) or read from Seos (GET). */
    private Mode mode;

    /**
     * Constructor for Seos Hotp taking the counter and the shared secret.
     *
     * @param counter Seos Hotp counter, cannot be negative
     * @param sharedSecret SEOS HOTP shared secret, 1 to 64 bytes
     */
    public SeosHotp(long counter, byte[] sharedSecret) {
        // The PUT encoding is the counter followed by the secret, not the 20-byte HMAC that the
        // GET constructor expects.
        super(HOTP_TAG, encodeData(counter, sharedSecret), false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
        this.mode = Mode.PUT;
    }

    /**
     * Constructor from Seos object.
     * <p/>
     * This constructor will be used when reading {@code Hotp|TOTP} from card. It takes the hash from the provided data
     * and will allow calling {@link #format(int)} to generate a {@code Hotp|TOTP} value.
     *
     * @param seosData Seos data
     */
    SeosHotp(final byte[] seosData) {
        super(HOTP_TAG, seosData, false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
        // A value read back must be the 20-byte HMAC; format() relies on this, since the offset is
        // at most 15 and reads bytes 15..18.
        DataValidator.length(seosData, EXPECTED_MAC_LENGTH, "Seos HOTP HMAC");
        this.mode = Mode.GET;
    }

    @Override
    public final boolean writeEmpty() {
        // A GET instance holds an HMAC rather than the counter and secret, so writing it back
        // would send the wrong content.
        if (mode == Mode.GET) {
            throw new IllegalStateException("SeosHotp not correctly initialized. You can't write a SeosHotp read from "
                    + "Seos, counter and shared secret required");
        }
        return super.writeEmpty();
    }

    /**
     * Generates the {@code Hotp Or TOTP} to the provided length.
     *
     * @param length number of digits in the final {@code Hotp or TOTP} string
     * @return the {@code Hotp Or TOTP String} of the specified length
     */
    public final String format(final int length) {
        // PUT data is counter plus secret, so truncating it would give a meaningless code.
        if (mode == Mode.PUT) {
            throw new IllegalStateException(
                    "Hash not initialized, SeosHotp needs to be read from Seos to contain a valid OTP");
        }
        final byte[] hmacValue = Arrays.copyOf(seosData(), seosData().length);

        // Calculate offset
        final int offset = hmacValue[hmacValue.length - 1] & FOUR_LOWER_BITS_FILTER;

        // Calculate token code value consisting of 4 bytes (31 bits - top bit of the first byte is masked)
        final int bin1 = (hmacValue[offset] & 0x7f) << 24;
        // Example: the last byte 0x5a gives offset 10, and bytes 10..13 form a 31-bit value.
        final int bin2 = (hmacValue[offset + 1] & EIGHT_BITS_FILTER) << 16;
        final int bin3 = (hmacValue[offset + 2] & EIGHT_BITS_FILTER) << 8;
        final int bin4 = (hmacValue[offset + 3] & EIGHT_BITS_FILTER);
        final int binary = bin1 | bin2 | bin3 | bin4;

        // The value is reduced modulo 10^length, e.g. length 6 keeps the last six decimal digits.
        // Math.pow is a double, so the result is cast back to int.
        final int otp = (int) (binary % Math.pow(10, length));
        return asString(length, otp);
    }

    /**
     * Left-pads with zeros, so otp 42 with length 6 gives "000042". A longer number is not
     * truncated.
     */
    static String asString(final int length, final int otp) {
        final StringBuilder stringBuilder = new StringBuilder(Integer.toString(otp));
        while (stringBuilder.length() < length) {
            stringBuilder.insert(0, "0");
        }
        return stringBuilder.toString();
    }

    private static byte[] encodeData(long counter, byte[] sharedSecret) {
        DataValidator.length(sharedSecret, SHARED_SECRET_MIN_LENGTH, SHARED_SECRET_MAX_LENGTH, "sharedSecret");
        DataValidator.notNegative(counter, "counter");

        // 8 bytes of big-endian counter followed by 1..64 secret bytes, so 9 to 72 bytes in total.
        final ByteBuffer bb = ByteBuffer.allocate(BYTES_IN_LONG + sharedSecret.length);
        bb.putLong(counter);
        bb.put(sharedSecret);
        return bb.array();
    }

    static class Parser implements Parsable<SeosHotp> {

        @Override
        public SeosHotp parse(final SeosTag seosTag, final SeosTag originalTag, final byte[] data) {
            return new SeosHotp(data);
        }

        @Override
        public boolean canParse(final SeosTag seosTag, final SeosTag originalTag, final byte[] data) {
            // The tag alone decides this, so data of the wrong length fails in the constructor
            // instead of falling back to a raw object.
            return seosTag.equals(HOTP_TAG);
        }
    }

    enum Mode { GET, PUT }

}
