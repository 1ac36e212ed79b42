package app.crypto;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;

import java.util.Collection;

public class ScannedReader extends Reader {

    private static final int retryLimit = 5;

    private int lastRssi2 = Integer.MIN_VALUE;

    public ScannedReader(
            String identifier,
            String name,
            BleDeviceProfile profile
    ) {
        super(identifier, name, profile);
    }

    public ScannedReader(
            String identifier,
            String name,
            BleDeviceProfile profile,
            SignalFilter signalFilter
    ) {
        super(identifier, name, profile, signalFilter);
    }

    @Override
    public int rssi() {
        return b0440р04400440рр().getRssi();
    }

    @Override
    public int rawRssi() {
        return b0440р04400440рр().getRawRssi();
    }

    @Override
    public long lastScanTimeStamp() {
        return b0440р04400440рр().getLastScanTimeStamp();
    }

    @Override
    public Collection<Long> scanHistory() {
        return b0440р04400440рр().getScanHistory();
    }

    @Override
    public Movement getMovement() {
        return bрр04400440рр();
    }

    public CommunicationProfileVersion getProfileVersion() {
        return b04310431б04310431б.getCommunicationProfile().getVersion();
    }

    public ReaderHandle createSnapshot() {
        return new ReaderHandle(
                b0440р04400440рр().getRssi(),
                b0440р04400440рр().getRawRssi(),
                b0440р04400440рр().getLastScanTimeStamp(),
                address(),
                getName(),
                b04310431б04310431б,
                bрр04400440рр(),
                b0440р04400440рр().getScanHistory()
        );
    }
}
