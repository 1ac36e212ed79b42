/*
 * An Activity that, when created, fetches the network reader controller from MobileKeysApi and, if
 * its checks pass, hands the controller the data URI from an incoming NFC NDEF intent. It finishes
 * itself on every call to openReader(). The companion flag enabled gates all handling and starts
 * as false.
 */
package com.assaabloy.mobilekeys.api.network

import android.app.Activity
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.PersistableBundle

import app.crypto.ReaderScanController
import app.crypto.isScreenInteractive
import app.crypto.simpleName

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class NfcTagNetworkReaderActivity : Activity() {

    private val LOGGER: Logger = LoggerFactory.getLogger(NfcTagNetworkReaderActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openReader()
    }

    public override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        openReader()
    }

    /**
     * The finally block finishes the activity whether the lookup succeeds, throws
     * IllegalStateException, or the open is skipped. Any other exception still propagates after
     * finish runs.
     */
    internal fun openReader() {
        try
        {
            val controller = MobileKeysApi.getInstance().readerConnectionController as ReaderScanController
            openReader(controller.networkReaderController)
        }
        catch (ignored: IllegalStateException) {
            // nothing to open
        }
        finally {
            finish()
        }
    }

    internal fun openReader(networkReaderController: NetworkReaderController) {
        // Returns without logging when handling is disabled or when isScreenInteractive reports
        // false.
        if (!enabled) return
        if (!isScreenInteractive(this)) return

        if (intent == null) {
            LOGGER.debug("${this.simpleName} created with no intent. Ignoring.")
        } else if (intent.action ==  NfcAdapter.ACTION_NDEF_DISCOVERED) {
            if (intent.data?.scheme == getString(R.string.networkreaderscheme)) {
                var port: Int? = null
                intent.data?.let {
                    port = intent.data?.getPort()
                }
                // Uri.getPort returns -1 when the URI has no explicit port, so only URIs that
                // carry a port are opened. For example, a matching URI ending in host:1234 is
                // opened, while one ending in host alone is skipped.
                if(port != -1) {
                    networkReaderController.openNetworkReader(intent.data)
                }
            }
        }
    }

    companion object {
        var enabled: Boolean = false
    }
}
