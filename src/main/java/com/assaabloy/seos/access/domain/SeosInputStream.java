package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;

/** Input stream for reading Seos objects from Seos media. */
public final class SeosInputStream {

    private ASN1InputStream inputStream;
    private final List<Parsable> parsers;

    /**
     * Constructor reading the provided file.
     * <p/>
     * The provided byte array must contain an ordered stream of Seos objects.<br/>
     * Seos objects read will be parsed in the following order of preference:
     * <ol>
     *     <li>Supplied Parser (see {@link #addCustomDataParser(Parsable)}</li>
     *     <li>standard Seos Parser</li>
     *     <li>generic/raw Seos object</li>
     * </ol>
     *
     * @param seosFile encoded Seos file
     *
     * @see #addCustomDataParser(Parsable)
     */
    public SeosInputStream(final byte[] seosFile) {
        // Each stream gets its own list, so custom parsers added here do not affect other streams.
        this.parsers = ParserFactory.registeredParsers();
        this.inputStream = new SeosASN1InputStream(ArrayUtils.copy(seosFile));
    }

    /**
     * Adds a custom data parser which will get the first chance to parse a Seos object.
     *
     * @param parser custom parser
     */
    public final void addCustomDataParser(final Parsable parser) {
        // Inserted at index 0, so the parser added last is tried first, ahead of all standard
        // parsers.
        parsers.add(0, parser);
    }

    /**
     * Reads the next Seos object from the stream.
     *
     * @return the next Seos object available from the stream, or {@code null} if end of file is reached
     *
     * @throws IOException on IO Exceptions
     */
    public final SeosObject readObject() throws IOException {
        return readObject(null);
    }

    /**
     * Reads the next Seos object from the stream.
     * <p/>
     * If an original tag is given, it is passed to the parsers instead of the tag read from the stream.
     *
     * @param originalSeosTag original Seos tag ({@code null} if not used)
     *
     * @return the next Seos object available from the stream, or {@code null} if end of file is reached
     * @throws IOException on IO Exceptions
     */
    public final SeosObject readObject(final SeosTag originalSeosTag) throws IOException {
        // The cast holds because SeosASN1InputStream.buildObject only returns SeosObjectInput.
        final SeosObjectInput input = (SeosObjectInput) inputStream.readObject();
        if (input == null) {
            return null;
        }

        final byte[] object = input.getOctets();
        final SeosTag seosTag = input.seosTag();
        // Parsers match on the original tag when one is given, while the stream tag is passed
        // along separately. The raw fallback below keeps the stream tag.
        final SeosTag seosObjectTag = originalSeosTag != null ? originalSeosTag : seosTag;

        for (final Parsable parser : parsers) {
            if (parser.canParse(seosObjectTag, seosTag, object)) {
                // The first parser that accepts the object wins; any later matches are ignored.
                return parser.parse(seosObjectTag, seosTag, object);
            }
        }

        // Unrecognised objects are kept as raw tag plus bytes instead of being dropped.
        return new SeosObjectImpl(seosTag, object);
    }

    /**
     * Reads the next Seos object from the stream object without parsing.
     *
     * @return the next Seos object available from the stream, or {@code null} if end of file is reached
     * @throws IOException on IO Exceptions
     */
    final SeosObject readRawObject() throws IOException {
        final SeosObjectInput input = (SeosObjectInput) inputStream.readObject();
        return input == null ? null : new SeosObjectImpl(input.seosTag(), input.getOctets());
    }

    private static class SeosObjectImpl extends SeosObjectBase {
        SeosObjectImpl(final SeosTag seosTag, final byte[] data) {
            super(seosTag, data);
        }
    }

    private static class SeosObjectInput extends DEROctetString {

        private static final int TAG_NUMBER_FILTER = 31;
        private static final int HIGH_BIT_FILTER = 128;

        private int tag;
        private int tagNo;

        SeosObjectInput(final int tag, final int tagNo, final DEROctetString octetString) {
            super(octetString.getOctets());
            this.tag = tag;
            this.tagNo = tagNo;
        }

        SeosTag seosTag() {
            int seosTagValue = this.tag;
            // A low tag-number field of 31 marks a two-byte tag. The first byte becomes the high
            // byte: 0xdf with tagNo 0x47 gives 0xdf47.
            if ((tag & TAG_NUMBER_FILTER) == TAG_NUMBER_FILTER) {
                // A set high bit in tagNo means more than one tag-number byte followed, which Seos
                // does not allow.
                if ((tagNo & HIGH_BIT_FILTER) != 0) {
                    throw new SeosException("Seos supports max two byte tags");
                }
                seosTagValue <<= 8;
                seosTagValue += tagNo;
            }
            return new SeosTag(seosTagValue);
        }
    }

    /**
     * Extends the BC ASN1InputStream to support Seos tags using multiple bytes for tag number.<br/>
     * Note that Seos only support a maximum of two bytes.
     * <p/>
     * By setting the tag number bits to 11111 (31) a multiple byte identifier is used.
     *
     * @see org.bouncycastle.asn1.ASN1InputStream
     */
    private static class SeosASN1InputStream extends ASN1InputStream {

        public SeosASN1InputStream(final byte[] input) {
            super(input);
        }

        /** {@inheritDoc} */
        @Override
        public ASN1Primitive readObject() throws IOException {
            final int tag = read();
            // read() returns -1 at end of input, which means no more objects. A zero byte is
            // rejected as an end-of-contents marker.
            if (tag <= 0) {
                if (tag == 0) {
                    throw new IOException("unexpected end-of-contents marker");
                } else {
                    return null;
                }
            }

            final int tagNo = readTagNumber(this, tag);
            final int length = readLength();
            // Seos data always has a definite length, so every object can be read as one block of
            // content.
            if (length < 0) // indefinite length method not supported by SEOS
            {
                throw new IllegalStateException("indefinite length not supported");
            }

            return buildObject(tag, tagNo, length);
        }

        /**
         * Reads a tag number from the provided input stream.
         *
         * @param stream   input stream
         * @param tagHeader the tag header
         *
         * @return the number of the read tag
         *
         * @throws IOException on IO errors
         */
        private int readTagNumber(final InputStream stream, final int tagHeader)
                throws IOException
        {
            int tagNo = tagHeader & 0x1f;

            // Subsequent bytes with high bit set mark continuation of tagNo
            if (tagNo == 31) {
                int intermediate = 0;
                int b = stream.read();

                // create intermediate tag value (7 bits per byte)
                while ((b >= 0) && ((b & 0x80) != 0)) {
                    // Each continuation byte adds 7 bits to tagNo; only the final byte has its
                    // high bit clear.
                    intermediate = (intermediate | (b & 0x7f)) << 7;
                    b = stream.read();
                }

                if (b < 0) {
                    throw new EOFException("EOF found inside tag value.");
                }

                tagNo = intermediate | (b & 0x7f);
            }

            return tagNo;
        }

        /** {@inheritDoc} */
        @Override
        protected ASN1Primitive buildObject(final int tag, final int tagNo, final int length)
                throws IOException
        {
            // Every object is built as an octet string whatever its real tag, so its content is
            // kept as raw bytes. The real tag is restored in SeosObjectInput.
            final DEROctetString octets = (DEROctetString) super.buildObject(BERTags.OCTET_STRING, BERTags.OCTET_STRING, length);
            return new SeosObjectInput(tag, tagNo, octets);
        }
    }

}
