/*
 * Runs one embedded JDK HTTP server that manages table encryption keys and hands them out. Each of
 * the four endpoint handlers parses a JSON request body with ReadJson and delegates to KeyStores
 * or Keys. Replies go out through Response or ResponseObject as a JSON object with a numeric code
 * and a message. The static httpserver field is the only shared state: startHttpServer builds the
 * server only while it is null, and stopHttpServer clears it so a later start can bind again.
 */
package com.fenvizo.encrypt.sdk;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.spi.HttpServerProvider;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//开启一个Http服务来分发表的加密Key
public class Server {

    private static final Logger LOG = LoggerFactory.getLogger(Server.class);

    /**
     * The single running server instance; null means not started or already stopped.
     */
    static HttpServer httpserver;

    /**
     * Synchronized so that two concurrent callers cannot both see a null server and try to bind
     * the port twice; later calls do nothing while a server exists.
     */
    public static synchronized void startHttpServer() throws IOException {
        if (httpserver == null) {
            int port = 8030;
            // The environment variable takes precedence over the system property of the same name.
            // A value that does not parse as an int keeps the default, so "abc" logs a warning and
            // binds 8030.
            String KeyApiPort = System.getenv("KeyApiPort");
            if (KeyApiPort == null) {
                KeyApiPort = System.getProperty("KeyApiPort");
            }
            if (KeyApiPort != null) {
                try {
                    port = Integer.parseInt(KeyApiPort);
                } catch (Exception ex) {
                    LOG.warn("[Http]KeyApiPort无效:" + KeyApiPort + "，使用默认端口" + port);
                }
            }
            // Basic认证"用户名:密码"，设置后每个请求都要带上
            String KeyApiAuth = System.getenv("KeyApiAuth");
            if (KeyApiAuth == null) {
                KeyApiAuth = System.getProperty("KeyApiAuth");
            }
            // When KeyApiAuth is set in neither place, auth stays null, the authenticator is null,
            // and every context below is registered without authentication.
            final byte[] auth = KeyApiAuth == null ? null : KeyApiAuth.getBytes(StandardCharsets.UTF_8);
            Authenticator authenticator = auth == null ? null : new BasicAuthenticator("KeyApi") {
                @Override
                public boolean checkCredentials(String user, String pwd) {
                    // The user and password are rejoined with a colon and compared as UTF-8 bytes
                    // against the whole configured string. Only the combined text has to match:
                    // "a:b:c" accepts user "a" with password "b:c". MessageDigest.isEqual compares
                    // in time that does not depend on where the bytes first differ.
                    return MessageDigest.isEqual(auth, (user + ":" + pwd).getBytes(StandardCharsets.UTF_8));
                }
            };
            HttpServerProvider provider = HttpServerProvider.provider();
            // Listens on all interfaces at the chosen port, with a backlog of 100 pending
            // connections.
            httpserver = provider.createHttpServer(new InetSocketAddress(port), 100);
            // All four contexts share the same authenticator instance, or none.
            httpserver.createContext("/InitTable", new InitTableHandler()).setAuthenticator(authenticator);
            httpserver.createContext("/AuthTable", new AuthTableHandler()).setAuthenticator(authenticator);
            httpserver.createContext("/GetTableKey", new GetTableKeyHandler()).setAuthenticator(authenticator);
            httpserver.createContext("/ListAuth", new ListAuthHandler()).setAuthenticator(authenticator);
            httpserver.setExecutor(null); // creates a default executor
            httpserver.start();
            LOG.info("[Http]server started");
        }
    }

    /**
     * Parsed request body: the trimmed table name, the key id, and field names, which are filled
     * only when the caller asked ReadJson for them.
     */
    private static class Req {

        private String tabname;
        private int keyid;
        private List<String> fields;

        /**
         * Returns an empty array instead of null when fields was never read.
         */
        public String[] getFields() {
            if (fields == null) {
                return new String[0];
            }
            String[] res = new String[fields.size()];
            return fields.toArray(res);
        }
    }

    /**
     * Reads the whole body as one JSON object. It requires a non-blank tabname and a numeric
     * keyid, and requires a fields array only when hasFields is true. Each failure throws an
     * exception whose message the handlers send back through Response with code 100.
     */
    private static Req ReadJson(HttpExchange he, boolean hasFields) throws Exception {
        InputStreamReader requestReader = new InputStreamReader(he.getRequestBody(),
                "UTF-8");
        JSONParser p = new JSONParser(656);
        Object o = p.parse(requestReader);
        if (!(o instanceof JSONObject)) {
            throw new ParseException(0,
                    new Throwable("Unable to parse a JSON object"));
        }

        Req r = new Req();
        JSONObject obj = (JSONObject) o;
        String tab = obj.getAsString("tabname");
        if ((tab == null) || tab.trim().isEmpty()) {
            throw new Exception("没有指定tabname");
        }
        tab = tab.trim();
        r.tabname = tab;
        Number id = obj.getAsNumber("keyid");
        if (id == null) {
            throw new Exception("没有指定keyid");
        }
        // intValue drops any fractional part, so a keyid of 3.7 becomes 3.
        r.keyid = id.intValue();
        if (hasFields) {
            Object arr = obj.get("fields");
            if ((arr == null) || !(arr instanceof JSONArray)) {
                throw new Exception("没有指定fields");
            }
            r.fields = new ArrayList<>();
            JSONArray jarr = (JSONArray) arr;
            for (Object s : jarr) {
                // Each array element is converted with toString and then trimmed, so a number 5
                // becomes the field name "5".
                r.fields.add(s.toString().trim());
            }
        }
        return r;
    }

