/*
 * Encrypts a double by taking its raw 64-bit pattern as 8 big-endian bytes, scrambling all 8 with
 * the Vigenère cipher, and reading them back as a double. The result bears no numeric relation to
 * the input.
 */
package com.fenvizo.encrypt.sdk.type;

import com.fenvizo.encrypt.sdk.Field;

public class Double extends Field<java.lang.Double> {

    public Double(java.lang.Double value, byte[] key) {
        super(value,key);
    }

    public java.lang.Double encrypt() {
        if (getKey()==null){
            return getValue();
        }
        byte[] bs = tobytes(getValue());
        Ciphers.vigeEncrypt(bs, getKey());
        return toDouble(bs);

    }

    public java.lang.Double decrypt() {
        if (getKey()==null){
            return getValue();
        }
        byte[] bs = tobytes(getValue());
        Ciphers.vigeDecrypt(bs, getKey());
        return toDouble(bs);
    }

    public static double toDouble(byte[] bs) {
        // Only 8 bytes are accepted, the length tobytes produces.
        if (bs == null || bs.length != 8) {
            throw new IllegalArgumentException();
        }
        long intBits = Long.toLong(bs);
        return java.lang.Double.longBitsToDouble(intBits);
    }

    public static byte[] tobytes(double value) {
        // Raw bits keep each NaN bit pattern as it is, whereas doubleToLongBits would collapse
        // them into one pattern.
        long intBits = java.lang.Double.doubleToRawLongBits(value);
        return Long.tobytes(intBits);
    }
}
