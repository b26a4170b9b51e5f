/*
 * Encrypts a long by splitting it into 8 big-endian bytes, scrambling all 8 with the Vigenère
 * cipher, and joining them back. toLong and tobytes are exact inverses, and DateTime and Double
 * reuse them.
 */
package com.fenvizo.encrypt.sdk.type;

import com.fenvizo.encrypt.sdk.Field;

public class Long extends Field<java.lang.Long>{

    public Long(java.lang.Long value, byte[] key) {
        super(value,key);
    }

    public java.lang.Long encrypt() {
        if (getKey()==null){
            return getValue();
        }
        byte[] bs = tobytes(getValue());
        Ciphers.vigeEncrypt(bs, getKey());
        return toLong(bs);
    }

    public java.lang.Long decrypt() {
        if (getKey()==null){
            return getValue();
        }
        byte[] bs = tobytes(getValue());
        Ciphers.vigeDecrypt(bs, getKey());
        return toLong(bs);
    }
    public static long toLong(byte[] bs) {
        if (bs == null || bs.length != 8) {
            throw new IllegalArgumentException();
        }
        long res = 0;
        for (int ii = 0; ii < 8; ii++) {
            res <<= 8;
            // The masked byte is an int from 0 to 255 that widens to long without sign, e.g.
            // {0,0,0,0,0,0,1,-1} gives 511.
            res |= (bs[ii] & 0xff);
        }
        return res;
    }
    public static byte[] tobytes(long value) {
        byte[] bs = new byte[8];
        // Each unsigned shift moves the wanted 8 bits to the bottom, and the byte cast keeps only
        // those, so -1L gives eight -1 bytes.
        bs[0] = (byte)(value >>> 56);
        bs[1] = (byte)(value >>> 48);
        bs[2] = (byte)(value >>> 40);
        bs[3] = (byte)(value >>> 32);
        bs[4] = (byte)(value >>> 24);
        bs[5] = (byte)(value >>> 16);
        bs[6] = (byte)(value >>>  8);
        bs[7] = (byte)value;
        return bs;
    }

}
