package com.assaabloy.mobilekeys.api.network

import android.content.Context
import android.net.Uri
import app.crypto.ConnectionEvents
import app.crypto.EventBus
import app.crypto.ReaderSessionFactory
import app.crypto.StatusException
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.seos.access.apdu.ApduCommand
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Opens readers reachable over the network (their URI gives host and port): the reader sends
 * command APDUs, each preceded by its two-byte length, and gets the mobile keys' responses the
 * same way until it closes the connection. The session's events go on the event bus as
 * NetworkConnectionEvents.
 */
class NetworkReaderController @JvmOverloads constructor(
    private val context: Context,
    private val mobileKeys: MobileKeys,
    private val parameters: NetworkParameters = NetworkParameters()
) {
    fun networkConfiguration(): NetworkParameters = parameters

    fun openNetworkReader(uri: Uri?) {
        if (uri == null) {
            return
        }
        // Runs on a new thread because the socket calls block; the result is dropped, and a null
        // URI does nothing.
        Thread { openNetworkReaderSynchronous(uri) }.start()
    }

    /**
     * @return whether the reader was reached and the session ran to its end
     */
    fun openNetworkReaderSynchronous(uri: Uri): Boolean {
        // A URI without a host tries nothing and gives false.
        val host = uri.host ?: return false
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, uri.port), parameters.connectTimeoutMs)
                // Applies to every read, so a reader that goes quiet ends the session with an
                // IOException.
                socket.soTimeout = parameters.readTimeoutMs
                val input = DataInputStream(socket.getInputStream())
                val output = DataOutputStream(socket.getOutputStream())
                val session = ReaderSessionFactory.create(mobileKeys, ConnectionEvents(uri.toString(), EventBus.getInstance(context)))
                try {
                    while (true) {
                        val length = try {
                            // The length is an unsigned big-endian short, so one command is at
                            // most 65535 bytes.
                            input.readUnsignedShort()
                        } catch (end: EOFException) {
                            // The reader closing between commands is the normal end of the
                            // session.
                            break
                        }
                        val command = ByteArray(length)
                        // A connection that ends inside a command throws EOFException, an
                        // IOException, and gives false.
                        input.readFully(command)
                        val response = session.process(ApduCommand.parse(command)).toBytes()
                        output.writeShort(response.size)
                        output.write(response)
                        output.flush()
                    }
                } finally {
                    // Closes the session even when an exception ends the loop.
                    session.close()
                }
                true
            }
        } catch (e: IOException) {
            false
        } catch (e: StatusException) {
            false
        }
    }
}
