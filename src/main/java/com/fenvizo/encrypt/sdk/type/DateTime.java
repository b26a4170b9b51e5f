/*
 * Encrypts a timestamp at whole-second precision: milliseconds are dropped, the low 32 bits of the
 * seconds count are scrambled with the Vigenère cipher, and the upper 32 bits pass through.
 */
package com.fenvizo.encrypt.sdk.type;

import com.fenvizo.encrypt.sdk.Field;

import java.sql.Timestamp;

public class DateTime extends Field<Timestamp> {

    public DateTime(Timestamp timestamp,byte[] key) {
        super(timestamp,key);
    }

    static long SECOND_MILLIS=1000;
    public Timestamp encrypt() {
        if (getKey()==null){
            return getValue();
        }
        // Integer division truncates, so 1500 ms becomes 1 second. Results carry zero
        // milliseconds, and decrypt cannot restore the dropped part.
        long t=getValue().getTime()/SECOND_MILLIS;
        byte[] bs = Long.tobytes(t);
        byte[] low=new byte[4];
        System.arraycopy(bs,4,low,0,4);
        Ciphers.vigeEncrypt(low,getKey());
        System.arraycopy(low,0,bs,4,4);
        return new Timestamp(Long.toLong(bs)*SECOND_MILLIS);
    }

    public Timestamp decrypt(){
        if (getKey()==null){
            return getValue();
        }
        long t=getValue().getTime()/SECOND_MILLIS;
        byte[] bs = Long.tobytes(t);
        byte[] low=new byte[4];
        System.arraycopy(bs,4,low,0,4);
        Ciphers.vigeDecrypt(low,getKey());
        System.arraycopy(low,0,bs,4,4);
        return new Timestamp(Long.toLong(bs)*SECOND_MILLIS);
    }
}
