/*
 * Encrypts a float by taking its raw 32-bit pattern as 4 big-endian bytes through Integer,
 * scrambling them with the Vigenère cipher, and reading them back as a float.
 */
package com.fenvizo.encrypt.sdk.type;

import com.fenvizo.encrypt.sdk.Field;

public class Float extends Field<java.lang.Float> {

    public Float(java.lang.Float value, byte[] key) {
        super(value,key);
    }

    public java.lang.Float encrypt() {
        if (getKey()==null){
            return getValue();
        }
        byte[] bs = tobytes(getValue());
        Ciphers.vigeEncrypt(bs, getKey());
        return toFloat(bs);
    }

    public java.lang.Float decrypt() {
        if (getKey()==null){
            return getValue();
        }
        byte[] bs = tobytes(getValue());
        Ciphers.vigeDecrypt(bs, getKey());
        return toFloat(bs);
    }

    public static float toFloat(byte[] bs) {
        // Only 4 bytes are accepted, the length tobytes produces.
        if (bs == null || bs.length != 4) {
            throw new IllegalArgumentException();
        }
        int intBits = Integer.toInt(bs);
        return java.lang.Float.intBitsToFloat(intBits);
    }

    public static byte[] tobytes(float value) {
        // Raw bits keep NaN patterns intact, so a scrambled value that reads as NaN still decrypts
        // to the same bits.
        int intBits = java.lang.Float.floatToRawIntBits(value);
        return Integer.tobytes(intBits);
    }
}
