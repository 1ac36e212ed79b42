/*
 * Builds and parses an OTP object stored under tag FF47. Its data is a run of implicitly tagged
 * items: counter with tag number 0, secret with 1, and an optional format with 2. Each item holds
 * either a literal value or, when bit 0x10 of its tag number is set, the bytes of a tag that
 * refers to where the value is kept. The Builder allows each item to be set once and requires
 * counter and secret, and OtpParser reads the items back in that same order.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * HOTP SeosObject for use with the OtpAmr SeosObject.
 */

public class Otp extends WritableSeosObjectBase implements WritableSeosObject {
    
    public static final SeosTag OTP_TAG = new SeosTag(0xff47);
    public static final byte[] NEXT_OTP_VALUE_SELECTOR = HexUtils.toBytes("8F80");
    public static final byte[] COUNTER_VALUE_SELECTOR = HexUtils.toBytes("8080");


    /**
     * Only the Builder and OtpParser construct instances, and both pass counter, secret and
     * possibly format in that order.
     */
    private Otp(OtpItem... otpItems) {
        super(OTP_TAG, formatHotp(otpItems), false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
    }

    private static byte[] formatHotp(OtpItem... otpItems) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        ASN1OutputStream out = new ASN1OutputStream(byteOutputStream);
        try {
            for (OtpItem otpItem : otpItems) {
                // Null items are skipped, so a Builder without a format writes just the counter
                // and the secret.
                if (otpItem != null) {
                    DERTaggedObject taggedItem =
                            new DERTaggedObject(
                                    false,
                                    otpItem.tagNumber(),
                                    new DEROctetString(otpItem.data()));
                    out.writeObject(taggedItem);
                }
            }
            return byteOutputStream.toByteArray();
        } catch (IOException e) {
            throw new SeosException(e);
        }
    }

    static class OtpParser implements Parsable<Otp> {
        @Override
        public Otp parse(SeosTag rootTag, SeosTag tag, byte[] data) {
            SeosInputStream seosInputStream = new SeosInputStream(data);
            try {
                // Items are read by position, not by tag: the first object is taken as the counter
                // and the second as the secret. A readObject result of null means no format
                // follows.
                OtpItem counter = new OtpItem(seosInputStream.readObject());
                OtpItem secret = new OtpItem(seosInputStream.readObject());

                SeosObject optionalFormat = seosInputStream.readObject();
                if (optionalFormat != null) {
                    OtpItem format = new OtpItem(optionalFormat);
                    return new Otp(counter, secret, format);
                } else {
                    return new Otp(counter, secret);
                }
            } catch (IOException e) {
                throw new SeosException("Failed to parse OTP", e);
            }
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag nestedTag, byte[] data) {
            return tag.equals(OTP_TAG);
        }
    }
    
    private static class OtpItem {
        private static final int REFERENCE_OFFSET = 0x10;
        private static final int OTP_TAG_NUMBER_FILTER = 0x0F;
        
        private final int tagNumber;
        private final boolean reference;
        
        private final byte[] data;
        
        OtpItem(SeosObject seosObject) {
            // The low four bits give the item number and bit 0x10 gives the reference flag, so tag
            // number 16 is read back as item 0 with reference true.
            this.tagNumber = seosObject.seosTag().tagNumber() & OTP_TAG_NUMBER_FILTER;
            this.reference = (seosObject.seosTag().tagNumber() & REFERENCE_OFFSET) != 0;
            this.data = seosObject.seosData();
        }
        
        OtpItem(int tagNumber, boolean reference, byte[] data) {
            this.tagNumber = tagNumber;
            this.reference = reference;
            this.data = ArrayUtils.copy(data);
        }
        
        int tagNumber() {
            // Adds the reference bit back, reversing the split made in the SeosObject constructor.
            return tagNumber + (reference ? REFERENCE_OFFSET : 0);
        }
        
        byte[] data() {
            return ArrayUtils.copy(data);
        }
    }
    
    /**
     * Otp builder.
     */
    public static class Builder {
        
        private static final int COUNTER_TAG_NO = 0;
        private static final int SECRET_TAG_NO = 1;
        private static final int FORMAT_TAG_NO = 2;

        private OtpItem counterItem;
        private OtpItem secretItem;
        private OtpItem formatItem;

        /**
         * Builds the Otp; counter and secret must have been specified, format is optional.
         */
        public Otp build() {
            // Rejects a build unless both counter and secret were set; format may stay null.
            DataValidator.notNull(counterItem, "Counter");
            DataValidator.notNull(secretItem, "Secret");
            return new Otp(counterItem, secretItem, formatItem);
        }
        
        public Builder withCounter(long counter) {
            verifyNotSet(counterItem, "Counter");
            
            // The counter is stored as eight big-endian bytes, so a counter of 5 becomes seven
            // zero bytes followed by 05.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putLong(counter);
            this.counterItem = new OtpItem(COUNTER_TAG_NO, false, buffer.array());
            return this;
        }
        
        public Builder withCounter(SeosTag seosTag) {
            verifyNotSet(counterItem, "Counter");
            
            // A reference counter stores the encoded bytes of the given tag instead of a value.
            this.counterItem = new OtpItem(COUNTER_TAG_NO, true, seosTag.toBytes());
            return this;
        }
        
        public Builder withSecret(byte[] secret) {
            verifyNotSet(secretItem, "Secret");
            this.secretItem = new OtpItem(SECRET_TAG_NO, false, secret);
            return this;
        }
        
        public Builder withSecret(KeyNumber keyNumber) {
            verifyNotSet(secretItem, "Secret");
            this.secretItem = new OtpItem(SECRET_TAG_NO, true, keyNumber.seosTag().toBytes());
            return this;
        }
        
        public Builder withFormat(OtpFormat format) {
            verifyNotSet(formatItem, "Format");
            this.formatItem = new OtpItem(FORMAT_TAG_NO, false, format.encoded());
            return this;
        }
        
        public Builder withFormat(SeosTag seosTag) {
            verifyNotSet(formatItem, "Format");
            this.formatItem = new OtpItem(FORMAT_TAG_NO, true, seosTag.toBytes());
            return this;
        }

        /**
         * Throws IllegalArgumentException when the item is already set, so each with method works
         * once per builder.
         */
        private void verifyNotSet(OtpItem item, String property) {
            if (item != null) {
                throw new IllegalArgumentException(property + " has already been specified.");
            }
        }
    }


}
