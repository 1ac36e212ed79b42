/*
 * Outgoing, a command's APDU may be wrapped by the session crypto and is then split into chained
 * pieces. Incoming, each response part is appended to one shared buffer until a final status
 * arrives, and only then is the answer unwrapped. Because the buffer is instance state, one
 * context follows one command at a time, and its responses must be fed in the order they arrive. A
 * null session crypto turns both the wrapping and the unwrapping off.
 */
package com.assaabloy.seos.access;

import app.crypto.DataObject;
import app.crypto.SecureMessagingData;
import app.crypto.SessionCrypto;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;

/**
 * Turns a command into the APDUs that carry it, under secure messaging where the session has
 * it, chained in pieces of 255 bytes; and turns the card's responses back into the plain
 * answer, fetching the parts of a long one and checking its MAC.
 */
public class ApduCommandResponseContext {

    /**
     * Largest data field one short APDU carries, because Lc is a single byte.
     */
    private static final int MAX_DATA = 255;
    /**
     * Padding block size used when there is no selection result to name the algorithm.
     */
    private static final int DEFAULT_BLOCK_SIZE = 16;

    private final SessionCrypto sessionCrypto;
    private final ByteArrayOutputStream responseData = new ByteArrayOutputStream();

    public ApduCommandResponseContext(SessionCrypto sessionCrypto) {
        this.sessionCrypto = sessionCrypto;
    }

    public List<ApduCommand> chainAndSecureCommand(Command<?> command, SelectionResult selectionResult,
            boolean requireSecureMessaging) {
        ApduCommand apdu = command.createCommand(selectionResult);
        // All three conditions must hold; otherwise the plain APDU is only chained.
        if (requireSecureMessaging && command.supportsSecureMessaging() && sessionCrypto != null) {
            int blockSize = selectionResult != null ? selectionResult.encryptionAlgorithm().blockSize() : DEFAULT_BLOCK_SIZE;
            // The header handed to protectCommand is the one that will be sent: INS, P1, P2 and Le
            // are kept, the secure messaging bits are set and chaining is cleared. chain sets
            // chaining again on each piece.
            ApduCommand secured = apdu.copyWithoutData(true, false);
            SecureMessagingData protectedData = sessionCrypto.protectCommand(secured, pad(apdu.getData(), blockSize), null);
            secured.setData(protectedData.encode());
            apdu = secured;
        }
        return chain(apdu);
    }

    private static byte[] pad(byte[] data, int blockSize) {
        // Padding always adds at least one byte: 16 bytes in 16-byte blocks become 32, and 5
        // become 16. Arrays.copyOf zero-fills the tail, and ISO 7816-4 padding puts 0x80 right
        // after the data.
        byte[] padded = Arrays.copyOf(data, (data.length / blockSize + 1) * blockSize);
        new ISO7816d4Padding().addPadding(padded, data.length);
        return padded;
    }

    private static List<ApduCommand> chain(ApduCommand apdu) {
        byte[] data = apdu.getData();
        List<ApduCommand> apdus = new ArrayList<>();
        // Data of 255 bytes or less is sent as the given APDU, unchanged.
        if (data.length <= MAX_DATA) {
            apdus.add(apdu);
            return apdus;
        }
        // 600 bytes give pieces of 255, 255 and 90; every piece but the last has the chaining bit,
        // and each keeps the secure messaging bit of the source APDU.
        for (int offset = 0; offset < data.length; offset += MAX_DATA) {
            boolean last = offset + MAX_DATA >= data.length;
            ApduCommand piece = apdu.copyWithoutData(apdu.usesSecureMessaging(), !last);
            piece.setData(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + MAX_DATA)));
            apdus.add(piece);
        }
        return apdus;
    }

    /**
     * @param apduCommand the APDU the response answers
     */
    public PartialCommandResult<byte[]> appendAndDecryptResponse(ApduCommand apduCommand, ApduResult apduResult) {
        byte[] part = apduResult.getData();
        responseData.write(part, 0, part.length);
        // On 61xx the part is kept and the caller has to send GET RESPONSE; nothing is unwrapped
        // yet.
        if (apduResult.isMoreDataStatus()) {
            return new PartialCommandResult<>(PartialCommandResult.State.PARTIAL_RESPONSE, null);
        }
        StatusWord status = apduResult.status();
        // When the card accepts a piece of a chained command, the exchange ends with only its
        // status; any data that piece returned is dropped.
        if (apduCommand.isChained() && !apduResult.isErrorStatus()) {
            responseData.reset();
            return new PartialCommandResult<>(PartialCommandResult.State.PARTIAL_COMMAND, new CommandResult<byte[]>(status));
        }
        byte[] data = responseData.toByteArray();
        responseData.reset();
        // Only a secured command with a non-empty answer is verified and decrypted; an empty
        // answer is returned as it is.
        if (apduCommand.usesSecureMessaging() && sessionCrypto != null && data.length > 0) {
            SecureMessagingData message = SecureMessagingData.parse(data);
            // The response is verified before anything is decrypted, and a response with no
            // cryptogram object yields empty data.
            sessionCrypto.verifyResponse(message, status);
            DataObject cryptogram = message.getDataObject(SecureMessagingData.DataObjectType.CRYPTOGRAM);
            data = cryptogram != null ? sessionCrypto.decrypt(cryptogram.getValue()) : new byte[0];
        }
        return new PartialCommandResult<>(PartialCommandResult.State.FULL, new CommandResult<>(status, data));
    }
}
