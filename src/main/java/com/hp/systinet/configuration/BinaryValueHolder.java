package com.hp.systinet.configuration;

/**
 * Binary value of a configuration property.
 */
public class BinaryValueHolder {

    private final byte[] bytes;

    public BinaryValueHolder(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
