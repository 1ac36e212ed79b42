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

    public SecureElementConnectionImpl(SeosApduChannel seosApduChannel, SessionHandler sessionHandler) {
        this.transport = seosApduChannel;
        this.sessionManager = sessionHandler;
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public void open() {
        synchronized (this) {
            if (!isConnectionOpen()) {
                loadStorage();
                this.connectionOpen = true;
            } else {
                throw new IllegalStateException(StringDecoder.decodeString("\u0002//0('9/66h3>k.:A526LsDF<F>>{", (char) 31, (char) 1));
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
        return this.connectionOpen;
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public ApduResult select(byte[] aid, boolean contactless) throws IOException {
        ensureOpen();
        byte statusByte = 0;
        if (contactless) {
            statusByte = -127;
        }
        this.transport.setStatusByte(statusByte);
        this.lastResult = this.transport.selectApplet();
        return this.lastResult;
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public ApduResult select(byte[] aid) throws IOException {
        ensureOpen();
        return select(aid, false);
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public String getName() {
        return StringDecoder.decodeString(">YO\\^GWI\u0003GNUK?QA?", (char) 7, (char) 4);
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public UninstallResult uninstall(AsynchronousUninstallParameters parameters) {
        try {
            this.transport.initializeFileSystem();
            resetSession();
            return UninstallResult.OK;
        } catch (IOException e) {
            return UninstallResult.FAILED;
        }
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public boolean removeVault() {
        resetSession();
        return true;
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public ApduResult send(ApduCommand command) throws IOException {
        ensureOpen();
        if (!command.isSelectAid()) {
            return this.transport.transmit(command);
        }
        if (Arrays.equals(SeosConstants.getSeosAppletAid(), command.getData())) {
            return this.lastResult;
        }
        return new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public void registerListener(SecureElementListener listener) {
        this.listeners.add(listener);
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public void unregisterListener(SecureElementListener listener) {
        this.listeners.remove(listener);
    }

    @Override // com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
    public boolean requiresSelectAid() {
        return false;
    }

    public boolean isAppletSelected() {
        return this.transport.isInitialized();
    }

    private byte[][] readStorageBlocks() {
        byte[][] blocks = null;
        if (this.sessionManager != null) {
            short nextIndex = this.storage.getNextIndex();
            blocks = new byte[nextIndex][];
            blocks[0] = new byte[512];
            this.storage.readPage((short) 0, (short) 0, blocks[0]);
            for (int i = 1; i < nextIndex; i++) {
                blocks[i] = new byte[32767];
                this.storage.readPage((short) i, (short) 0, blocks[i]);
            }
        }
        return blocks;
    }

    private void notifyIfChanged(boolean changed) {
        if (changed) {
            notifyListeners();
        }
    }

    private void resetSession() {
        this.sessionManager.reset();
        notifyListeners();
    }

    private void ensureOpen() {
        if (!isConnectionOpen()) {
            throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
        }
    }

    private void notifyListeners() {
        for (SecureElementListener listener : this.listeners) {
            listener.onSecureElementChange();
        }
    }

    private void loadStorage() {
        // The storage is only fetched when the channel was not yet initialized.
        if (this.transport.isInitialized()) {
            return;
        }
        this.transport.sendRequest(ApduCommandData.getTertiaryKey(), this.sessionManager.getState());
        this.storage = this.transport.getFileSystemApplet();
    }
}
