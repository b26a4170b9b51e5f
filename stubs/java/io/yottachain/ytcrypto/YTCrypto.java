/*
 * Stand-in for the native-backed YTCrypto library, which no registry serves: ECIES through
 * BouncyCastle. Keys are Base64 of the X.509 (public) and PKCS#8 (private) encodings of an
 * EC P-256 pair, as the key service stand-in hands them out.
 */
package io.yottachain.ytcrypto;

import io.yottachain.ytcrypto.core.exception.YTCryptoException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class YTCrypto {

    private static final Provider BC = new BouncyCastleProvider();

    public static byte[] eccEncrypt(byte[] data, String publicKey) throws YTCryptoException {
        try {
            KeyFactory kf = KeyFactory.getInstance("EC", BC);
            return ecies(Cipher.ENCRYPT_MODE, kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))), data);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new YTCryptoException(ex);
        }
    }

    public static byte[] eccDecrypt(byte[] data, String privateKey) throws YTCryptoException {
        try {
            KeyFactory kf = KeyFactory.getInstance("EC", BC);
            return ecies(Cipher.DECRYPT_MODE, kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))), data);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new YTCryptoException(ex);
        }
    }

    private static byte[] ecies(int mode, Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("ECIES", BC);
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }
}
