package app.crypto;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class AppletAids {
    private static final byte[] appletPrefix = HexUtils.toBytes(StringDecoder.decodeString("", '\u0010', '\u0002'));

    private static final int templateTag = 0x6F;
    private static final int dfNameTag = 0x84;

    private AppletAids() {
    }

    /**
     * @param aid Applet/application identifier.
     */
    public static boolean isSeosAid(byte[] aid) {
        return Arrays.equals(SeosConstants.getSeosAppletAid(), aid) || startsWithAidPrefix(aid);
    }

    /**
     * Checks whether the aid is longer than the applet prefix and starts with it.
     */
    public static boolean startsWithAidPrefix(byte[] aid) {
        return aid.length > appletPrefix.length && Arrays.equals(appletPrefix, Arrays.copyOf(aid, appletPrefix.length));
    }

    /**
     * Wraps the AID into a File Control Information template (tag 6F holding the DF name tag 84)
     * and appends the success status word, giving a suitable APDU response.
     */
    public static ApduResult wrapFci(byte[] aid) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(templateTag);
        b.write(aid.length + 2);
        b.write(dfNameTag);
        b.write(aid.length);
        b.write(aid, 0, aid.length);
        b.write(StatusWord.NO_ERROR.toBytes(), 0, 2);
        return new ApduResult(b.toByteArray());
    }
}
