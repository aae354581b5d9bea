// Stand-in for the ESP provisioning library's device. The BLE link is real Android GATT, whose
// connection changes are posted on EventBus as DeviceConnectionEvents. The device at the other end
// is a plain stand-in too: it sees the Wi-Fi networks that the phone's WifiManager lists, and
// answers a custom endpoint with what it received, followed by the NUL that C firmware ends a
// string with.
package com.espressif.provisioning;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.listeners.WiFiScanListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ESPDevice {
    private final Context context;
    private BluetoothDevice bluetoothDevice;
    private String proofOfPossession;
    private BluetoothGatt gatt;
    private boolean connected;

    ESPDevice(Context context) {
        this.context = context;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getProofOfPossession() {
        return proofOfPossession;
    }

    public void setProofOfPossession(String proofOfPossession) {
        this.proofOfPossession = proofOfPossession;
    }

    public void connectBLEDevice(BluetoothDevice device, String primaryServiceUuid) {
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                final int eventType;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    eventType = ESPConstants.EVENT_DEVICE_CONNECTION_FAILED;
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    eventType = ESPConstants.EVENT_DEVICE_CONNECTED;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    eventType = ESPConstants.EVENT_DEVICE_DISCONNECTED;
                } else {
                    return;
                }
                connected = eventType == ESPConstants.EVENT_DEVICE_CONNECTED;
                // On a phone this callback comes from a Binder thread, so the event reaches the main
                // thread only after the work in hand there.
                new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new DeviceConnectionEvent(eventType)));
            }
        });
    }

    public void disconnectDevice() {
        if (gatt != null) gatt.disconnect();
    }

    public void scanNetworks(WiFiScanListener listener) {
        if (!connected) {
            listener.onWiFiScanFailed(new IllegalStateException("Device not connected"));
            return;
        }
        ArrayList<WiFiAccessPoint> list = new ArrayList<>();
        for (ScanResult network : networks()) {
            list.add(new WiFiAccessPoint(network.SSID, network.level, security(network.capabilities)));
        }
        listener.onWifiListReceived(list);
    }

    public void provision(String ssid, String passphrase, ProvisionListener listener) {
        if (!connected) {
            listener.createSessionFailed(new IllegalStateException("No session with the device"));
            return;
        }
        listener.wifiConfigSent();
        listener.wifiConfigApplied();
        ScanResult network = null;
        for (ScanResult seen : networks()) {
            if (seen.SSID.equals(ssid)) network = seen;
        }
        if (network == null) {
            listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND);
        } else if (security(network.capabilities) != 0 && passphrase.length() < 8) {
            // WPA's passphrase has at least 8 characters.
            listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.AUTH_FAILED);
        } else {
            listener.deviceProvisioningSuccess();
        }
    }

    public void sendDataToCustomEndPoint(String path, byte[] data, ResponseListener listener) {
        if (!connected) {
            listener.onFailure(new IllegalStateException("Device not connected"));
            return;
        }
        listener.onSuccess(Arrays.copyOf(data, data.length + 1));
    }

    private List<ScanResult> networks() {
        List<ScanResult> networks = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getScanResults();
        return networks == null ? Collections.emptyList() : networks;
    }

    /** The device's code for a network's security: 0 open, 1 WEP, 2 WPA, 3 WPA2, 6 WPA3. */
    private static int security(String capabilities) {
        return capabilities.contains("SAE") ? 6 : capabilities.contains("WPA2") ? 3
                : capabilities.contains("WPA") ? 2 : capabilities.contains("WEP") ? 1 : 0;
    }
}
