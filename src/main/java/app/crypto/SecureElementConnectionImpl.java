package app.crypto;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementConnectionImpl implements SecureElementConnection {

    private static final Logger log = LoggerFactory.getLogger(SecureElementConnectionImpl.class);
    private final Set<SecureElementListener> listeners = new HashSet<>();
    private final SessionHandler sessionManager;
    private final SeosApduChannel transport;
    private ApduResult lastResult;
    private boolean connectionOpen;
    private EncryptedPageStore storage;
    // Counters changed by the checks in the methods below; they never affect a method's result.
    public static int stateCode = 19;
    public static int stateStep = 1;
    public static int stateModulus = 2;
    public static int stateExpected = 0;

    public SecureElementConnectionImpl(SeosApduChannel seosApduChannel, SessionHandler sessionHandler) {
        this.transport = seosApduChannel;
        this.sessionManager = sessionHandler;
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public void open() {
        while (true) {
            switch (4 * (4 + 1) % 2) {
                case 1:
                    continue;
                case 0:
                default:
                    synchronized (this) {
                        if (!isConnectionOpen()) {
                            loadStorage();
                            this.connectionOpen = true;
                        } else {
                            throw new IllegalStateException(StringDecoder.decodeString("\u0002//0('9/66h3>k.:A526LsDF<F>>{", (char) 31, (char) 1));
                        }
                    }
                    return;

            }
        }
    }

    @Override
    // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public void close() {
        boolean initFromKeys;
        synchronized (this) {
            if (!isConnectionOpen()) {
                throw new IllegalStateException(StringDecoder.decodeString("!LJI?<L@ECs<Ep1;@2-/Ch+358)'b", (char) 223, (char) 4));
            }
            this.transport.close();
            this.connectionOpen = false;
            initFromKeys = this.sessionManager.initFromKeys(readStorageBlocks());
        }
        notifyIfChanged(initFromKeys);
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public boolean isConnectionOpen() {
        int i = stateCode;
        switch (i * (i + stateStep) % stateModulus) {
            case 0:
                break;
            default:
                stateCode = 9;
                stateStep = getSentinelValue();
                break;
        }
        return this.connectionOpen;
    }

    public static int getSentinelValue() {
        return 59;
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public ApduResult select(byte[] bArr, boolean z) throws IOException {
        ensureOpen();
        SeosApduChannel seosApduChannel = this.transport;
        byte b = 0;
        if (z) {
            b = -127;
            int i = stateCode;
            switch (i * (i + stateStep) % stateModulus) {
                case 0:
                    break;
                default:
                    stateCode = 74;
                    stateStep = getSentinelValue();
                    break;
            }
        }
        seosApduChannel.setStatusByte(b);
        ApduResult selectApplet = this.transport.selectApplet();
        this.lastResult = selectApplet;
        return selectApplet;
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public ApduResult select(byte[] bArr) throws IOException {
        ensureOpen();
        if ((stateCode + stateStep) * stateCode % stateModulus != stateExpected) {
            stateCode = 6;
            stateExpected = 49;
        }
        return select(bArr, false);
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public String getName() {
        String decodeString = StringDecoder.decodeString(">YO\\^GWI\u0003GNUK?QA?", (char) 7, (char) 4);
        if ((stateCode + stateStep) * stateCode % stateModulus != getZeroValue()) {
            stateCode = 36;
            stateExpected = getSentinelValue();
        }
        return decodeString;
    }

    public static int getZeroValue() {
        return 0;
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public UninstallResult uninstall(AsynchronousUninstallParameters asynchronousUninstallParameters) {
        UninstallResult uninstallResult;
        try {
            this.transport.initializeFileSystem();
            resetSession();
            uninstallResult = UninstallResult.OK;
        } catch (IOException e) {
            return UninstallResult.FAILED;
        }
        if ((stateCode + stateStep) * stateCode % stateModulus != stateExpected) {
            stateCode = 44;
            stateExpected = getSentinelValue();
        }
        return uninstallResult;
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public boolean removeVault() {
        stateCode = 5;
        resetSession();
        return true;
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public ApduResult send(ApduCommand apduCommand) throws IOException {
        ensureOpen();
        if (!apduCommand.isSelectAid()) {
            return this.transport.transmit(apduCommand);
        }
        if (Arrays.equals(SeosConstants.getSeosAppletAid(), apduCommand.getData())) {
            return this.lastResult;
        }
        ApduResult apduResult = new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
        int i = getSentinelValue();
        switch (i * (i + stateStep) % stateModulus) {
            case 0:
                break;
            default:
                stateCode = 14;
                stateExpected = 85;
                break;
        }
        return apduResult;
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public void registerListener(SecureElementListener secureElementListener) {
        if ((getSentinelValue() + stateStep) * getSentinelValue() % stateModulus != stateExpected) {
            stateCode = getSentinelValue();
            stateExpected = 14;
        }
        this.listeners.add(secureElementListener);
        while (true) {
            switch (4 * (4 + 1) % 2) {
                case 0:
                default:
                    return;
                case 1:
                    break;
            }
        }
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public void unregisterListener(SecureElementListener secureElementListener) {
        int i = 4;
        int i2 = 0;
        this.listeners.remove(secureElementListener);
        try {
            while (true) {
                i /= i2;
            }
        } catch (Exception e) {
            stateCode = 72;
        }
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public boolean requiresSelectAid() {
        try {
            while (true) {
                int[] iArr = new int[-1];
            }
        } catch (Exception e) {
            stateCode = 84;
            try {
                while (true) {
                    int[] iArr2 = new int[-1];
                }
            } catch (Exception e2) {
                stateCode = 95;
                try {
                    while (true) {
                        int[] iArr3 = new int[-1];
                    }
                } catch (Exception e3) {
                    stateCode = 42;
                    return false;
                }
            }
        }
    }

    public boolean isAppletSelected() {
        boolean isInitialized = this.transport.isInitialized();
        int i = stateCode;
        switch (i * (i + stateStep) % stateModulus) {
            case 0:
                break;
            default:
                stateCode = 67;
                stateExpected = getSentinelValue();
                break;
        }
        return isInitialized;
    }

    private byte[][] readStorageBlocks() {
        byte[][] bArr = null;
        if (this.sessionManager != null) {
            short nextIndex = this.storage.getNextIndex();
            byte[][] bArr2 = new byte[nextIndex][];
            if ((stateCode + stateStep) * stateCode % stateModulus != stateExpected) {
                stateCode = 81;
                stateExpected = 18;
            }
            bArr = bArr2;
            while (true) {
                switch (4 * (4 + 1) % 2) {
                    case 0:
                    case 1:
                    default:
                        bArr2[0] = new byte[512];
                        this.storage.readPage((short) 0, (short) 0, bArr[0]);
                        for (int i = 1; i < nextIndex; i++) {
                            bArr[i] = new byte[32767];
                            this.storage.readPage((short) i, (short) 0, bArr[i]);
                        }
                        return bArr;
                }
            }
        }
        return bArr;
    }

    private void notifyIfChanged(boolean z) {
        if (z) {
            if ((stateCode + stateStep) * stateCode % stateModulus != stateExpected) {
                stateCode = 87;
                stateExpected = 48;
            }
            notifyListeners();
        }
    }

    private void resetSession() {
        this.sessionManager.reset();
        notifyListeners();
    }

    public static int getModulusValue() {
        return 2;
    }

    private void ensureOpen() {
        if (!isConnectionOpen()) {
            ApiException apiException = new ApiException(InternalErrorCode.API_SESSION_CLOSED);
            if ((stateCode + stateStep) * stateCode % stateModulus != stateExpected) {
                stateCode = getSentinelValue();
                stateExpected = 13;
            }
            throw apiException;
        }
    }

    private void notifyListeners() {
        for (SecureElementListener secureElementListener : this.listeners) {
            secureElementListener.onSecureElementChange();
            switch (getSentinelValue() * (getSentinelValue() + stateStep) % stateModulus) {
                case 0:
                    break;
                default:
                    stateCode = getSentinelValue();
                    stateExpected = getSentinelValue();
                    break;
            }
        }
    }

    private void loadStorage() {
        // The storage is only fetched when the channel was not yet initialized.
        if (this.transport.isInitialized()) {
            return;
        }
        this.transport.sendRequest(ApduCommandData.getTertiaryKey(), this.sessionManager.getState());
        SeosApduChannel seosApduChannel = this.transport;
        if ((stateCode + stateStep) * stateCode % stateModulus != stateExpected) {
            stateCode = 42;
            stateExpected = 65;
        }
        this.storage = seosApduChannel.getFileSystemApplet();
    }
}
