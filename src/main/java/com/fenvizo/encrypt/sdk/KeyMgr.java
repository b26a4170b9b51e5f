/*
 * Fetches ECC public and private keys by numeric id from a remote key service over HTTP and uses
 * them to encrypt and decrypt bytes, carrying ciphertext as Base64 text. The service base URL is
 * read once at class load, from the KeyStoreService environment variable or else the system
 * property of that name. Keys are cached per id in two caches capped at 500000 entries that expire
 * after a spell without access, so repeated calls for one id reach the network only on a miss.
 * Lookup failures are logged and become null, which encrypt and decrypt report as
 * LoadKeyFailException.
 */
package com.fenvizo.encrypt.sdk;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.yottachain.ytcrypto.YTCrypto;
import io.yottachain.ytcrypto.core.exception.YTCryptoException;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密钥管理
 * 提供从密钥管理中心加载基于ECC的公钥和私钥
 */
public class KeyMgr {
    private static final Logger LOG = LoggerFactory.getLogger(KeyMgr.class);
    /**
     * Base URL of the key service; after the static block it ends in a slash and the key endpoints
     * are appended to it.
     */
    public static String KeyMgr = null;
    static String GetPubkeyUrl = "getpub?id=";
    static String GetPrvkeyUrl = "getprv?id=";

    private static final long MAX_SIZE = 500000L;
    /**
     * 缓存私钥
     */
    private static final Cache<Integer, String> privatekey_store;
    /**
     * 缓存公钥
     */
    private static final Cache<Integer, String> publickey_store;

    static {
        KeyMgr = System.getenv("KeyStoreService");
        if (KeyMgr == null) {
            KeyMgr = System.getProperty("KeyStoreService");
        }

        if (KeyMgr != null) {
            // The slash lets the relative endpoints join, e.g. base svc/keys becomes svc/keys/ and
            // private key 7 is fetched from svc/keys/getprv?id=7; the address is logged only when
            // a slash is added.
            if (!KeyMgr.endsWith("/")) {
                KeyMgr = KeyMgr + "/";
                LOG.info("[KeyMgr]密钥管理中心地址:" + KeyMgr);
            }
        } else {
            LOG.error("[KeyMgr]没有设置密钥管理中心地址");
            // Without an address the whole JVM exits while this class loads.
            System.exit(1);
        }

        // Entries expire KeyStores.Key_EXPIRED_TIME seconds after their last read or write, so a
        // key in steady use stays cached.
        privatekey_store = CacheBuilder.newBuilder()
                .expireAfterAccess(KeyStores.Key_EXPIRED_TIME, TimeUnit.SECONDS)
                .maximumSize(MAX_SIZE)
                .build();

        publickey_store = CacheBuilder.newBuilder()
                .expireAfterAccess(KeyStores.Key_EXPIRED_TIME, TimeUnit.SECONDS)
                .maximumSize(MAX_SIZE)
                .build();

    }

    /**
     * 使用基于ECC的私钥解密数据
     *
     * @throws Error.LoadKeyFailException 密钥加载或解密失败
     */
    public static byte[] decrypt(String sec, int keyid) throws Error.LoadKeyFailException {
        if (KeyMgr == null) {
            LOG.error("[KeyMgr]密钥管理中心地址设置,ENV.key=KeyStoreService");
            throw new Error.LoadKeyFailException("");
        }
        // The text is Base64-decoded first, matching the Base64 string that encrypt returns.
        byte[] bs = Base64.decodeBase64(sec);
        String pkey = GetPrivateKey(keyid);
        if (pkey == null) {
            throw new Error.LoadKeyFailException("");
        }
        try {
            return YTCrypto.eccDecrypt(bs, pkey);
        } catch (YTCryptoException ex) {
            LOG.error("[EccDecrypt]ERR:" + ex);
            // Crypto errors are wrapped as LoadKeyFailException, the only checked type these
            // methods throw.
            throw new Error.LoadKeyFailException(ex);
        }
    }

