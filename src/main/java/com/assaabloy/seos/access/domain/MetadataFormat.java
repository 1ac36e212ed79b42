/*
 * Encodes a credential Metadata as a run of implicitly tagged DER fields, and parses such bytes
 * back into a Metadata through its builder. Each constant adds its tagOffset to every field tag on
 * write and subtracts it on read. SPECIFICATION therefore writes the credential type as tag 1,
 * while SEOS_TSM writes it as tag 0. Known fields use the fixed tags 0 to 9, and any other tag
 * read is kept as an additional field keyed by its offset-adjusted number. Dates are written as
 * DER UTC time and read back as UTC calendars cut to the minute, with a text fallback.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERVisibleString;
import org.bouncycastle.util.Strings;

public enum MetadataFormat {

    /**
     * Specification metadata format.
     */
    SPECIFICATION(0),

    /**
     * Deprecated metadata format, with all tags offset by -1.
     */
    @Deprecated
    SEOS_TSM(-1);
 
    /**
     * parseDate decodes the date bytes with this charset before trying them as UTC time or as the
     * fallback text form.
     */
    private static final Charset CHARSET = Charset.forName("UTF-8");
    
    // specification format
    private static final int OID_TAG = 0;
    private static final int CREDENTIAL_TYPE_TAG = 1;
    private static final int EXTERNAL_ID_TAG = 2;
    private static final int LABEL_TAG = 3;
    private static final int BEGIN_DATE_TAG = 4;
    private static final int END_DATE_TAG = 5;
    private static final int CONFIG_URL_TAG = 6;
    private static final int ISSUER_TAG = 7;
    private static final int TYPE_TAG = 8;
    private static final int CARD_NUMBER_TAG = 9;
    /**
     * READBACK_URL_TAG and PRE_ISSUANCE_WORK_ORDER_TAG share number 10, and with ICE_NUMBER_TAG
     * they lie outside RESERVED_TAGS, so on read they land in the additional fields map under that
     * number.
     */
    public static final int READBACK_URL_TAG = 10;
    public static final int PRE_ISSUANCE_WORK_ORDER_TAG = 10;
    public static final int ICE_NUMBER_TAG = 11;
    /**
     * isReservedTag checks against this list, which holds the tags 0 to 9 that readMetadataField
     * decodes into named builder fields.
     */
    private static final List<Integer> RESERVED_TAGS = Arrays.asList(
            OID_TAG,
            CREDENTIAL_TYPE_TAG,
            EXTERNAL_ID_TAG,
            LABEL_TAG,
            BEGIN_DATE_TAG,
            END_DATE_TAG,
            CONFIG_URL_TAG,
            ISSUER_TAG,
            TYPE_TAG,
            CARD_NUMBER_TAG
    );
    
    /**
     * The year, month, day, hour and minute of a UTC time string are two digits each, so
     * parseDerUtcTime steps its index by this amount.
     */
    private static final int DER_UTC_TIME_FIELD_LENGTH = 2;

    /**
     * Added to each field tag when encoding and subtracted from each tag read, so the named field
     * cases and the additional field keys stay the same in both formats.
     */
    private final int tagOffset; 
    
    private MetadataFormat(final int tagOffset) {
        this.tagOffset = tagOffset;
    }
    
    final int tagOffset() {
        return tagOffset;
    }
    
    /**
     * Encode metadata to byte array representation.
     *
     * @param metadata Metadata to encode, must not be null.
     * @return metadata DER encoded as byte array.
     */
    final byte[] encodeContent(final Metadata metadata) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DEROutputStream derOutputStream = new DEROutputStream(out);

            // For SEOS_TSM the OID is never written, since its tag would be 0 + (-1) = -1.
            if (metadata.oid() != null && this != SEOS_TSM) {
                // Passing false selects implicit tagging: the context tag replaces the octet
                // string's own tag and only the raw octets follow, which is why parseContent reads
                // every field back as plain octets.
                DERTaggedObject taggedOid = new DERTaggedObject(false, tagOffset + OID_TAG, new DEROctetString(metadata.oid()));
                derOutputStream.writeObject(taggedOid);
            }

            // Credential type, external id, issuer and type are written on every call, and a null
            // external id, issuer or type goes out as an empty string through nullSafeString.
            // Label, config URL and card number are left out when null or empty.
            DERTaggedObject taggedCredentialType =
                    new DERTaggedObject(false, tagOffset + CREDENTIAL_TYPE_TAG, new ASN1Integer(metadata.credentialType().code()));
            derOutputStream.writeObject(taggedCredentialType);

            DERTaggedObject taggedExternalId =
                    new DERTaggedObject(false, tagOffset + EXTERNAL_ID_TAG, new DERVisibleString(nullSafeString(metadata.externalId())));
            derOutputStream.writeObject(taggedExternalId);

            if (metadata.label() != null && metadata.label().length() != 0) {
                DERTaggedObject taggedLabel =
                        new DERTaggedObject(false, tagOffset + LABEL_TAG, new DERVisibleString(nullSafeString(metadata.label())));
                derOutputStream.writeObject(taggedLabel);
            }

            if (metadata.beginDate() != null) {
                DERTaggedObject taggedBeginDate =
                        new DERTaggedObject(false, tagOffset + BEGIN_DATE_TAG, new DERUTCTime(metadata.beginDate().getTime()));
                derOutputStream.writeObject(taggedBeginDate);
            }

            if (metadata.endDate() != null) {
                DERTaggedObject taggedEndDate =
                        new DERTaggedObject(false, tagOffset + END_DATE_TAG, new DERUTCTime(metadata.endDate().getTime()));
                derOutputStream.writeObject(taggedEndDate);
            }

            if (metadata.configUrl() != null && metadata.configUrl().length() != 0) {
                DERTaggedObject taggedConfigUrl =
                        new DERTaggedObject(false, tagOffset + CONFIG_URL_TAG, new DERPrintableString(nullSafeString(metadata.configUrl())));
                derOutputStream.writeObject(taggedConfigUrl);
            }

            DERTaggedObject taggedIssuer =
                    new DERTaggedObject(false, tagOffset + ISSUER_TAG, new DERVisibleString(nullSafeString(metadata.issuer())));
            derOutputStream.writeObject(taggedIssuer);

            DERTaggedObject taggedType =
                    new DERTaggedObject(false, tagOffset + TYPE_TAG, new DERVisibleString(nullSafeString(metadata.type())));
            derOutputStream.writeObject(taggedType);

            if (metadata.cardNumber() != null && metadata.cardNumber().length() != 0) {
                DERTaggedObject taggedCardNumber =
                        new DERTaggedObject(false, tagOffset + CARD_NUMBER_TAG, new DERVisibleString(nullSafeString(metadata.cardNumber())));
                derOutputStream.writeObject(taggedCardNumber);
            }

            // Extra fields are written last, in the map's iteration order, each key shifted by
            // tagOffset; for SEOS_TSM a key of 11 goes out as tag 10 and is read back as 11.
            for (Map.Entry<Integer, byte[]> item : metadata.additionalFields().entrySet()) {
                DERTaggedObject taggedItem =
                        new DERTaggedObject(false, item.getKey() + tagOffset, new DEROctetString(item.getValue()));
                derOutputStream.writeObject(taggedItem);
            }

            return out.toByteArray();

        } catch (IOException e) {
            throw new IllegalStateException("Failed to DER encode metadata", e);
        }
    }

    private String nullSafeString(final String value) {
        return value != null ? value : "";
    }
    
    /**
     * Builds a UTC calendar from its parts with seconds and milliseconds cleared. The month is
     * zero-based as in Calendar, so March is 2. Every field from year to millisecond is set, so
     * none of the current time from getInstance remains.
     */
    static Calendar createCalendar(final int year, final int month, final int date, final int hour, final int minute) {
        final Calendar nextCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        nextCal.set(Calendar.YEAR, year);
        nextCal.set(Calendar.MONTH, month);
        nextCal.set(Calendar.DATE, date);
        nextCal.set(Calendar.HOUR_OF_DAY, hour);
        nextCal.set(Calendar.MINUTE, minute);
        nextCal.set(Calendar.SECOND, 0);
        nextCal.set(Calendar.MILLISECOND, 0);

        return nextCal;
    }

    /**
     * Parse metadata content in expected format. Available data is
     * included in returned object, all else empty.
     */
    final Metadata parseContent(final byte[] content) {

        ASN1InputStream inputStream = null;

        final Metadata.Builder builder = new Metadata.Builder(this);

        try {
            inputStream = new ASN1InputStream(content);

            DERTaggedObject item;
            // Each top-level object is cast to DERTaggedObject and its content to DEROctetString;
            // readObject returns null at the end of the content, which ends the loop.
            while ((item = (DERTaggedObject) inputStream.readObject()) != null) {
                readMetadataField(builder, item, (DEROctetString)item.getObject());
            }

        } catch (IOException e) {
            // The content is included in hex so that a failed parse can be traced back to its
            // input.
            throw new SeosException("Failed to read metadata from stream, data: " + HexUtils.toHex(content), e);
        } finally {
            // Close failures are suppressed so they cannot replace the parsed result or an
            // exception already being thrown.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // suppress
                }
            }
        }

        return builder.build();
    }

    private void readMetadataField(final Metadata.Builder builder, final DERTaggedObject item, final DEROctetString octetString) {
        // Subtracting tagOffset maps a SEOS_TSM tag back to specification numbering, so read tag 3
        // becomes 4 and selects BEGIN_DATE_TAG.
        switch (item.getTagNo() - tagOffset) {

            case OID_TAG:
                builder.withOid(octetString.getOctets());
                break;

            case CREDENTIAL_TYPE_TAG:
                builder.withCredentialType(Metadata.CredentialType.parse(octetString.getOctets()));
                break;

            case EXTERNAL_ID_TAG:
                builder.withExternalId(visibleStringValue(octetString));
                break;

            case LABEL_TAG:
                builder.withLabel(visibleStringValue(octetString));
                break;

            case BEGIN_DATE_TAG:
                builder.withBeginDate(parseDate(octetString));
                break;

            case END_DATE_TAG:
                builder.withEndDate(parseDate(octetString));
                break;

            case CONFIG_URL_TAG:
                builder.withConfigUrl(Strings.fromByteArray(octetString.getOctets()));
                break;

            case ISSUER_TAG:
                builder.withIssuer(visibleStringValue(octetString));
                break;

            case TYPE_TAG:
                builder.withType(visibleStringValue(octetString));
                break;

            case CARD_NUMBER_TAG:
                builder.withCardNumber(visibleStringValue(octetString));
                break;

            default:
                // keep all other fields as additional fields
                builder.withAdditionalField(item.getTagNo() - tagOffset, octetString.getOctets());
        }
    }

    private Calendar parseDate(final DEROctetString octetString) {
        // An empty date field yields null instead of a parse error, and that null is passed to the
        // builder.
        if (octetString.getOctets().length == 0) {
            return null;
        }

        final String dateString = new String(octetString.getOctets(), CHARSET);
        try {
            // Any exception from the UTC time attempt, whether from the DERUTCTime constructor or
            // from reading its digits, sends control to the text fallback.
            return parseDerUtcTime(new DERUTCTime(dateString));
        } catch (Exception derut) {
            // Value is not in DER UTC Time format, try M/dd/yyyy format
            try {
                // Fallback text form in UTC, for example "3/05/2024 01:30:00 PM"; hh is an hour of
                // 1 to 12 paired with the AM/PM marker.
                final SimpleDateFormat format = new SimpleDateFormat("M/dd/yyyy hh:mm:ss aa", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                final Date d = format.parse(dateString);
                final Calendar nextCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                nextCal.setTime(d);
                return nextCal;
            } catch (ParseException e) {
                // Only a failure of the fallback escapes, and since it is not an IOException it
                // leaves parseContent unwrapped.
                throw new IllegalArgumentException(e);
            }
        }
    }

    private String visibleStringValue(final DEROctetString octetString) {
        return Strings.fromByteArray(octetString.getOctets());
    }

    private Calendar parseDerUtcTime(final DERUTCTime value) {

        // The time string starts yyMMddHHmm; for "2403051330..." the steps below give year 2024,
        // month index 2, date 5, hour 13 and minute 30, and the seconds are ignored.
        final String time = value.getTime();

        int index = 0;
        // A two-digit year is always read as 2000 to 2099.
        final int year = 2000 + nextInt(time, index);
        index += DER_UTC_TIME_FIELD_LENGTH;

        // Subtracting one converts to Calendar's zero-based month.
        final int month = nextInt(time, index) - 1;
        index += DER_UTC_TIME_FIELD_LENGTH;

        final int date = nextInt(time, index);
        index += DER_UTC_TIME_FIELD_LENGTH;

        final int hour = nextInt(time, index);
        index += DER_UTC_TIME_FIELD_LENGTH;

        final int minute = nextInt(time, index);

        return createCalendar(year, month, date, hour, minute);
    }

    private int nextInt(final String date, final int idx) {
        // Non-digit text throws NumberFormatException and a too-short string throws from
        // substring; parseDate catches both and tries the text fallback.
        return Integer.parseInt(date.substring(idx, idx + DER_UTC_TIME_FIELD_LENGTH));
    }
    
    /**
     * True only for tags 0 to 9 in specification numbering.
     */
    static boolean isReservedTag(final int tag) {
        return RESERVED_TAGS.contains(tag);
    }
}
