/*
 * Holds the byte ciphers the field types share: a table-driven Vigenère shift and an XOR, which
 * rewrite the given array in place, and AES in CTR mode, which returns a new array. The Vigenère
 * pair looks each byte up in VIGETAB, adds or subtracts the key byte's position modulo 256, and
 * writes back the entry at the resulting position. Both AES methods reuse one 16-byte IV that the
 * static initializer computes at class load, so a given key and input always give the same output.
 */
package com.fenvizo.encrypt.sdk.type;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

public class Ciphers {
    public static final int VIGE_CIPHER=0;
    public static final int XOR_CIPHER=1;

    public static final int ALGORITHM=VIGE_CIPHER;
    /**
     * Lookup table for the Vigenère methods: what gets shifted is a byte's position in this table,
     * not the byte's value.
     */
    public static final int[] VIGETAB={-120, 90, 54, -86, -40, 5, 76, -123, 6, 71, -33, -97, 118, 31, 12, -42, 86, 15,
            124, -4, 45, 83, -50, 43, -25, 42, 101, -37, 28, -35, 95, -32, 58, -121, 98, 32, -91, 110, -7, -104, 92,
            -113, 25, -23, -29, 123, 44, -24, -8, -56, -105, 38, -44, 82, 89, -82, -58, -31, -6, -128, 77, 56, 78, -98,
            114, -92, 125, -116, 19, 30, -53, -125, 73, 37, -51, -115, -83, 113, 69, 61, -21, 29, -62, 66, -80, 93, -49,
            -117, 97, -61, 116, 52, -75, -52, -78, -122, 2, 4, -106, 53, -68, 26, 122, -107, 88, -118, -34, 85, -2, 23,
            46, 107, -43, 3, 10, 111, 13, -15, 84, -11, 14, -93, 18, -57, -95, 104, -85, -41, -73, 35, 117, 22, 120, 8,
            17, 11, 99, -103, 87, 115, 96, -112, 39, 75, 60, 65, 72, 63, -55, -70, -38, -110, 36, -65, 1, 127, 94, 79,
            -77, -99, 108, 20, -109, -13, -111, -36, -126, 64, -3, 119, -64, -39, -69, -46, -59, -102, 51, 57, 16, -20,
            -94, -88, -63, -84, -108, -76, -72, -96, -18, 81, 49, -16, 0, -27, 100, 41, -48, -67, -10, 34, 70, 59, -74,
            -54, -101, 40, -119, -22, 109, 50, -60, -124, 47, -79, 62, 48, -87, -114, -19, 80, -17, -45, -30, -9, 91,
            -47, 74, 105, -71, 24, -66, 68, -28, 27, 126, 55, -1, -81, 121, -12, 33, 7, 9, 21, -90, -26, -100, -14, 67,
            -89, 102, -5, -127, 106, 103, 112};
    
    public static final boolean USE_AES_NI=true;
    final static Properties aes_properties=new Properties();
    static byte[] IVParameter=new byte[16];
    final static int aes_bufferSize = 4096;
    static {
        aes_properties.setProperty("chimera.crypto.cipher.classes",
            "com.intel.chimera.cipher.OpensslCipher");
        try {
            // the IV is the MD5 digest of a fixed phrase
            java.lang.String parameter="Examplesoft jdoe";
            byte[] bs= parameter.getBytes(Charset.forName("utf-8"));
            MessageDigest md5=MessageDigest.getInstance("MD5");
            // An MD5 digest is 16 bytes, exactly the IV length that AES in CTR mode requires.
            IVParameter = md5.digest(bs);
        } catch (NoSuchAlgorithmException e) {

        }
    }

