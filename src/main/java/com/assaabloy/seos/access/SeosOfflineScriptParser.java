/*
 * Recovers the plaintext APDUs of an offline script generated with the same parameters. The
 * constructor builds a SeosOfflineScript only to learn which positions hold setup commands.
 * decrypt then walks the commands in order and takes the session crypto from the pseudo-random
 * authentication setup command. Every other position's chained bodies are joined, decrypted and
 * split again by chainCommand. Setup APDUs are left out of the result.
 */
package com.assaabloy.seos.access;

import app.crypto.SecureMessagingData;
import app.crypto.SessionCrypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.PseudoRandomAuthentication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a list of APDU commands of an offline script. The APDU commands are decrypted and
 * combined if chained.
 */
public class SeosOfflineScriptParser {

    /**
     * Used only for its commandStates map, which is keyed by position and holds the setup
     * commands.
     */
    private final SeosOfflineScript script;

    /**
     * Creates a new parser.
     *
     * @param parameters the session parameters to be used when parsing.
     */
    public SeosOfflineScriptParser(ScriptParameters parameters) {
        this.script = new SeosOfflineScript(parameters);
    }

    /**
     * Decrypts a list of APDU commands and returns the result.
     *
     * @param commands a list of APDU commands to be parsed.
     * @return the decrypted and possibly unchained APDU commands.
     */
    public List<ApduCommand> decrypt(List<ApduCommand> commands) {
        // Stays null until a pseudo-random authentication setup command has been seen, so any body
        // before it comes back undecrypted.
        SessionCrypto sessionCrypto = null;
        List<ApduCommand> resultList = new ArrayList<>();
        ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();

        // Position i is looked up directly in commandStates, so setup commands must sit at the
        // same leading positions as in the generated script.
        for (int i = 0; i < commands.size(); i++) {
            Command command = script.commandStates().get(i);
            if (command == null) {
                ApduCommand apduCommand = commands.get(i);
                bodyOut.write(apduCommand.getData(), 0, apduCommand.getData().length);

                // A chained APDU only adds its data to bodyOut; the whole command is handled when
                // its last, unchained APDU arrives, and the buffer is then reset for the next
                // command.
                if (!apduCommand.isChained()) {
                    byte[] decryptedData = decryptBody(sessionCrypto, bodyOut, apduCommand);
                    bodyOut.reset();
                    resultList.addAll(chainCommand(apduCommand, decryptedData));
                }
            }
            else {
                if (command instanceof PseudoRandomAuthentication) {
                    PseudoRandomAuthentication pseudoRandomAuthentication = (PseudoRandomAuthentication)command;
                    pseudoRandomAuthentication.initIfdRandomsFromApduCommand(commands.get(i));
                    sessionCrypto = (SessionCrypto)pseudoRandomAuthentication.parseResponse(null);
                }
            }
        }

        return resultList;
    }

    /**
     * Returns the joined body unchanged unless it uses secure messaging, carries a cryptogram data
     * object and a session crypto is known; in that case only the decrypted cryptogram value is
     * returned.
     */
    private byte[] decryptBody(SessionCrypto sessionCrypto, ByteArrayOutputStream bodyOut, ApduCommand apduCommand) {
        byte[] data = bodyOut.toByteArray();

        if (apduCommand.usesSecureMessaging()) {
            SecureMessagingData secureMessagingData = SecureMessagingData.parse(data);
            if (secureMessagingData.getDataObject(SecureMessagingData.DataObjectType.CRYPTOGRAM) != null && sessionCrypto != null) {
                byte[] decryptedData = sessionCrypto.decrypt(secureMessagingData.getDataObject(SecureMessagingData.DataObjectType.CRYPTOGRAM).getValue());
                data = decryptedData;
            }
        }
        return data;
    }

    /**
     * Splits data into pieces of at most 255 bytes, each a copy of apduCommand flagged as chained
     * except the last; for example 600 bytes give 255, 255 and 90 with only the third unchained.
     * Empty data yields no commands at all.
     */
    private static List<ApduCommand> chainCommand(ApduCommand apduCommand, byte[] data) {
        List<ApduCommand> commands = new ArrayList<>();
        ByteArrayInputStream dataInput = new ByteArrayInputStream(data);

        while (dataInput.available() > 0) {
            byte[] chunk = new byte[Math.min(255, dataInput.available())];
            if (dataInput.read(chunk, 0, chunk.length) == chunk.length) {
                ApduCommand newCommand = apduCommand.copyWithoutData(false, dataInput.available() > 0);
                newCommand.setData(chunk);
                commands.add(newCommand);
            }
            else {
                throw new IllegalStateException("Failed to read expected length from data");
            }
        }
        return commands;
    }
}
