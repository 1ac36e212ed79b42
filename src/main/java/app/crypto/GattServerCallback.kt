/*
 * Receives GATT server callbacks and passes connection, MTU, subscription, write and
 * notification-sent events to requestHandler by posting runnables onto the TaskQueue, so handler
 * work runs there rather than inside the callback. Write responses are sent right away from the
 * callback through the server given to setGattServer, which has to be set before requests arrive.
 * Service-added events skip the queue and go straight to the optional lambda. Because the queue is
 * held weakly, queued events are silently discarded once it has been collected.
 */
package app.crypto

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.ref.WeakReference
import java.util.Arrays

/**
 * 蓝牙GATT服务器回调管理类
 * 处理来自中心设备的请求，主要负责：
 * 1. 处理特征值的写请求
 * 2. 管理描述符的订阅与取消订阅
 * 3. 传递连接状态变化、MTU变化及服务添加完成的事件
 */
class GattServerCallback(
    callbackHandler: TaskQueue,
    private val requestHandler: BleGattServer,
    private val onAddedService: ((Int, BluetoothGattService) -> Unit)? = null
) : BaseGattServerCallback() {

    private val logger: Logger = LoggerFactory.getLogger(GattServerCallback::class.java)!!
    
    /**
     * Weak, so this callback does not keep the queue alive; every post goes through get()?. and
     * does nothing once the queue is gone.
     */
    private val callbackHandlerRef = WeakReference(callbackHandler)
    
    // 由 setGattServer 设置的GATT服务器实例
    private var gattServer: BluetoothGattServer? = null
    
    /**
     * 设置GATT服务器实例
     */
    fun setGattServer(server: BluetoothGattServer) {
        // Until this is called, gattServer is null and sendResponse does nothing.
        this.gattServer = server
    }
    
    /**
     * 发送GATT响应
     */
    private fun sendResponse(device: BluetoothDevice, requestId: Int, value: ByteArray) {
        // Always reports GATT_SUCCESS at offset 0 and echoes the received bytes back as the
        // response value; with a null server the call is skipped.
        gattServer?.sendResponse(
            device,
            requestId,
            BluetoothGatt.GATT_SUCCESS,
            0,
            value
        )
    }

    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        super.onConnectionStateChange(device, status, newState)
        
        callbackHandlerRef.get()?.post(object : Runnable {
            override fun run() {
                // Only CONNECTED and DISCONNECTED are acted on; intermediate states such as
                // connecting or disconnecting fall through and are ignored.
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        requestHandler.connect(device)
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        requestHandler.handleDisconnect(device)
                    }
                }
            }
        })
    }

    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        callbackHandlerRef.get()?.post(object : Runnable {
            override fun run() {
                // 构建的消息不会被输出
                StringBuilder(StringDecoder.decode("", '\u0019', '\u0090', '\u0001')).append(mtu)
                requestHandler.handleMtuChanged(device, mtu)
            }
        })
    }

    override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value)
        
        when {
            // Compared by content, not reference; any other value, for example the indication
            // value, matches neither branch but is still answered below.
            Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value) -> {
                // 构建的消息不会被输出
                StringBuilder(StringDecoder.decodeSimple("", '\u00c7', '\u0005')).append(device)
                callbackHandlerRef.get()?.post(object : Runnable {
                    override fun run() {
                        // Subscribe runs before the first read inside one runnable, so the
                        // subscription is registered when handleRead starts.
                        requestHandler.handleSubscribe(device, descriptor)
                        requestHandler.handleRead(device)
                    }
                })
            }
            Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value) -> {
                // 构建的消息不会被输出
                StringBuilder(StringDecoder.decodeSimple("", '5', '\u0004')).append(device)
                callbackHandlerRef.get()?.post(object : Runnable {
                    override fun run() {
                        requestHandler.handleUnsubscribe(device)
                    }
                })
            }
        }

        // The descriptor keeps the written value only when the client asked for a response; the
        // response goes out synchronously, before the queued handler work has run.
        if (responseNeeded) {
            descriptor.setValue(value)
            sendResponse(device, requestId, value)
        }
    }

    override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)
        
        callbackHandlerRef.get()?.post(object : Runnable {
            override fun run() {
                // offset and preparedWrite are not examined; every write hands its whole value to
                // handleWrite.
                requestHandler.handleWrite(device, value)
            }
        })
        
        if (responseNeeded) {
            sendResponse(device, requestId, value)
        }
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        super.onNotificationSent(device, status)
        
        callbackHandlerRef.get()?.post(object : Runnable {
            override fun run() {
                // Each successful notification asks for another handleRead, so together with the
                // read after subscribing this forms a chain driven by notification completions; on
                // a failed status no further read is requested.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    requestHandler.handleRead(device)
                }
            }
        })
    }

    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        super.onServiceAdded(status, service)
        // Called directly on the callback's thread, not posted to the queue, and only when a
        // lambda was supplied.
        onAddedService?.invoke(status, service)
    }
}
