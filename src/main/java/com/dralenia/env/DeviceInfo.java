package com.dralenia.env;

/**
 * A Bluetooth device offered as a local factor: its name, the bytes that identify it, its address
 * and its Bluetooth device type.
 */
public class DeviceInfo {

    private final String name;
    private final byte[] uuid;
    private final String address;
    private final int type;

    public DeviceInfo(String name, byte[] uuid, String address, int type) {
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public byte[] getUuid() {
        return uuid;
    }

    public int getType() {
        return type;
    }
}
