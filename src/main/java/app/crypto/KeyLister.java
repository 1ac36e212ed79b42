package app.crypto;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KeyLister {
  
  private final SeosSessionProvider sessionProvider;
  
  public KeyLister(SeosSessionProvider sessionProvider) {
    this.sessionProvider = sessionProvider;
  }
  
  public List<MobileKey> listKeys() throws SessionException {
    return queryKeys(false);
  }
  
  public List<MobileKey> listAllKeys() throws SessionException {
    return queryKeys(true);
  }
  
  
  private List<MobileKey> queryKeys(boolean includeHidden) throws SessionException {
    Session session = null;
    try {
      session = sessionProvider.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
      return toMobileKeys(fetchAdfMetadata(session, includeHidden));
    } finally {
      if (session != null) {
        session.close();
      }
    }
  }
  
  private Map<Oid, Metadata> fetchAdfMetadata(Session session, boolean hiddenFlag) {
    try {
      CommandResult result;
      result = session.execute(Commands.listAdf(true, hiddenFlag));
      CheckUtils.checkResult(result, StringDecoder.decodeWithKey("", 'l', '\u0003', '\u0003'));
      return (Map<Oid, Metadata>) result.responseData();
    }
    catch(SeosException seosException) {
      throw new SecureElementException(
              StringDecoder.decode("", '\u0095', '\u0004'), seosException);
    }
    catch (Exception exception) {
      throw new ApiException(InternalErrorCode.UNKNOWN_ERROR, exception);
    }
  }
  
  private List<MobileKey> toMobileKeys(Map<Oid, Metadata> adfMetadata) {
    List<MobileKey> mobileKeys = new LinkedList<>();
    
    for (Map.Entry<Oid, Metadata> adfMetadataEntry : adfMetadata.entrySet()) {
      MobileKey mobileKey = new MobileKey(adfMetadataEntry.getKey(), adfMetadataEntry.getValue());
      
      mobileKeys.add(mobileKey);
    }
    
    return mobileKeys;
  }
}
