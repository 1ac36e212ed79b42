/*
 * Immutable record of a mobile key ADF's descriptive fields, filled through Builder and turned
 * into card bytes by the MetadataFormat it was built with. seosData hands the whole object to that
 * format, and Parser hands read bytes to the SPECIFICATION format to get a Metadata back. Each
 * field may stay null when its setter is never called, except the credential type, which defaults
 * to code 0.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The descriptive data of a mobile key's ADF, DER-encoded in the card as its MetadataFormat
 * gives.
 */
public final class Metadata implements SeosObject {

    public static final SeosTag METADATA_TAG = new SeosTag(0xDF30);

    /**
     * The credential type as its numeric code.
     */
    public static final class CredentialType {
        private final int code;

        public CredentialType(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        /**
         * Reads the bytes as a signed big-endian integer and keeps its low 32 bits: {0x01, 0x00}
         * gives 256 and {0xFF} gives -1; an empty array makes BigInteger throw
         * NumberFormatException.
         */
        public static CredentialType parse(byte[] encoded) {
            return new CredentialType(new BigInteger(encoded).intValue());
        }
    }

    private final MetadataFormat format;
    private final byte[] oid;
    private final CredentialType credentialType;
    private final String externalId;
    private final String label;
    private final Calendar beginDate;
    private final Calendar endDate;
    private final String configUrl;
    private final String issuer;
    private final String type;
    private final String cardNumber;
    private final Map<Integer, byte[]> additionalFields;

    private Metadata(Builder builder) {
        this.format = builder.format;
        this.oid = builder.oid;
        this.credentialType = builder.credentialType;
        this.externalId = builder.externalId;
        this.label = builder.label;
        this.beginDate = builder.beginDate;
        this.endDate = builder.endDate;
        this.configUrl = builder.configUrl;
        this.issuer = builder.issuer;
        this.type = builder.type;
        this.cardNumber = builder.cardNumber;
        // The map is copied and wrapped read-only, so further withAdditionalField calls on the
        // same builder don't reach this instance; insertion order is kept.
        this.additionalFields = Collections.unmodifiableMap(new LinkedHashMap<>(builder.additionalFields));
    }

    @Override
    public SeosTag seosTag() {
        return METADATA_TAG;
    }

    /**
     * Encoding is computed on each call by the format given to the builder, so it reflects that
     * format's rules.
     */
    @Override
    public byte[] seosData() {
        return format.encodeContent(this);
    }

    /**
     * Returns a copy each time, or null when the builder never received an OID.
     */
    public byte[] oid() {
        return ArrayUtils.copy(oid);
    }

    public CredentialType credentialType() {
        return credentialType;
    }

    public String externalId() {
        return externalId;
    }

    public String label() {
        return label;
    }

    public Calendar beginDate() {
        return beginDate;
    }

    public Calendar endDate() {
        return endDate;
    }

    public String configUrl() {
        return configUrl;
    }

    public String issuer() {
        return issuer;
    }

    public String type() {
        return type;
    }

    public String cardNumber() {
        return cardNumber;
    }

    public Map<Integer, byte[]> additionalFields() {
        return additionalFields;
    }

    /**
     * Setters store their argument and return the builder for chaining; nothing is checked until
     * the format encodes the result.
     */
    public static final class Builder {
        private final MetadataFormat format;
        private byte[] oid;
        /**
         * Default code 0 stands unless withCredentialType replaces it.
         */
        private CredentialType credentialType = new CredentialType(0);
        private String externalId;
        private String label;
        private Calendar beginDate;
        private Calendar endDate;
        private String configUrl;
        private String issuer;
        private String type;
        private String cardNumber;
        private final Map<Integer, byte[]> additionalFields = new LinkedHashMap<>();

        public Builder(MetadataFormat format) {
            this.format = format;
        }

        public Builder withOid(byte[] oid) {
            this.oid = ArrayUtils.copy(oid);
            return this;
        }

        public Builder withCredentialType(CredentialType credentialType) {
            this.credentialType = credentialType;
            return this;
        }

        public Builder withExternalId(String externalId) {
            this.externalId = externalId;
            return this;
        }

        public Builder withLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder withBeginDate(Calendar beginDate) {
            this.beginDate = beginDate;
            return this;
        }

        public Builder withEndDate(Calendar endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder withConfigUrl(String configUrl) {
            this.configUrl = configUrl;
            return this;
        }

        public Builder withIssuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public Builder withType(String type) {
            this.type = type;
            return this;
        }

        public Builder withCardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
            return this;
        }

        /**
         * A repeated tag replaces the earlier value but keeps its first position in the
         * insertion-ordered map; the value is copied on entry.
         */
        public Builder withAdditionalField(int tag, byte[] value) {
            additionalFields.put(tag, ArrayUtils.copy(value));
            return this;
        }

        /**
         * May be called more than once; each call snapshots the current additional fields into a
         * new instance.
         */
        public Metadata build() {
            return new Metadata(this);
        }
    }

    /**
     * Always decodes with MetadataFormat.SPECIFICATION, whichever format wrote the data, and
     * claims only objects read as DF30.
     */
    static class Parser implements Parsable<Metadata> {
        @Override
        public Metadata parse(SeosTag seosTag, SeosTag streamTag, byte[] data) {
            return MetadataFormat.SPECIFICATION.parseContent(data);
        }

        @Override
        public boolean canParse(SeosTag seosTag, SeosTag streamTag, byte[] data) {
            return METADATA_TAG.equals(seosTag);
        }
    }
}
