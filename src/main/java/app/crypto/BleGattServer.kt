/*
 * Runs a BLE GATT peripheral that serves one reader session at a time. Startup registers one
 * primary service per configured id, each with a notify and write-without-response characteristic
 * that carries a descriptor. A connecting device is kept only when no session is open and the
 * listener supplies a channel that accepts it. Later callback events are ignored unless their
 * device address matches the session's. Writes are fed into the channel, any pending reply goes
 * back as a notification, and each step reports a SessionState to the listener.
 */
package app.crypto

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.common.tools.HexUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID
import java.util.concurrent.Semaphore

class BleGattServer(
    taskQueue: TaskQueue,
    context: Context,
    sessionListener: SessionListener,
    advertiseConfig: AdvertiseConfig
) : BleServerBase(taskQueue, context, sessionListener, advertiseConfig) {

    private val logger: Logger = LoggerFactory.getLogger(BleGattServer::class.java)!!

    /**
     * Non-null only between a successful startGattServer and stopGattServer. Every session method
     * does nothing while it is null.
     */
    private var gattServer: BluetoothGattServer? = null
    private var callback: GattServerCallback? = null
    /**
     * Last value given to setState. handleDisconnect reports it to the listener before replacing
     * it with DISCONNECTED.
     */
    private var state: SessionState = SessionState.CLOSED
    /**
     * At most one reader at a time. connect cancels any other device while this is set.
     */
    private var session: ConnectedReader? = null
    /**
     * Set by handleSubscribe from the subscribed descriptor, together with characteristicUuid, and
     * used by sendNotification to find the characteristic. stopGattServer clears both, but a
     * disconnect does not.
     */
    private var serviceUuid: UUID? = null
    private var characteristicUuid: UUID? = null

    /**
     * Immutable holder. updateSession swaps in a copy with the latest BluetoothDevice. The same
     * DeviceInfo and channel objects carry over, so changes to isSubscribed persist across copies.
     */
    private data class ConnectedReader(
        val deviceInfo: DeviceInfo,
        val device: BluetoothDevice,
        val channel: GattApduChannel
    )

    /**
     * Returns false when openGattServer yields null. Otherwise it blocks until every configured
     * service has been added, then notifies the listener and returns true.
     */
    override fun startGattServer(): Boolean {
        /**
         * Starts with zero permits, so each acquire below waits for one callback invocation.
         */
        val serverStartSemaphore = Semaphore(0)
        /**
         * Each invocation releases one permit whatever its two arguments are. The caller is
         * unblocked after every service callback, whether or not the add succeeded.
         */
        val serverCallback = GattServerCallback(taskQueue, this) { _, _ -> serverStartSemaphore.release() }
        callback = serverCallback

        return bluetoothManager.openGattServer(context, serverCallback)?.let { gattServer ->
            this.gattServer = gattServer
            logger.info(StringCipher.decodeWithOffset("", 'l', '\u00c5', '\u0001') + toPaddedHex(gattServer.hashCode()))
            advertiseConfig.serviceIds.forEach { id ->
                val sUuid = AdvertisementRecord.getServiceUuid(advertiseConfig.serviceUuidBase, id)
                val cUuid = AdvertisementRecord.getCharacteristicUuid(advertiseConfig.characteristicUuidBase, id)
                val dUuid = UUID.fromString(advertiseConfig.descriptorUuid)
                logger.info(
                    StringCipher.decode("", '\u00a5', '\u0002') + sUuid +
                        StringCipher.decodeWithOffset("", '\u0018', '\u00a7', '\u0003') + cUuid +
                        StringCipher.decode("", '\u00fd', '\u0004') + dUuid
                )

                // Runs before addService, so the callback already holds the server when the
                // service-added event arrives.
                serverCallback.setGattServer(gattServer)
                val descriptor = BluetoothGattDescriptor(
                    dUuid,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
                )
                // Starts the descriptor with notifications enabled.
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

                val characteristic = BluetoothGattCharacteristic(
                    cUuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                )
                // Matches the write-without-response property, so writes from the reader arrive
                // without acknowledgement.
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                characteristic.addDescriptor(descriptor)

                val service = BluetoothGattService(sUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                service.addCharacteristic(characteristic)

                // addService completes asynchronously. The next service must not be added until
                // the previous one is reported, which the acquire below enforces.
                gattServer.addService(service)
                // Wait until the callback reports the service as added
                serverStartSemaphore.acquire()
            }
            sessionListener.onGattServerStarted()
            true
        } ?: false
    }

    /**
     * Also returns true when no server is open, so callers cannot tell "stopped now" from "already
     * stopped".
     */
    override fun stopGattServer(): Boolean {
        return gattServer?.let { gattServer ->
            logger.info(StringCipher.decodeWithOffset("", '\u000f', '\u00d6', '\u0000') + toPaddedHex(gattServer.hashCode()))
            gattServer.close()
            this.gattServer = null
            this.callback = null
            this.serviceUuid = null
            this.characteristicUuid = null
            sessionListener.onGattServerStopped()
            true
        } ?: true
    }

    /**
     * Connects to the device and opens a session for it, unless a session is already
     * open or no channel accepts the device; then the connection is cancelled.
     */
    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice) {
        // Does nothing when the server is not open. Otherwise it connects directly, with
        // autoConnect set to false, before deciding whether to keep the device.
        gattServer?.also { gattServer ->
            gattServer.connect(device, false)
            // Logs the reason and drops the link for this device only. An existing session is
            // untouched.
            fun deny(reason: String) {
                logger.info(reason)
                gattServer.cancelConnection(device)
            }

            // deny returns Unit, which is non-null, so the elvis branch runs only when session is
            // null. For example, with reader A connected, a call for device B logs both addresses,
            // cancels B and keeps A.
            session
                ?.let {
                    deny(
                        StringCipher.decodeWithOffset("", '\u00d2', '\u008f', '\u0002') + it.device.address +
                            StringCipher.decode("", 'I', '\u0004') + device.address
                    )
                }
                ?: {
                    logger.info(StringCipher.decode("", '\u00dd', '\u0001') + device.address)
                    val deviceInfo = DeviceInfo(device.address, device.name)
                    // The device is rejected both when no channel is found and when the channel
                    // refuses it.
                    val ch = sessionListener.findChannel(deviceInfo)
                    if (ch != null && ch.accept(deviceInfo)) {
                        session = ConnectedReader(deviceInfo, device, ch)
                        setState(SessionState.CONNECTED)
                    } else {
                        deny(StringCipher.decode("", 'n', '\u0003') + deviceInfo.address())
                    }
                }()
        }
    }

    /**
     * Setting TIMEOUT first means the listener's onSessionDisconnected receives TIMEOUT as the
     * state at disconnect. The server is stopped afterwards only on request, even when no session
     * existed.
     */
    override fun disconnect(stopServer: Boolean) {
        gattServer?.also { server ->
            session?.let { sess ->
                logger.debug(StringCipher.decodeWithOffset("", '\u00d3', '\u00b9', '\u0001') + sess.device.address)
                server.cancelConnection(sess.device)
                setState(SessionState.TIMEOUT)
                handleDisconnect(sess.device)
                session = null
            }
        }
        if (stopServer) {
            stopBleServer()
        }
    }

    /**
     * Retrieves the session for the device, or runs the block and throws a NullPointerException
     */
    private fun requireSession(meth: String, device: BluetoothDevice, block: () -> Unit): ConnectedReader {
        // Returns the session only when the addresses match. In both failure cases it logs, runs
        // block as a last step and then throws NullPointerException, so block cannot stop the
        // throw.
        return (session
            ?: run { logger.info(meth + StringCipher.decode("", '?', '\u0004')); block(); throw NullPointerException() })
            .also { sess ->
                if (device.address != sess.device.address) {
                    logger.info(
                        StringCipher.decode("", '1', '\u0001') + device.address +
                            StringCipher.decodeWithOffset("", 'a', '\u00ec', '\u0000') + sess.device.address
                    )
                    block()
                    throw NullPointerException()
                }
            }
    }

    /**
     * Events with no session or from another address are logged and ignored. For the session's
     * device it reports the disconnect, resets the channel, sets DISCONNECTED and clears the
     * session.
     */
    fun handleDisconnect(device: BluetoothDevice) {
        val meth = StringCipher.decodeWithOffset("", 'Z', '\u00f9', '\u0002')

        val sess = session ?: run {
            logger.info(meth + StringCipher.decodeWithOffset("", '\u00cc', '\u0099', '\u0003'))
            return
        }
        if (device.address != sess.device.address) {
            logger.info(
                StringCipher.decode("", 'o', '\u0000') + device.address +
                    StringCipher.decodeWithOffset("", '\u00df', '\u00ee', '\u0002') + sess.device.address
            )
            return
        }
        sessionListener.onSessionDisconnected(sess.deviceInfo, state)
        sess.channel.reset()
        setState(SessionState.DISCONNECTED)
        session = null
    }

    /**
     * Several services may be registered. Recording this descriptor's characteristic and service
     * makes later notifications go to the characteristic the reader actually subscribed to.
     */
    fun handleSubscribe(device: BluetoothDevice, descriptor: BluetoothGattDescriptor) {
        val meth = StringCipher.decode("", '*', '\u0004')
        val sess = session ?: run {
            logger.info(meth + StringCipher.decode("", 'p', '\u0004'))
            return
        }
        if (device.address != sess.device.address) {
            logger.info(
                StringCipher.decode("", 'q', '\u0000') + device.address +
                    StringCipher.decode("", '\u00f3', '\u0002') + sess.device.address
            )
            return
        }
        val deviceInfo = sess.deviceInfo
        deviceInfo.isSubscribed = true
        characteristicUuid = descriptor.characteristic.uuid
        serviceUuid = descriptor.characteristic.service.uuid
        setState(SessionState.SUBSCRIBED)
        updateSession(sess, device)
    }

    /**
     * A read adds no data. It only sends any reply the channel already holds, or reports RECEIVE
     * when there is none.
     */
    fun handleRead(device: BluetoothDevice) {
        val meth = StringCipher.decode("", '\u0010', '\u0001')
        val sess = session ?: run {
            logger.error(meth + StringCipher.decode("", '\u00ba', '\u0005'))
            return
        }
        if (device.address != sess.device.address) {
            logger.error(
                StringCipher.decodeWithOffset("", '\'', '\u009f', '\u0001') + device.address +
                    StringCipher.decode("", '9', '\u0000') + sess.device.address
            )
            return
        }
        updateSession(sess, device)
        processChannel(sess.channel, device.address)
    }

    /**
     * Returns false with no server, no session, a different address or no subscription. Otherwise
     * it returns the result of notifyCharacteristicChanged for the stored characteristic.
     */
    override fun sendNotification(address: String, data: ByteArray): Boolean {
        return gattServer?.let { gattServer ->
            session
                ?.takeIf { sess ->
                    sess.deviceInfo.address() == address && sess
                        .deviceInfo
                        .isSubscribed
                }?.let { sess ->
                    val service = gattServer.getService(serviceUuid)
                    val characteristic = service.getCharacteristic(characteristicUuid)
                    characteristic.value = data
                    @SuppressLint("MissingPermission")
                    gattServer.notifyCharacteristicChanged(sess.device, characteristic, false)
                }
        } ?: false
    }


    /**
     * Order matters here. beginWrite runs first, then the session device is refreshed, the bytes
     * are handed to the channel, and processChannel decides whether a reply is sent.
     */
    fun handleWrite(device: BluetoothDevice, data: ByteArray) {
        val meth = StringCipher.decode("", '\u0017', '\u0001')
        val sess = session ?: run {
            logger.error(meth + StringCipher.decode("", '\u00a1', '\u0001'))
            return
        }
        if (device.address != sess.device.address) {
            logger.info(
                StringCipher.decode("", '\u00b2', '\u0001') + device.address +
                    StringCipher.decodeWithOffset("", '\u00a1', '\u00c3', '\u0002') + sess.device.address
            )
            return
        }

        sess.channel.beginWrite()

        updateSession(sess, device)
        logger.info(
            StringCipher.decodeWithOffset("", '\u0017', '\u00b4', '\u0003') + HexUtils.toHex(data) +
                StringCipher.decode("", '\u008c', '\u0003') + device.address
        )

        sess.channel.writeData(data)
        processChannel(sess.channel, device.address)
    }

    /**
     * Clearing isSubscribed makes every later sendNotification for this reader return false until
     * it subscribes again.
     */
    fun handleUnsubscribe(device: BluetoothDevice) {
        val meth = StringCipher.decodeWithOffset("", '4', '\u0012', '\u0001')
        val sess = session ?: run {
            logger.info(meth + StringCipher.decodeWithOffset("", '\u00b0', '~', '\u0003'))
            return
        }
        if (device.address != sess.device.address) {
            logger.info(
                StringCipher.decode("", 'l', '\u0005') + device.address +
                    StringCipher.decode("", '\t', '\u0001') + sess.device.address
            )
            return
        }
        sess.deviceInfo.isSubscribed = false
        updateSession(sess, device)
        setState(SessionState.UNSUBSCRIBED)
    }

    /**
     * If the channel reports pending data, state becomes TRANSMIT and that data is notified to the
     * address. The notification result is not checked. Otherwise state becomes RECEIVE.
     */
    private fun processChannel(channel: GattApduChannel, address: String) {
        if (channel.hasPendingData()) {
            setState(SessionState.TRANSMIT)
            val data = channel.takePendingData()
            sendNotification(address, data)
        } else {
            setState(SessionState.RECEIVE)
        }
    }

    /**
     * Applies the new MTU to the channel only for the session's device. Other devices are logged
     * and ignored.
     */
    fun handleMtuChanged(device: BluetoothDevice, mtu: Int) {
        val meth = StringCipher.decode("", '\u00ba', '\u0001')
        val sess = session ?: run {
            logger.info(meth + StringCipher.decodeWithOffset("", '\u00f5', '\u0003', '\u0003'))
            return
        }
        if (device.address != sess.device.address) {
            logger.info(
                StringCipher.decode("", '\u00aa', '\u0002') + device.address +
                    StringCipher.decodeWithOffset("", '/', '|', '\u0001') + sess.device.address
            )
            return
        }
        updateSession(sess, device)
        sess.channel.setMtu(mtu)
    }

    /**
     * Keeps the deviceInfo and channel references and replaces only the device with the one from
     * the latest event.
     */
    private fun updateSession(session: ConnectedReader, device: BluetoothDevice) {
        this.session = session.copy(device = device)
    }

    /**
     * Every state change is stored and then reported. handleDisconnect relies on the stored value.
     */
    private fun setState(newState: SessionState) {
        state = newState
        sessionListener.onStateChanged(newState)
    }
}
