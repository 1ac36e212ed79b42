package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;

import java.util.Arrays;

/**
 * Part of the SeosObject for use with the OtpAmr, which contains possibly formatted OTP values.
 */

public class OtpValue implements SeosObject {

    static final SeosTag OTP_VALUE_NESTED_TAG = new SeosTag(0x8F);
    
    private static final int FOUR_LOWER_BITS_FILTER = 0xF;
    private static final int EIGHT_BITS_FILTER = 0xFF;
    private static final int EXPECTED_MAC_LENGTH = 20;

    
    private final byte[] raw;
    
    private final OtpFormat format;
    
    /**
     * The length decides the format: 20 bytes means a raw hash, any length from 6 to 9 means that
     * many digits, any other length throws.
     */
    OtpValue(byte[] data) {
        this.raw = ArrayUtils.copy(data);
        if (data.length == EXPECTED_MAC_LENGTH) {
            this.format = OtpFormat.rawHash();
        } else {
            this.format = OtpFormat.formatted(data.length);
        }
    }
    
    @Override
    public SeosTag seosTag() {
        return OTP_VALUE_NESTED_TAG;
    }
    
    @Override
    public byte[] seosData() {
        return ArrayUtils.copy(raw);
    }
    
    public OtpFormat format() {
        return format;
    }

    /**
     * Get OTP value containing a formatted string.  The format must be of type {@link OtpFormat.Type#DIGITS}.
     *
     * @return OTP value in the form of a formatted string.
     * @throws IllegalStateException if OTP value was not formatted.
     */
    public String formatted() {
        if (format.type() != OtpFormat.Type.DIGITS) {
            throw new IllegalStateException("Value from Seos is not correctly formatted, OtpFormat: " + format);
        }
        
        StringBuilder formattedString = new StringBuilder();
        // Each byte is appended as its decimal value, so digits are expected to be stored one per
        // byte, for example bytes 1,2,3 give "123".
        for (byte b : raw) {
            formattedString.append(b);
        }
        return formattedString.toString();
    }

    /**
     * Get OTP value containing a raw hash byte array.  The format must be of type {@link OtpFormat.Type#RAW}.
     *
     * @return OTP value in the form of a raw hash byte array.
     * @throws IllegalStateException if OTP value was not a raw hash byte array.
     */
    public byte[] raw() {
        if (format.type() != OtpFormat.Type.RAW) {
            throw new IllegalStateException("Value from Seos is not raw, OtpFormat: " + format);
        }
        return ArrayUtils.copy(raw);
    }
    
    /**
     * Obtain OTP value formatted.
     * <p>
     * This is a convenience method for AMR OTP value verification.
     *
     * @return Formatted HOTP value with the specified number of digits.
     * @throws IllegalStateException if OTP value is not in raw format
     */
    public String rawFormatted(int digits) {
        if (format.type() != OtpFormat.Type.RAW) {
            throw new IllegalStateException("Value from Seos is not raw, OtpFormat: " + format);
        }
        
        
        DataValidator.between(digits, OtpFormat.MIN_FORMAT_SIZE, OtpFormat.MAX_FORMAT_SIZE, "size");

        byte[] hash = Arrays.copyOf(raw, raw.length);
        // The low four bits of the last byte choose the offset, from 0 to 15, so four bytes from
        // there fit within 20 bytes.
        int offset = hash[hash.length - 1] & FOUR_LOWER_BITS_FILTER;

        // The top bit is masked so the 31-bit result is never negative.
        int otp = (hash[offset] & ((1 << 7) - 1)) << 24 | (hash[offset + 1] & EIGHT_BITS_FILTER) << 16 |
                (hash[offset + 2] & EIGHT_BITS_FILTER) << 8 | (hash[offset + 3] & EIGHT_BITS_FILTER);
        // For example 872921 modulo 10^6 is 872921, and modulo 10^9 it is unchanged.
        otp = (int) (otp % Math.pow(10, digits));

        return asString(digits, otp);
    }

    private static String asString(int digits, int otp) {
        StringBuilder stringOtp = new StringBuilder(Integer.toString(otp));
        // Leading zeros are added so the result is always exactly the requested number of digits.
        while (stringOtp.length() < digits) {
            stringOtp.insert(0, "0");
        }
        return stringOtp.toString();
    }

    static class Parser implements Parsable<OtpValue> {

        @Override
        public OtpValue parse(SeosTag rootTag, SeosTag tag, byte[] data) {
            return new OtpValue(data);
        }

        @Override
        public boolean canParse(SeosTag rootTag, SeosTag tag, byte[] data) {
            return rootTag.equals(Otp.OTP_TAG)
                    && tag.equals(OTP_VALUE_NESTED_TAG);
        }
    }
}
