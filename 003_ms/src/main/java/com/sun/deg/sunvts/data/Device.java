package com.sun.deg.sunvts.data;

import java.io.Serializable;

/**
 * A device that a logical test runs on, as a row of the device table.
 */
public class Device implements Serializable {

    private String deviceName = null;
    private boolean deviceState = false;
    private boolean deviceHyplink = false;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Returns true if the device is enabled for the test.
     */
    public boolean isDeviceState() {
        return deviceState;
    }

    public void setDeviceState(boolean deviceState) {
        this.deviceState = deviceState;
    }

    /**
     * Returns true if the device has options of its own to link to.
     */
    public boolean isDeviceHyplink() {
        return deviceHyplink;
    }

    public void setDeviceHyplink(boolean deviceHyplink) {
        this.deviceHyplink = deviceHyplink;
    }
}