    /** 加密法
     * m[i]=c[m[i] , k[i]]
     */
    public static void vigeEncrypt(byte[] src, byte[] key) {
        // When src is longer than key, the key repeats over src. Otherwise the loop walks the key
        // and wraps around src, so each src byte is shifted once for every key byte that lands on
        // it. Example: a 2-byte src with a 5-byte key shifts src[0] by key bytes 0, 2 and 4, and
        // src[1] by key bytes 1 and 3. An empty src with a nonempty key, or an empty key with a
        // nonempty src, divides by zero and throws ArithmeticException.
        if (src.length > key.length) {
            for (int i = 0; i < src.length; i++) {
                int sb = src[i];
                int kb = key[i % key.length];
                // Positions are added modulo 256, e.g. positions 200 and 100 give 300 % 256 = 44.
                int pos=(ArrayUtils.indexOf(VIGETAB,sb)+ArrayUtils.indexOf(VIGETAB,kb))%256;
                src[i]=(byte)VIGETAB[pos&0xff];
            }
        } else {
            for (int i = 0; i < key.length; i++) {
                int sb = src[i % src.length];
                int kb = key[i];
                int pos=(ArrayUtils.indexOf(VIGETAB,sb)+ArrayUtils.indexOf(VIGETAB,kb))%256;
                src[i % src.length] = (byte)VIGETAB[pos&0xff];
            }
        }
    }

    /** 解密法
     * m[i]=ic[m[i] , k[i]]
     */
    public static void vigeDecrypt(byte[] src, byte[] key) {
        // Mirrors vigeEncrypt with the same branches and order but subtracts each key position.
        // Shifts combine by addition modulo 256, so a byte hit by several key bytes is still
        // restored.
        if (src.length > key.length) {
            for (int i = 0; i < src.length; i++) {
                int sb = src[i];
                int kb = key[i % key.length];
                // The difference can be negative, and Java's % keeps the sign, e.g. 10 - 30 gives
                // -20. The & 0xff on the next line turns that into 236, which equals -20 modulo
                // 256, so the index wraps the same way encryption's addition does.
                int pos=(ArrayUtils.indexOf(VIGETAB,sb)-ArrayUtils.indexOf(VIGETAB,kb))%256;
                src[i]=(byte)VIGETAB[pos&0xff];
            }
        } else {
            for (int i = 0; i < key.length; i++) {
                int sb = src[i % src.length];
                int kb = key[i];
                int pos=(ArrayUtils.indexOf(VIGETAB,sb)-ArrayUtils.indexOf(VIGETAB,kb))%256;
                src[i % src.length] = (byte)VIGETAB[pos&0xff];
            }
        }
    }

    /**
     * XORs src in place using the same wrap-around rule as vigeEncrypt. A src shorter than the key
     * is XORed with every key byte that lands on each position.
     */
    public static void xorEncrypt(byte[] src, byte[] key) {
        if (src.length > key.length) {

            for (int i = 0; i < src.length; i++) {
                byte kb = key[i % key.length];
                src[i] = (byte) (src[i] ^ kb);
            }
        } else {
            for (int i = 0; i < key.length; i++) {
                byte sb = src[i % src.length];
                src[i % src.length] = (byte) (sb ^ key[i]);
            }
        }
    }

    /**
     * XOR is its own inverse, so this repeats xorEncrypt's steps, and each method undoes the other
     * for the same key.
     */
    public static void xorDecrypt(byte[] src, byte[] key) {
        if (src.length > key.length) {
            for (int i = 0; i < src.length; i++) {
                byte kb = key[i % key.length];
                src[i] = (byte) (kb ^ src[i]);
            }
        } else {
            for (int i = 0; i < key.length; i++) {
                byte sb = src[i % src.length];
                src[i % src.length] = (byte) (key[i] ^ sb);
            }
        }
    }

    /**
     * CTR with NoPadding makes the output exactly as long as src, e.g. 5 bytes in give 5 out. The
     * key must be 16, 24 or 32 bytes long, or init fails.
     */
    public static byte[] aesEncrypt(byte[] src, byte[] key) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            IvParameterSpec iv = new IvParameterSpec(IVParameter);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            return cipher.doFinal(src);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException
            | IllegalBlockSizeException | InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException ex) {
            // Checked cipher exceptions, such as InvalidKeyException for a key of the wrong
            // length, are rethrown as IllegalArgumentException carrying only the message.
            throw new IllegalArgumentException(ex.getMessage());
        }


    }

    /**
     * Uses the same key and IV as aesEncrypt. CTR decryption regenerates the same keystream, so
     * the output length again equals the src length.
     */
    public static byte[] aesDecrypt(byte[] src, byte[] key) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            IvParameterSpec iv = new IvParameterSpec(IVParameter);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            return cipher.doFinal(src);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException
            | IllegalBlockSizeException | InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }
}
