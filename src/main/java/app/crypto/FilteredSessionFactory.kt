package app.crypto

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

/**
 * A [DeviceCache] for readers that gives each created reader its own signal filter.
 *
 * @property filterCreator Creates the signal filter for each reader id.
 */
class FilteredSessionFactory(
    connectionConfig: ScanSettingsSource,
    taskQueue: TaskQueue,
    connectionPolicy: ConnectionPolicy,
    scanEventNotifier: ScanEventNotifier,
    private val filterCreator: SignalFilterCreator,
) : DeviceCache<Reader>(connectionConfig, taskQueue, connectionPolicy, scanEventNotifier) {
    override fun createDevice(readerId: String, profile: BleDeviceProfile): ScannedReader {
        return ScannedReader(
            readerId,
            profile.address,
            profile,
            filterCreator.createFilter(readerId)
        )
    }

    override fun copyDevice(reader: Reader): Reader {
        return (reader as ScannedReader).createSnapshot() as Reader
    }
}
