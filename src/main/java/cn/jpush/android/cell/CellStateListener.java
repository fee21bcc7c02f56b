package cn.jpush.android.cell;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * 根据信号强度更新CellCollector的rssi（dBm）
 */
final class CellStateListener extends PhoneStateListener {
    private final CellCollector collector;

    CellStateListener(CellCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        collector.rssi = -113 + 2 * signalStrength.getGsmSignalStrength();
    }
}
