/*
 * Holds the counter of an OTP object as a long, read and written as eight big-endian bytes under
 * nested tag 0x80; its parser accepts that tag only inside an OTP root tag.
 */
package com.assaabloy.seos.access.domain;

import java.nio.ByteBuffer;

/**
 * The counter of a HOTP SeosObject.
 */
public class OtpCounter implements SeosObject {

    public static final SeosTag OTP_COUNTER_NESTED_TAG = new SeosTag(0x80);
    
    private final long counter;
    
    OtpCounter(byte[] data) {
        // getLong reads the first eight bytes, so shorter data throws BufferUnderflowException and
        // extra bytes are ignored.
        counter = ByteBuffer.wrap(data).getLong();
    }
    
    /**
     * Return counter value.
     */
    public long counter() {
        return counter; 
    }

    @Override
    public SeosTag seosTag() {
        return OTP_COUNTER_NESTED_TAG;
    }

    @Override
    public byte[] seosData() {
        return ByteBuffer.allocate(8).putLong(counter).array();
    }

    static class Parser implements Parsable<OtpCounter> {
        @Override
        public OtpCounter parse(SeosTag rootTag, SeosTag tag, byte[] data) {
            return new OtpCounter(data);
        }

        @Override
        public boolean canParse(SeosTag rootTag, SeosTag tag, byte[] data) {
            return rootTag.equals(Otp.OTP_TAG)
                    && tag.equals(OTP_COUNTER_NESTED_TAG);
        }
    }
}
