package app.crypto

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.session.ReaderSession

object ReaderSessionFactory {
    /**
     * @return a session in which a reader talks to the mobile keys, reporting through the context
     */
    @JvmStatic
    fun create(keys: MobileKeys, context: SeosCallback): ReaderSession = MobileKeysReaderSession(keys, context)
}
