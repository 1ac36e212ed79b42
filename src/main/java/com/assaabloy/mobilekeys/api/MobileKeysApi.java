package com.assaabloy.mobilekeys.api;

import android.content.Context;
import app.crypto.BleSessionFactory;
import app.crypto.LoggingReporter;
import app.crypto.MobileKeysImpl;
import app.crypto.ReaderScanController;
import app.crypto.SecureElementConnectionFactory;
import app.crypto.SeosSessionProvider;
import app.crypto.MonotonicClock;
import app.crypto.SystemServicesKt;
import app.crypto.TokenGate;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkReaderController;

/**
 * The library's start: the host app initializes it once, then reaches its parts from here.
 */
public final class MobileKeysApi {

    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;

    private MobileKeysApi() {
    }

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the mobile keys over the phone's software secure element, with the event sink and
     * the one opening token that Bluetooth and NFC share, and the reader connection controller
     * that scans with the given configuration. Credentials stored in older formats are migrated
     * in the background.
     */
    public synchronized void initialize(Context context, ScanConfiguration scanConfiguration) {
        // A second call returns here and ignores the new context and scan configuration.
        if (mobileKeys != null) {
            return;
        }
        TokenGate tokenGate = new TokenGate(new MonotonicClock());
        SeosSessionProvider sessionProvider = new SeosSessionProvider(SecureElementConnectionFactory.create());
        LoggingReporter reporter = new LoggingReporter();
        // Must come before the controller, which is handed mobileKeys.
        mobileKeys = new MobileKeysImpl(sessionProvider, reporter, tokenGate);
        readerConnectionController = new ReaderScanController(context, scanConfiguration, new NfcParameters(),
                new NetworkReaderController(context, mobileKeys));
        // Started only after both fields are set; the migration runs off this thread and may still
        // be going when initialize returns.
        SystemServicesKt.runInBackground(() -> {
            new BleSessionFactory(context, reporter).createSession().execute();
            // The Kotlin function type expects a value back, so the Java lambda returns Unit.
            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * The getters take the same lock, so they see the fields set inside initialize even though the
     * fields are not volatile.
     */
    public synchronized boolean isInitialized() {
        return mobileKeys != null;
    }

    /**
     * @throws IllegalStateException before initialize
     */
    public synchronized MobileKeys getMobileKeys() {
        if (mobileKeys == null) {
            throw new IllegalStateException("MobileKeysApi is not initialized");
        }
        return mobileKeys;
    }

    /**
     * @throws IllegalStateException before initialize
     */
    public synchronized ReaderConnectionController getReaderConnectionController() {
        if (readerConnectionController == null) {
            throw new IllegalStateException("MobileKeysApi is not initialized");
        }
        return readerConnectionController;
    }
}
