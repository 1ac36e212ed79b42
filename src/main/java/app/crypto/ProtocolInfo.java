package app.crypto;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class ProtocolInfo {
    public static final SeosTag infoTag = new SeosTag(0xFF01);
    public static final ProtocolInfo empty = new ProtocolInfo(1, null, -1);

    private final int version;
    private final String id;
    private final int level;

    public ProtocolInfo(int version, String id, int level) {
        this.version = version;
        this.id = id;
        this.level = level;
    }

    public static ProtocolInfo parse(byte[] in) {
        try {
            ASN1InputStream asn1Stream = new ASN1InputStream(in);
            // Get top level structure
            ASN1Sequence asn1Seq = (ASN1Sequence) asn1Stream.readObject();
            Enumeration<?> asn1SeqItems = asn1Seq.getObjects();

            // get version
            ASN1Integer asn1Integer = (ASN1Integer) asn1SeqItems.nextElement();
            int version = asn1Integer.getValue().intValue();
            if (version != 0x01) {
                throw new ApiException(InternalErrorCode.INTERNAL_ERROR,
                        StringDecoder.decodeString("", '\u00d3', '\u0002') + version);
            }

            // get id
            ASN1Integer sMValue = (ASN1Integer) asn1SeqItems.nextElement();
            String name = String.valueOf(sMValue.getPositiveValue());

            // get level
            ASN1Integer hLValue = (ASN1Integer) asn1SeqItems.nextElement();
            int level = hLValue.getPositiveValue().intValue();

            return new ProtocolInfo(version, name, level);
        } catch (IOException | ClassCastException | NullPointerException | java.util.NoSuchElementException e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e,
                    StringDecoder.decodeTwoPass("", '\u00d2', '\u0006', '\u0001'));
        }
    }

    public boolean isPresent() {
        return this != empty;
    }

    public String getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public int getVersion() {
        return version;
    }
}
