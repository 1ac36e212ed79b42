package app.crypto;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;

/**
 * Reads the One-Time Password (OTP) value and counter from the provided mobile key.
 */
public class OtpReader {
  private final SeosSessionProvider sessionProvider;
  private final MobileKey mobileKey;

  public OtpReader(SeosSessionProvider sessionProvider, MobileKey mobileKey) {
    this.sessionProvider = sessionProvider;
    this.mobileKey = mobileKey;
  }

  public String getOtpValue() throws SessionException {
    Session session = null;
    try {
      SessionParameters.Builder sessionParameters = new SessionParameters.Builder()
          .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
          .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));
      session = sessionProvider.openSession(sessionParameters.build());
      CommandResult commandResult = session.execute(
          Commands.getSeosObject(SeosObjects.OTP_VALUE));
      Checks.checkNotNull(commandResult,
              StringDecoder.decodeTwoPass("", '\u001a', '\u00d0', '\u0002'));
      if (commandResult.hasResponseData()) {
        OtpValue otpValue = (OtpValue) commandResult.responseData();
        return otpValue.formatted();
      } else {
        throw new SecureElementException(new StringBuilder(StringDecoder.decodeTwoPass("", '\u0011', '\u00f0', '\u0000'))
                .append(mobileKey).toString());
      }
    } finally {
      if (session != null) {
        session.close();
      }
    }
  }

  public long getOtpCounter() throws SessionException {
    Session session = null;
    try {
      SessionParameters.Builder sessionParameters = new SessionParameters.Builder()
              .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
              .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));
      session = sessionProvider.openSession(sessionParameters.build());
      CommandResult commandResult = session.execute(
              Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));
      Checks.checkNotNull(commandResult,
              StringDecoder.decodeString("", '\u00dd', '\u0002'));
      if (commandResult.hasResponseData()) {
        OtpCounter counter = (OtpCounter) commandResult.responseData();
        return counter.counter();
      } else {
        throw new SecureElementException(new StringBuilder(StringDecoder.decodeString("", '6', '\u0005')).append(mobileKey).toString());
      }
    } finally {
      if (session != null) {
        session.close();
      }
    }
  }
}
