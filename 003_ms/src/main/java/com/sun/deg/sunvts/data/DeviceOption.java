package com.sun.deg.sunvts.data;

/**
 * An option of a device that a logical test uses.
 */
public interface DeviceOption {
}
