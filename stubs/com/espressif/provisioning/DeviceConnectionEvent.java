// Stand-in for the ESP provisioning library's connection event, posted on EventBus.
package com.espressif.provisioning;

public class DeviceConnectionEvent {
    private final int eventType;

    public DeviceConnectionEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
