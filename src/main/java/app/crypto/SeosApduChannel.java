package app.crypto;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;

/**
 * APDU channel for SEOS communication.
 */
public class SeosApduChannel {

  private static final FixedBytes APPLET_AID =
      new FixedBytes(SeosConstants.getSeosAppletAid(), (short) 0,
          (byte) SeosConstants.getSeosAppletAid().length);
  private static final FixedBytes FILE_SYSTEM_AID =
      new FixedBytes(SeosConstants.getSeosFileSystemAppletAid(), (short) 0,
          (byte) SeosConstants.getSeosFileSystemAppletAid().length);

  private final AbstractAesCbcCipher dispatcher;
  private final ApduProcessor transport;
  private boolean initialized;

  public SeosApduChannel(AbstractAesCbcCipher dispatcher) {
    this(new ApduTransport(), dispatcher);
  }

  public SeosApduChannel(ApduProcessor transport, AbstractAesCbcCipher dispatcher) {
    this.transport = transport;
    this.dispatcher = dispatcher;
  }

  public void sendRequest(ApduCommandData keyConfig, ApduPayload keyBundle) {
    transport.processWithData(FILE_SYSTEM_AID, commandHandler, keyConfig.getFooter(),
        (short) 0, (byte) keyConfig.getFooter().length);

    FixedBytes handle = transport.createHandle(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
    EncryptingChannel encryptingChannel = (EncryptingChannel) transport.extract(handle);
    encryptingChannel.initialize(keyBundle, dispatcher);

    byte[] header = keyConfig.getHeader(keyBundle.hasKeys());
    transport.processWithData(APPLET_AID, responseHandler, header,
        (short) 0, (byte) header.length);
    initialized = true;
  }

  public boolean isInitialized() {
    return initialized;
  }

  private static final ApduResponseCallback responseHandler = new ApduResponseCallback() {
    @Override
    public void handle(byte[] data, Short offset, Byte length) {
      BitstreamDecoder.install(data, offset, length);
    }
  };

  private static final ApduResponseCallback commandHandler = new ApduResponseCallback() {

    @Override
    public void handle(byte[] data, Short offset, Byte length) {
      EncryptingChannel.processFrame(data, offset, length);
    }
  };

  public ApduResult selectApplet() {
    if (!initialized) {
      throw new SecureElementException(StringDecoder.decodeString("",
              '\u009b', '\u0001'));
    }

    return new ApduResult(transport.fetchResult(APPLET_AID).getResponseBytes());
  }

  public void close() {
    transport.begin();
  }

  public ApduResult transmit(ApduCommand command) throws IOException {
    if (!initialized) {
      throw new SecureElementException(StringDecoder.decodeString("",
              '\u00f1', '\u0002'));
    }

    KeyWrapper transformedCommand = new KeyWrapper(command.toBytes());
    SecureResult commandResult = transport.unwrap(transformedCommand);
    return new ApduResult(commandResult.getResponseBytes());
  }

  public void initializeFileSystem() throws IOException {
    if (!initialized) {
      throw new SecureElementException(StringDecoder.decodeString("",
              '\u0012', '\0'));
    }
    selectApplet();
    transmit(SeosApduFactory.clearFileSystemCommand());
    transmit(SeosApduFactory.initializeFileSystemCommand(ApduCommandData.getTertiaryKey().getRaw()));
    transport.begin();
  }

  public void reset() throws IOException {
    transport.begin();
    transport.end();
    initialized = false;
  }

  public EncryptedPageStore getFileSystemApplet() {
    if (!initialized) {
      throw new SecureElementException(StringDecoder.decodeTwoPass("",
              '\u00ac', '\u0092', '\u0001'));
    }

    FixedBytes handle = transport.createHandle(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
    EncryptedPageStore encryptedPageStore = (EncryptedPageStore) transport.extract(handle);
    return encryptedPageStore;
  }

  public void setStatusByte(byte statusByte) {
    transport.setMode(statusByte);
  }
}
