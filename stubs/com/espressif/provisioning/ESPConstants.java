// Stand-in for the ESP provisioning library's constants: the types and codes that the app uses.
package com.espressif.provisioning;

public class ESPConstants {
    public static final int EVENT_DEVICE_CONNECTED = 1;
    public static final int EVENT_DEVICE_CONNECTION_FAILED = 2;
    public static final int EVENT_DEVICE_DISCONNECTED = 3;

    public enum TransportType { TRANSPORT_BLE }

    public enum SecurityType { SECURITY_1 }

    public enum ProvisionFailureReason { AUTH_FAILED, NETWORK_NOT_FOUND, UNKNOWN }
}
