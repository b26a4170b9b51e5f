/*
 * Stand-in for the key management service, which can't be had here. It answers
 * GET /getpub?id=N and /getprv?id=N with {"code":1000,"data":{"pubKey"|"prvKey":"..."}}: an EC
 * P-256 pair made for an id on its first request (Base64 of X.509 and PKCS#8) and kept in a file,
 * so keys wrapped earlier still open after a restart.
 * Run: java stubs/keyservice/KeyService.java PORT KEYFILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Properties;

public class KeyService {

    private static final Properties KEYS = new Properties();
    private static String keyFile;

    public static void main(String[] args) throws IOException {
        keyFile = args[1];
        try (InputStream in = new FileInputStream(keyFile)) {
            KEYS.load(in);
        } catch (IOException ex) {
            System.out.println("[KeyService]new key file " + keyFile);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 50);
        server.createContext("/getpub", he -> answer(he, "pubKey", 0));
        server.createContext("/getprv", he -> answer(he, "prvKey", 1));
        server.start();
        System.out.println("[KeyService]listening on " + args[0]);
    }

    private static synchronized String[] pair(String id) throws GeneralSecurityException, IOException {
        String kept = KEYS.getProperty(id);
        if (kept == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair kp = gen.generateKeyPair();
            Base64.Encoder b64 = Base64.getEncoder();
            kept = b64.encodeToString(kp.getPublic().getEncoded()) + "," + b64.encodeToString(kp.getPrivate().getEncoded());
            KEYS.setProperty(id, kept);
            try (OutputStream out = new FileOutputStream(keyFile)) {
                KEYS.store(out, "key service stand-in: id=public,private");
            }
        }
        return kept.split(",");
    }

    private static void answer(HttpExchange he, String name, int part) throws IOException {
        String query = he.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
        String body;
        if (!id.matches("-?\\d+")) {
            body = "{\"code\":1001,\"message\":\"id must be a number\"}";
        } else {
            try {
                body = "{\"code\":1000,\"data\":{\"" + name + "\":\"" + pair(Long.toString(Long.parseLong(id)))[part] + "\"}}";
            } catch (GeneralSecurityException ex) {
                body = "{\"code\":1002,\"message\":\"" + ex + "\"}";
            }
        }
        byte[] bs = body.getBytes(StandardCharsets.UTF_8);
        he.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        he.sendResponseHeaders(200, bs.length);
        try (OutputStream out = he.getResponseBody()) {
            out.write(bs);
        }
    }
}
