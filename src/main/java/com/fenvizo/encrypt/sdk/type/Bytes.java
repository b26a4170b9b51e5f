/*
 * Encrypts or decrypts a byte array with AES in CTR mode from Ciphers, giving a new array of the
 * same length; a null key returns the input array itself.
 */
package com.fenvizo.encrypt.sdk.type;

import com.fenvizo.encrypt.sdk.Field;

public class Bytes extends Field<byte[]> {

    public Bytes(byte[] bs, byte[] key) {
        super(bs,key);
    }

    public byte[] encrypt() {
        if (getKey()==null){
            return getValue();
        }
        return Ciphers.aesEncrypt(getValue(), getKey());
    }

    public byte[] decrypt() {
        if (getKey()==null){
            return getValue();
        }
        return Ciphers.aesDecrypt(getValue(), getKey());
    }

}
