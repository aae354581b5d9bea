// Stand-in for the ESP provisioning library's access point, as the device reports it.
package com.espressif.provisioning;

public class WiFiAccessPoint {
    private final String wifiName;
    private final int rssi;
    private final int security;

    public WiFiAccessPoint(String wifiName, int rssi, int security) {
        this.wifiName = wifiName;
        this.rssi = rssi;
        this.security = security;
    }

    public String getWifiName() {
        return wifiName;
    }

    public int getRssi() {
        return rssi;
    }

    public int getSecurity() {
        return security;
    }
}
