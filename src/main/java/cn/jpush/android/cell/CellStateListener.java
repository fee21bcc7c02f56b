/*
 * Telephony listener that copies the GSM signal strength from each signal-strength update into the
 * collector's rssi field, overwriting the previous value; no conversion happens here.
 */
package cn.jpush.android.cell;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * 根据信号强度更新CellCollector的rssi（GSM信号强度，0-31，由CellCollector换算成dBm）
 */
final class CellStateListener extends PhoneStateListener {
    private final CellCollector collector;

    CellStateListener(CellCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        collector.rssi = signalStrength.getGsmSignalStrength();
    }
}
