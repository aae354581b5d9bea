// Stand-in for the ESP provisioning library's manager. It scans for BLE devices through Android's
// own Bluetooth API and makes the ESPDevice that the app then talks to.
package com.espressif.provisioning;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.espressif.provisioning.listeners.BleScanListener;

public class ESPProvisionManager {
    /** How long a BLE scan runs before scanCompleted, in milliseconds. */
    public static final long SCAN_TIME_MS = 5000;

    private static ESPProvisionManager instance;

    private final Context context;
    private ESPDevice espDevice;

    private ESPProvisionManager(Context context) {
        this.context = context;
    }

    /** One manager per application, so one per process. */
    public static synchronized ESPProvisionManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new ESPProvisionManager(application);
        }
        return instance;
    }

    /**
     * Both arguments are ignored in this stub, which makes the same kind of ESPDevice whatever is
     * passed, unlike the ESP provisioning library, which uses them to choose the device's
     * transport and session security.
     */
    public ESPDevice createESPDevice(ESPConstants.TransportType transportType, ESPConstants.SecurityType securityType) {
        espDevice = new ESPDevice(context);
        return espDevice;
    }

    public ESPDevice getEspDevice() {
        return espDevice;
    }

    public void searchBleEspDevices(String prefix, BleScanListener listener) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.scanStartFailed();
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                String name = record == null ? null : record.getDeviceName();
                if (name != null && name.startsWith(prefix)) listener.onPeripheralFound(result.getDevice(), result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.removeCallbacksAndMessages(null);
                scanner.stopScan(this);
                listener.onFailure(new RuntimeException("BLE scan failed with code " + errorCode));
            }
        };
        scanner.startScan(callback);
        handler.postDelayed(() -> {
            scanner.stopScan(callback);
            listener.scanCompleted();
        }, SCAN_TIME_MS);
    }
}
