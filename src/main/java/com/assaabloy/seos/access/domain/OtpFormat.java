package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;

/**
 * Defines the format of the Seos TLV OtpValue produced by HOTP SeosObject for use with the OTP AMR
 */
public final class OtpFormat {
    
    static final int MIN_FORMAT_SIZE = 6;
    /**
     * Digit counts allowed for a formatted OTP, both ends inclusive.
     */
    static final int MAX_FORMAT_SIZE = 9;

    private final byte[] encoded;
    private final Type type;

    /**
     * The type of the format.  
     * The type designates whether the otp value is a raw hash or if it has been formatted.
     */
    public enum Type {
        RAW,
        DIGITS
    }
    
    private OtpFormat(Type type, byte formatByte) {
        this.type = type;
        this.encoded = new byte[]{formatByte};
    }
    
    /**
     * Retrieves a raw (unformatted) otp format.
     * 
     * @return the raw otp format
     */
    public static OtpFormat rawHash() {
        // Encoded as one byte: zero for raw, or the digit count from 6 to 9 for formatted.
        return new OtpFormat(Type.RAW, (byte) 0x0);
    }
    
    /**
     * Retrieves a formatted otp format.
     * 
     * @param digits the number of digits in the format - must be between 6 and 9 inclusive.
     * @return the formatted otp format
     * @throws IllegalArgumentException if digits is not between 6 and 9 inclusive.
     */
    public static OtpFormat formatted(int digits) {
        DataValidator.between(digits, MIN_FORMAT_SIZE, MAX_FORMAT_SIZE, "size");
        return new OtpFormat(Type.DIGITS, (byte) digits);
    }
    
    byte[] encoded() {
        return ArrayUtils.copy(encoded);
    }
    
    public Type type() {
        return type;
    }

}
