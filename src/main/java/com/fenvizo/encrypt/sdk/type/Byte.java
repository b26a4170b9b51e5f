/*
 * Encrypts or decrypts one byte with the table-driven Vigenère cipher in Ciphers, using a
 * one-element array; a null key returns the value unchanged.
 */
package com.fenvizo.encrypt.sdk.type;

import com.fenvizo.encrypt.sdk.Field;

public class Byte extends Field<java.lang.Byte> {

    public Byte(java.lang.Byte value,byte[] key) {
        super(value,key);
    }

    public java.lang.Byte encrypt() {
        if (getKey()==null){
            return getValue();
        }
        byte[] bs = new byte[1];
        bs[0]=getValue();
        // A one-byte array is never longer than a nonempty key, so this byte is shifted once per
        // key byte; decrypt subtracts the same shifts.
        Ciphers.vigeEncrypt(bs, getKey());
        return bs[0];
    }

    public java.lang.Byte decrypt() {
        if (getKey()==null){
            return getValue();
        }
        byte[] bs = new byte[1];
        bs[0]=getValue();
        Ciphers.vigeDecrypt(bs, getKey());
        return bs[0];
    }

}
