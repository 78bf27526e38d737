/*
 * Holds two fixed byte arrays shared as public static fields; the private constructor keeps the
 * class from being instantiated.
 */
package ru.norsalia.r77.bk.utils;

/**
 * Константы.
 */
public final class Constants {

    public static final byte[] ATTR_GOSTR3411_2012_256 = new byte[]{0x06, 0x08, 0x2A, (byte) 0x85, 0x03, 0x07, 0x01,
            0x01, 0x02, 0x02};
    public static final byte[] ATTR_GOSTR3411_2012_512 = new byte[]{0x06, 0x08, 0x2A, (byte) 0x85, 0x03, 0x07, 0x01,
            0x01, 0x02, 0x03};

    private Constants() {

    }
}