    /**
     * 使用基于ECC的公钥加密数据
     *
     * @throws Error.LoadKeyFailException 密钥加载或加密失败
     */
    public static String encrypt(byte[] sec, int keyid) throws Error.LoadKeyFailException {
        if (KeyMgr == null) {
            LOG.error("[KeyMgr]密钥管理中心地址设置,ENV.key=KeyStoreService");
            throw new Error.LoadKeyFailException("");
        }
        String pkey = GetPublicKey(keyid);
        if (pkey == null) {
            throw new Error.LoadKeyFailException("");
        }
        try {
            byte[] bs = YTCrypto.eccEncrypt(sec, pkey);
            return Base64.encodeBase64String(bs);
        } catch (YTCryptoException ex) {
            LOG.error("[EccEncrypt]ERR: " + ex);
            throw new Error.LoadKeyFailException(ex);
        }
    }

    /**
     * 获取基于ECC的私钥
     */
    public static String GetPrivateKey(int id) {
        // Only non-null keys are cached, so a response without prvKey is requested again on the
        // next call.
        String k = privatekey_store.getIfPresent(id);
        if (k != null) {
            return k;
        }
        String url = KeyMgr + GetPrvkeyUrl + id;
        try {
            JSONObject obj = get(url);
            String pkey = obj.getAsString("prvKey");
            if (pkey != null) {
                privatekey_store.put(id, pkey);
            }
            return pkey;
        } catch (Exception e) {
            LOG.error("[KeyMgr]请求'" + url + "'失败：" + e);
            return null;
        }
    }

    /**
     * 获取基于ECC的公钥
     */
    public static String GetPublicKey(int id) throws Error.LoadKeyFailException {
        // Same cache-then-fetch flow as GetPrivateKey, reading pubKey; despite the throws clause,
        // failures return null.
        String k = publickey_store.getIfPresent(id);
        if (k != null) {
            return k;
        }
        String url = KeyMgr + GetPubkeyUrl + id;
        try {
            JSONObject obj = get(url);
            String pkey = obj.getAsString("pubKey");
            if (pkey != null) {
                publickey_store.put(id, pkey);
            }
            return pkey;
        } catch (Exception e) {
            LOG.error("[KeyMgr]请求'" + url + "'失败：" + e);
            return null;
        }
    }

    /**
     * Requires HTTP 200 and a JSON object whose numeric code is 1000, then returns its data
     * object; any other outcome throws, carrying the service message when the code differs.
     */
    public static JSONObject get(String reqUrl) throws Exception {
        InputStreamReader responseReader = null;
        try {
            URL url = new URL(reqUrl);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setUseCaches(false);
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            httpConn.setRequestProperty("Charset", "UTF-8");
            // Both connect and read time out after 30 seconds, bounding how long a cache miss
            // blocks its caller.
            httpConn.setConnectTimeout(30000);
            httpConn.setReadTimeout(30000);
            httpConn.connect();

            int resultCode = httpConn.getResponseCode();
            if (HttpURLConnection.HTTP_OK != resultCode) {
                throw new Exception("Response " + resultCode);
            }
            responseReader = new InputStreamReader(httpConn.getInputStream(), "UTF-8");
            JSONParser parser = new JSONParser(656);
            Object parsed = parser.parse(responseReader);
            if (!(parsed instanceof JSONObject)) {
                throw new Exception("Unable to parse a JSON object");
            }
            JSONObject obj = (JSONObject) parsed;
            Number code = obj.getAsNumber("code");
            if (code.intValue() != 1000) {
                throw new Exception("Response errCode:" + code.intValue() + "," + obj.getAsString("message"));
            }
            parsed = obj.get("data");
            if (!(parsed instanceof JSONObject)) {
                throw new Exception("Unable to parse a JSON object");
            }
            return (JSONObject) parsed;
        } finally {
            if (null != responseReader) {
                responseReader.close();
            }
        }
    }

}