    /**
     * The Content-Length is the UTF-8 byte count rather than the char count; one Chinese character
     * counts as 3 bytes. The HTTP status is always 200, so errors are signalled only through the
     * code field.
     */
    private static void ResponseObject(HttpExchange he, String ss) throws IOException {
        he.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        he.sendResponseHeaders(200, ss.getBytes(StandardCharsets.UTF_8).length);

        OutputStream responseBody = he.getResponseBody();
        responseBody.write(ss.getBytes(StandardCharsets.UTF_8));
        responseBody.close();
    }

    /**
     * Success is reported as code 0 with "OK", and any error as code 100 with the exception's
     * message, which may be null.
     */
    private static void Response(HttpExchange he, Throwable err) throws IOException {
        String ss;
        if (err == null) {
            JSONObject obj = new JSONObject();
            obj.put("code", 0);
            obj.put("message", "OK");
            ss = obj.toJSONString();
        } else {
            JSONObject obj = new JSONObject();
            obj.put("code", 100);
            obj.put("message", err.getMessage());
            ss = obj.toJSONString();
        }
        ResponseObject(he, ss);
    }

    /**
     * Handles a POST carrying tabname, keyid and fields and passes them to KeyStores.authTable.
     * Any other method gets "bad request" as code 100.
     */
    public static class AuthTableHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange he) throws IOException {
            LOG.info("[Http]request:AuthTable");
            String requestMethod = he.getRequestMethod();
            if (requestMethod.equalsIgnoreCase("POST")) {
                try {
                    Req req = ReadJson(he, true);
                    KeyStores.authTable(req.tabname, req.keyid, req.getFields());
                    Response(he, null);
                } catch (Throwable ex) {
                    Response(he, ex);
                }
            } else {
                Response(he, new Exception("bad request"));
            }
        }
    }

    /**
     * Same request flow as AuthTableHandler, but passes the parsed values to KeyStores.initTable.
     */
    public static class InitTableHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange he) throws IOException {
            LOG.info("[Http]request:InitTable");
            String requestMethod = he.getRequestMethod();
            if (requestMethod.equalsIgnoreCase("POST")) {
                try {
                    Req req = ReadJson(he, true);
                    KeyStores.initTable(req.tabname, req.keyid, req.getFields());
                    Response(he, null);
                } catch (Throwable ex) {
                    Response(he, ex);
                }
            } else {
                Response(he, new Exception("bad request"));
            }
        }
    }

    /**
     * Handles a POST carrying tabname and keyid; no fields are read. It replies with one derived
     * key per column of the named table.
     */
    public static class GetTableKeyHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange he) throws IOException {
            LOG.info("[Http]request:GetTableKey");
            String requestMethod = he.getRequestMethod();
            if (requestMethod.equalsIgnoreCase("POST")) {
                try {
                    Req req = ReadJson(he, false);
                    Keys.TableKey tabkey = Keys.getKeys(req.tabname);
                    byte[] tableKey = tabkey.getTableKey();
                    // A null table key means the caller has no permission for this table, and the
                    // client receives code 100 with that message.
                    if (tableKey == null) {
                        throw new Error.NoTablePermissionException("Table '" + req.tabname + "' no permission.");
                    }

                    JSONObject obj = new JSONObject();
                    obj.put("code", 0);

                    JSONObject msg = new JSONObject();
                    // The row key is derived for row id 1, and each column key is SHA-256 over the
                    // row key followed by the field's key. The message therefore maps each column
                    // name to the Base64 of 32 bytes, which is 44 characters.
                    byte[] lineKey = Utils.makeRowKey(tableKey, 1L);
                    for (Map.Entry<String, Keys.FieldKey> ent : tabkey.getColKeys().entrySet()) {
                        String k = ent.getKey();
                        byte[] v = Utils.makeColKey(lineKey, ent.getValue().getKey());
                        msg.put(k, Base64.encodeBase64String(v));
                    }
                    obj.put("message", msg);
                    ResponseObject(he, obj.toJSONString());
                } catch (Throwable ex) {
                    Response(he, ex);
                }
            } else {
                Response(he, new Exception("bad request"));
            }
        }
    }

    /**
     * Accepts any request method. The key id comes from the path segment after "/ListAuth/":
     * "/ListAuth/7" lists key id 7, while "/ListAuth" is left unchanged, fails to parse, and falls
     * back to 0.
     */
    public static class ListAuthHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange he) throws IOException {
            LOG.info("[Http]request:ListAuth");
            try {
                String ss = he.getRequestURI().getPath();
                ss = ss.replace("/ListAuth/", "").trim();
                try {
                    int keyid = Integer.parseInt(ss);
                    ResponseObject(he, KeyStores.ListTableAuth(keyid));
                } catch (Exception f) {
                    ResponseObject(he, KeyStores.ListTableAuth(0));
                }
            } catch (Throwable ex) {
                Response(he, ex);
            }
        }
    }

    /**
     * stop(0) does not wait for exchanges still in progress. Nulling the field lets
     * startHttpServer create a new server later.
     */
    public static void stopHttpServer() {
        if (httpserver != null) {
            httpserver.stop(0);
            httpserver = null;
        }
    }
}
