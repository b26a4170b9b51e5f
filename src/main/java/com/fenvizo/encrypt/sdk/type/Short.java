/*
 * Encrypts a short by splitting it into 2 big-endian bytes, scrambling them with the Vigenère
 * cipher, and joining them back with toShort, the inverse of tobytes.
 */
package com.fenvizo.encrypt.sdk.type;

import com.fenvizo.encrypt.sdk.Field;

public class Short extends Field<java.lang.Short> {

    public Short(java.lang.Short value, byte[] key) {
        super(value,key);
    }

    public java.lang.Short encrypt() {
        if (getKey()==null){
            return getValue();
        }
        byte[] bs = tobytes(getValue());
        Ciphers.vigeEncrypt(bs, getKey());
        return toShort(bs);
    }

    public java.lang.Short decrypt() {
        if (getKey()==null){
            return getValue();
        }
        byte[] bs = tobytes(getValue());
        Ciphers.vigeDecrypt(bs, getKey());
        return toShort(bs);
    }

    public static short toShort(byte[] bs) {
        if (bs == null || bs.length != 2) {
            throw new IllegalArgumentException();
        }
        short res = 0;
        for (int ii = 0; ii < 2; ii++) {
            // Compound assignment casts back to short after each step, so {-128, 1} yields -32767
            // and no explicit cast is needed.
            res <<= 8;
            res |= bs[ii] & 0xff;
        }
        return res;
    }



    public static byte[] tobytes(short value) {
        byte[] bs = new byte[2];
        // The short is sign-extended to int before the shift, but the byte cast keeps only bits
        // 8-15, e.g. -2 gives {-1, -2}.
        bs[0] = (byte)(value >>>  8);
        bs[1] = (byte)value;
        return bs;
    }

}
