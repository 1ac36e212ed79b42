package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Authentication Info Object (0xFF40)
 */
public final class AuthenticationInfo extends SeosObjectBase {

	public final static SeosTag AUTHENTICATION_INFO_TAG = new SeosTag(0xFF40);

	private Oid lastAuthenticatedOid;
	private int authenticationCounter;
  private boolean changedFlag;

	AuthenticationInfo(byte[] data) {
		super(AUTHENTICATION_INFO_TAG, data);
    // The data is a sequence of objects: an optional OID, then the counter, then an optional
    // changed flag.
    try {
      SeosInputStream is = new SeosInputStream(data);

      SeosObject sobj = is.readObject();
      // When no OID is present, the first object is already the counter, so the next read is done
      // only here.
      if (sobj instanceof Oid) {
        lastAuthenticatedOid = (Oid) sobj;
        sobj = is.readObject();
      }

      // Authentication counter
      authenticationCounter = new BigInteger(sobj.seosData()).intValue();

      // Changed flag
      sobj = is.readObject();
      // If the third object is not a changed flag, it is ignored and the flag stays false.
      if (sobj instanceof AdfChangedFlag) {
        changedFlag = ((AdfChangedFlag) sobj).isChanged();
      }

    } catch (IOException ioe) {
      throw new SeosException("Failed to read authentication info from stream, data: " +
          HexUtils.toHex(data), ioe);
    }
	}

	/**
	 * The last authenticated OID read from the object.
	 * @return last authenticated OID or null
	 */
	public final Oid lastAuthenticatedOid() {
		return this.lastAuthenticatedOid;
	}

  /**
   * The authentication counter.
   * @return authentication count
   */
	public final int authenticationCounter() {
	  return this.authenticationCounter;
  }

  /**
   * The ADF changed flag.
   * @return true if the changed flag is set
   */
  public final boolean dataChangedFlag() {
    return this.changedFlag;
  }

	static class Parser implements Parsable<AuthenticationInfo> {
		@Override
		public AuthenticationInfo parse(SeosTag seosTag, SeosTag context, byte[] data) {
			return new AuthenticationInfo(data);
		}

		@Override
		public boolean canParse(SeosTag seosTag, SeosTag context, byte[] data) {
			return seosTag.equals(AUTHENTICATION_INFO_TAG);
		}
	}
}
