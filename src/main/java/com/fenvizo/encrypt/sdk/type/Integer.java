/*
 * Encrypts an int by splitting it into 4 big-endian bytes, scrambling them with the Vigenère
 * cipher, and joining them back. toInt and tobytes are exact inverses, and Date and Float reuse
 * them.
 */
package com.fenvizo.encrypt.sdk.type;

import com.fenvizo.encrypt.sdk.Field;

public class Integer extends Field<java.lang.Integer> {


    public Integer(java.lang.Integer value, byte[] key) {
        super(value,key);
    }

    public java.lang.Integer encrypt() {
        if (getKey()==null){
            return getValue();
        }
        byte[] bs = tobytes(getValue());
        Ciphers.vigeEncrypt(bs, getKey());
        return toInt(bs);
    }

    public java.lang.Integer decrypt() {
        if (getKey()==null){
            return getValue();
        }
        byte[] bs = tobytes(getValue());
        Ciphers.vigeDecrypt(bs, getKey());
        return toInt(bs);
    }
    public static int toInt(byte[] bs) {
        if (bs == null || bs.length != 4) {
            throw new IllegalArgumentException();
        }
        int res = 0;
        for (int ii = 0; ii < 4; ii++) {
            res <<= 8;
            // The & 0xff stops the signed byte from sign-extending, e.g. {0, 0, 1, -1} gives 511;
            // without the mask, -1 would set all 32 bits.
            res |= bs[ii] & 0xff;
        }
        return res;
    }
    public static byte[] tobytes(int value) {
        byte[] bs = new byte[4];
        // Unsigned shifts followed by the byte cast keep bits 24-31, then 16-23, and so on, e.g.
        // 511 gives {0, 0, 1, -1}.
        bs[0] = (byte)(value >>> 24);
        bs[1] = (byte)(value >>> 16);
        bs[2] = (byte)(value >>>  8);
        bs[3] = (byte)value;
        return bs;
    }

}
