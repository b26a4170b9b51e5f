/*
 * Integration tests for the data source built from encrypt.yaml and the key HTTP API on
 * localhost:8030, run against a live MariaDB schema and ZooKeeper. setUp empties t_user in both
 * the database and ZooKeeper, so the first test starts with a table that has no keys. Test names
 * fix the run order, because test2 relies on the keys and rows that test1 creates. Rows written
 * through the data source are read back through it as plaintext, then through a plain driver
 * connection, where the test expects to see ciphertext.
 */
package com.fenvizo.encrypt.factory;

import com.fenvizo.encrypt.sdk.SdkTest;
import com.fenvizo.encrypt.sdk.type.Ciphers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Scanner;

import javax.sql.DataSource;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The SURSEN data source from encrypt.yaml and the key HTTP API its init starts, against MariaDB,
 * ZooKeeper and the key service stand-in. The methods run in name order: keys are made in the first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class YamlDataSourceFactoryTest {

    /**
     * The column order matches the row arrays in test1 and parameter indexes 1 to 5.
     */
    private static final String INSERT = "INSERT INTO t_user (id, name, age, birthday, login_time) VALUES (?, ?, ?, ?, ?)";
    /**
     * Key id 1 initialises the four columns other than id; id stays readable as-is, which is why
     * the raw read in test1 still matches ids.
     */
    private static final String INIT = "{\"tabname\":\"t_user\",\"keyid\":1,\"fields\":[\"name\",\"age\",\"birthday\",\"login_time\"]}";
    private static DataSource dataSource;

    /**
     * Runs once before both tests. It deletes the rows, then the ZooKeeper nodes, so test1's first
     * insert meets a table with no keys and is refused with "no permission".
     */
    @BeforeClass
    public static void setUp() throws Throwable {
        try (Connection c = plainConnection()) {
            c.createStatement().executeUpdate("DELETE FROM t_user");
        }
        SdkTest.clearTable("t_user");
        dataSource = YamlDataSourceFactory.newInstance();
    }

    /**
     * Bypasses the encrypting data source, so reads through this connection return what is
     * actually stored.
     */
    private static Connection plainConnection() throws Exception {
        return DriverManager.getConnection("jdbc:mariadb://localhost:3306/sursen", "sursen", "sursen");
    }

    /**
     * Sends one request with Basic credentials and parses the whole reply as a JSON object.
     * getInputStream throws an IOException for statuses of 400 and above, such as 401, so callers
     * use this only where a normal reply is expected.
     */
    private static JSONObject call(String method, String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:8030" + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("sursen:sursen".getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            // The \A delimiter makes next() return the entire stream as one token.
            return (JSONObject) JSONValue.parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void test1EncryptsOnWriteAfterInitTableAndDecryptsOnRead() throws Exception {
        // No keys exist yet, so the insert must be refused.
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(INSERT)) {
            ps.setLong(1, 9);
            ps.setString(2, "x");
            ps.setInt(3, 1);
            ps.setString(4, "2000-01-01");
            ps.setString(5, "2000-01-01 00:00:00");
            ps.executeUpdate();
            // fail() throws an AssertionError, which catch (Exception) does not catch, so reaching
            // this line fails the test.
            fail();
        } catch (Exception ex) {
            assertTrue(ex.toString(), ex.getMessage().contains("no permission"));
        }
        // Code 0 means the table was initialised; from here on, inserts through the data source
        // are allowed.
        assertEquals(0, call("POST", "/InitTable", INIT).getAsNumber("code").intValue());

        // Row 1 passes its dates as strings and row 2 as java.sql Date and Timestamp, so setObject
        // is exercised with both kinds of value.
        Object[][] rows = {
            {1L, "Alice", 30, "1994-05-06", "2024-01-02 03:04:05"},
            {2L, "Bob", 41, Date.valueOf("1983-11-30"), Timestamp.valueOf("2023-07-08 09:10:11")},
        };
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(INSERT)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                assertEquals(1, ps.executeUpdate());
            }
            ResultSet rs = c.createStatement().executeQuery("SELECT id, name, age, birthday, login_time FROM t_user ORDER BY id");
            for (Object[] row : rows) {
                assertTrue(rs.next());
                assertEquals(row[0], rs.getLong(1));
                assertEquals(row[1], rs.getString(2));
                assertEquals(row[2], rs.getInt(3));
                // Date.valueOf and Timestamp.valueOf parse both the string form and the object's
                // toString, for example "2023-07-08 09:10:11.0", so each row's value read back
                // through the data source is compared as a typed value.
                assertEquals(Date.valueOf(row[3].toString()), rs.getObject(4));
                assertEquals(Timestamp.valueOf(row[4].toString()), rs.getObject(5));
            }
            assertFalse(rs.next());
            // Equality on an encrypted column: the test expects the plaintext parameter "Bob" to
            // find id 2.
            PreparedStatement byName = c.prepareStatement("SELECT id FROM t_user WHERE name = ?");
            byName.setString(1, "Bob");
            rs = byName.executeQuery();
            assertTrue(rs.next());
            assertEquals(2L, rs.getLong(1));
        }
        // Raw storage: ids match, but each of columns 2 to 5 must differ from its plaintext text,
        // so "Alice" or "30" is not stored as written.
        try (Connection c = plainConnection()) {
            ResultSet rs = c.createStatement().executeQuery("SELECT id, name, age, birthday, login_time FROM t_user ORDER BY id");
            for (Object[] row : rows) {
                assertTrue(rs.next());
                assertEquals(row[0], rs.getLong(1));
                for (int i = 2; i <= 5; i++) {
                    // row[i - 1] holds column i's value, since arrays are 0-based and JDBC columns
                    // are 1-based.
                    assertNotEquals(row[i - 1].toString(), rs.getString(i));
                }
            }
        }
    }

    @Test
    public void test2KeyApiInitsGrantsListsAndHandsOutRowKeys() throws Exception {
        // Without an Authorization header the API answers 401; getResponseCode reads the status
        // without throwing, which call could not do.
        assertEquals(401, ((HttpURLConnection) new URL("http://localhost:8030/ListAuth").openConnection()).getResponseCode());
        // Only the keyid changes to 2, yet the request is refused with code 100, because test1
        // already initialised t_user.
        JSONObject res = call("POST", "/InitTable", INIT.replace("\"keyid\":1", "\"keyid\":2"));
        assertEquals(100, res.getAsNumber("code").intValue());
        assertEquals("Repeat initialization", res.getAsString("message"));
        // A body without tabname is refused with code 100 and a message of its own.
        res = call("POST", "/InitTable", "{\"keyid\":1,\"fields\":[]}");
        assertEquals(100, res.getAsNumber("code").intValue());
        assertEquals("没有指定tabname", res.getAsString("message"));
        // A GET on this path still gets back a JSON body that call can read, with message "bad
        // request".
        assertEquals("bad request", call("GET", "/InitTable", null).getAsString("message"));

        // Grants key id 2 the name column of the table owned by key id 1.
        assertEquals(0, call("POST", "/AuthTable", "{\"tabname\":\"t_user\",\"keyid\":2,\"fields\":[\"name\"]}").getAsNumber("code").intValue());
        // The owner granting access to itself is refused.
        assertEquals("auth yourself", call("POST", "/AuthTable", "{\"tabname\":\"t_user\",\"keyid\":1,\"fields\":[\"name\"]}").getAsString("message"));
        JSONObject table = null;
        // Picks the t_user entry from the tables listed for key id 2; if the entry is missing,
        // table stays null and the next line throws a NullPointerException.
        for (Object t : (JSONArray) call("GET", "/ListAuth/2", null).get("tables")) {
            if ("t_user".equals(((JSONObject) t).getAsString("tabname"))) {
                table = (JSONObject) t;
            }
        }
        // The entry must show owner 1 and all four initialised fields, while allows is a JSON text
        // string holding only the granted column.
        assertEquals(1, table.getAsNumber("owner").intValue());
        assertEquals(4, ((JSONArray) table.get("fields")).size());
        assertEquals("[\"name\"]", table.getAsString("allows"));

        // GetTableKey answers with a message object that maps field names to Base64 column keys;
        // only the name key of owner 1 is taken here.
        String key = ((JSONObject) call("POST", "/GetTableKey", "{\"tabname\":\"t_user\",\"keyid\":1}").get("message")).getAsString("name");
        try (Connection c = plainConnection()) {
            ResultSet rs = c.createStatement().executeQuery("SELECT name FROM t_user WHERE id = 1");
            assertTrue(rs.next());
            // Decrypting the raw stored value with Ciphers.aesDecrypt and that column key alone
            // must give back "Alice".
            byte[] plain = Ciphers.aesDecrypt(Base64.getDecoder().decode(rs.getString(1)), Base64.getDecoder().decode(key));
            assertEquals("Alice", new String(plain, StandardCharsets.UTF_8));
        }
    }
}
