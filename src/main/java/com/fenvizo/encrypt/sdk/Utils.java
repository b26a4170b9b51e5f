/*
 * Helpers that produce key material: random 256-bit AES keys, a deterministic key obtained by
 * hashing a name, and SHA-256 chaining for derived keys. A row key is SHA-256 of the table key
 * followed by the id's bytes. A column key is SHA-256 of the row key followed by the field key,
 * the order GetTableKeyHandler relies on.
 */
package com.fenvizo.encrypt.sdk;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Utils {

    /**
     * Packs a random long and the current time in milliseconds, big-endian, into 16 bytes that
     * serve as the extra seed for the AES key generator.
     */
    public static byte[] generateRandomKey() {
        long r = Math.round(new SecureRandom().nextDouble() * Long.MAX_VALUE);
        long l = System.currentTimeMillis();
        byte[] bs = new byte[]{
            (byte) (r >>> 56),
            (byte) (r >>> 48),
            (byte) (r >>> 40),
            (byte) (r >>> 32),
            (byte) (r >>> 24),
            (byte) (r >>> 16),
            (byte) (r >>> 8),
            (byte) r,
            (byte) (l >>> 56),
            (byte) (l >>> 48),
            (byte) (l >>> 40),
            (byte) (l >>> 32),
            (byte) (l >>> 24),
            (byte) (l >>> 16),
            (byte) (l >>> 8),
            (byte) l
        };
        return generateRandomKey(bs);
    }

    /**
     * Returns the 32 encoded bytes of a 256-bit AES key. A missing AES algorithm is rethrown as
     * IllegalArgumentException.
     */
    private static byte[] generateRandomKey(byte[] pwd) {
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            // the seed only supplements the generator's own entropy
            SecureRandom random = new SecureRandom();
            random.setSeed(pwd);
            kgen.init(256, random);
            SecretKey secretKey = kgen.generateKey();
            return secretKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Deterministic: the same field name always yields the same 32-byte SHA-256 digest of its
     * UTF-8 bytes.
     */
    public static byte[] generateFixKey(String fieldname) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            return sha256.digest(fieldname.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Hashes the table key followed by the bytes that type.Long.tobytes returns for id, giving 32
     * bytes.
     */
    public static byte[] makeRowKey(byte[] tabkey, long id) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(tabkey);
            return sha256.digest(com.fenvizo.encrypt.sdk.type.Long.tobytes(id));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Hashing order matters: the line key first, then the field key. Swapping the arguments gives
     * a different key.
     */
    public static byte[] makeColKey(byte[] linekey, byte[] fieldkey) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(linekey);
            return sha256.digest(fieldkey);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }
}
