/*
 * Encrypts a string by running AES-CTR over its UTF-8 bytes and Base64-encoding the result;
 * decrypt undoes these steps in reverse order. A null key passes the string through unchanged.
 */
package com.fenvizo.encrypt.sdk.type;

import com.fenvizo.encrypt.sdk.Field;

import java.nio.charset.Charset;
import java.util.Base64;

public class String extends Field<java.lang.String> {

    public String(java.lang.String s, byte[] key) {
        super(s,key);
    }

    public java.lang.String encrypt() {
        if (getKey() == null) {
            return getValue();
        }

        byte[] bs = Ciphers.aesEncrypt(getValue().getBytes(Charset.forName("UTF-8")), getKey());
        // CTR keeps the byte count, so "abc" becomes 3 cipher bytes and 4 Base64 characters.
        return Base64.getEncoder().encodeToString(bs);
    }

    public java.lang.String decrypt() {
        if (getKey()==null){
            return getValue();
        }
        // Input that is not valid Base64 makes the decoder throw IllegalArgumentException.
        byte[] bs = Base64.getDecoder().decode(this.getValue());
        byte[] bss=Ciphers.aesDecrypt(bs,getKey());
        return new java.lang.String(bss,Charset.forName("UTF-8"));

    }

}
