/*
 * Stand-in for the exception of the native-backed YTCrypto library, which no registry serves.
 */
package io.yottachain.ytcrypto.core.exception;

public class YTCryptoException extends Exception {

    public YTCryptoException(Throwable cause) {
        super(cause);
    }
}
