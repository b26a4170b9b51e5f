/*
 * Tests of the encryption SDK against a running ZooKeeper and key service. A Table declares typed
 * fields, KeyStores.initTable writes keys for a table under a key id, and
 * newRow(id).getField(name, value) returns a Field that encrypts or decrypts with that row's key.
 * clearTable removes a table's nodes so a test starts without keys; YamlDataSourceFactoryTest uses
 * it too. Further tests cover float and double ciphers with NaN bits, dates in summer time,
 * refusals thrown as Error subclasses, grants and deletion, fields added by a later initTable, and
 * KeyMgr failing rather than making keys up.
 */
package com.fenvizo.encrypt.sdk;

import com.fenvizo.encrypt.sdk.type.Bytes;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.TimeZone;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooKeeper;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * SDK jobs against the running ZooKeeper and key service stand-in.
 */
public class SdkTest {

    /** Removes the table's /sursen nodes, so a test starts from a clean ZooKeeper state. */
    public static void clearTable(String tabname) throws Throwable {
        // The path is ROOT plus the table name, inside the session that KeyStores shares.
        ZooKeeper zk = KeyStores.getZookeeper();
        String path = KeyStores.ROOT + "/" + tabname;
        if (zk.exists(path, false) != null) {
            // The existence check keeps a never-initialised table from failing the call;
            // deleteRecursive removes the children in batches of up to 100.
            ZKUtil.deleteRecursive(zk, path, 100);
        }
    }

    /**
     * Each entry holds the field name, the declared class and a plain value; the order sets the
     * names array passed to initTable. Field bs is declared as Bytes but holds a byte[] value.
     */
    private static final Object[][] VALUES = {
        {"i", Integer.class, 123456}, {"l", Long.class, 1234567890123L}, {"s", Short.class, (short) 1234},
        {"b", Byte.class, (byte) 42}, {"f", Float.class, 3.25f}, {"d", Double.class, 2.5e10},
        {"str", String.class, "你好 sursen"}, {"ts", Timestamp.class, Timestamp.valueOf("2024-01-02 03:04:05")},
        {"dt", Date.class, Date.valueOf("2024-01-02")}, {"bs", Bytes.class, new byte[]{1, 2, 3, 4, 5}},
    };

    @Test
    public void everyTypeRoundTripsWithPerRowKeys() throws Throwable {
        clearTable("t_sdk_types");
        Table tab = new Table("t_sdk_types", null);
        String[] names = new String[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) {
            names[i] = (String) VALUES[i][0];
            tab.addField(names[i], (Class) VALUES[i][1]);
        }
        // Keys must exist before newRow; without them newRow throws NoTablePermissionException, as
        // the refusal test shows.
        KeyStores.initTable("t_sdk_types", 1, names);
        for (Object[] v : VALUES) {
            // Two separate Row objects with the same row id 7 encrypt and decrypt, so the key
            // follows the row id, not the Row instance.
            Object cipher = tab.newRow(7).getField((String) v[0], v[2]).encrypt();
            Object plain = tab.newRow(7).getField((String) v[0], cipher).decrypt();
            // byte[] has no value-based equals, so arrays are compared by content.
            if (v[2] instanceof byte[]) {
                assertFalse(Arrays.equals((byte[]) v[2], (byte[]) cipher));
                assertArrayEquals((byte[]) v[2], (byte[]) plain);
            } else {
                if (!(v[2] instanceof Byte)) { // one byte's cipher is its plain value one time in 256
                    assertNotEquals(v[0] + "", v[2], cipher);
                }
                assertEquals(v[0] + "", v[2], plain);
            }
        }
        // The same value in rows 7 and 8 gives different ciphers, which shows the keys differ per
        // row.
        assertNotEquals(tab.newRow(7).getField("str", "abc").encrypt(), tab.newRow(8).getField("str", "abc").encrypt());
    }

    @Test
    public void nanShapedCiphersAndSummerDatesRoundTrip() {
        byte[] fkey = {-90, -128, 0, 0}; // 3.25f encrypts to the NaN bits 7fceb7b7
        // A second Float is built from the cipher, so the NaN bits must survive being held as a
        // float; a delta of 0 demands an exact 3.25.
        assertEquals(3.25f, new com.fenvizo.encrypt.sdk.type.Float(new com.fenvizo.encrypt.sdk.type.Float(3.25f, fkey).encrypt(), fkey).decrypt(), 0f);
        byte[] dkey = {73, -128, 0, 0};
        assertEquals(2.5e10, new com.fenvizo.encrypt.sdk.type.Double(new com.fenvizo.encrypt.sdk.type.Double(2.5e10, dkey).encrypt(), dkey).decrypt(), 0d);
        // The default zone is saved here and restored in finally, so the change cannot leak into
        // later tests in the same JVM.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        try {
            Date summer = Date.valueOf("2024-07-01");
            // In Amsterdam, 1 July is in summer time, so local midnight is offset from UTC; the
            // round trip must still give the same calendar day.
            Date cipher = new com.fenvizo.encrypt.sdk.type.Date(summer, fkey).encrypt();
            assertEquals(summer.toString(), new com.fenvizo.encrypt.sdk.type.Date(cipher, fkey).decrypt().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void missingKeysAndUnsupportedTypesAreRefused() throws Throwable {
        clearTable("t_sdk_perm");
        clearTable("t_sdk_none");
        // Only field a gets keys: nokey is declared but never initialised, while nosuch is not
        // declared at all, and the two cases raise different exceptions.
        Table tab = new Table("t_sdk_perm", "id");
        tab.addField("a", String.class);
        tab.addField("nokey", String.class);
        KeyStores.initTable("t_sdk_perm", 1, "a");
        try {
            tab.newRow(1).getField("nokey", "x");
            fail();
        } catch (Error.NoFieldPermissionException expected) {
        }
        try {
            tab.newRow(1).getField("nosuch", "x");
            fail();
        } catch (Error.InvalidFieldNameException expected) {
        }
        try {
            // t_sdk_none has no keys, so newRow already refuses.
            new Table("t_sdk_none", null).newRow(1);
            fail();
        } catch (Error.NoTablePermissionException expected) {
        }
        try {
            // java.util.Date is refused, while java.sql.Date is accepted in the first test.
            tab.addField("when", java.util.Date.class);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void authTableRefusesAndDeleteTableKeyRemovesGrantThenTable() throws Throwable {
        clearTable("t_sdk_auth");
        KeyStores.initTable("t_sdk_auth", 1, "a", "b");
        // Three refusals: owner 1 granting itself, field zz that was never initialised, and a
        // table that was never initialised.
        for (Object[] bad : new Object[][]{{"t_sdk_auth", 1, "a"}, {"t_sdk_auth", 2, "zz"}, {"t_sdk_uninit", 2, "a"}}) {
            try {
                KeyStores.authTable((String) bad[0], (Integer) bad[1], (String) bad[2]);
                fail(Arrays.toString(bad));
            } catch (Error.AuthFailException expected) {
            }
        }
        User granted = KeyStores.authTable("t_sdk_auth", 2, "a");
        // A session without credentials must get NoAuthException on both the table node and the
        // grant node.
        ZooKeeper anonymous = new ZooKeeper(KeyStores.zookeeper_connectString, 60000, event -> { });
        try {
            for (String node : new String[]{"/t_sdk_auth", "/t_sdk_auth/2"}) {
                try {
                    anonymous.getData(KeyStores.ROOT + node, false, null);
                    fail(node);
                } catch (KeeperException.NoAuthException expected) {
                }
            }
        } finally {
            anonymous.close();
        }
        KeyStores.getZookeeper().close(); // a closed or expired session is replaced on the next call
        // This works after the shared session was closed; the owner's plain key for a equals the
        // grantee's, so a grant shares the same column key.
        assertArrayEquals(KeyStores.LoadTableKey("t_sdk_auth").get(0).getPlainColkey("a"), granted.getPlainColkey("a"));
        assertEquals(2, KeyStores.LoadTableKey("t_sdk_auth", 2).getKeyid());
        // Deleting grant 2 removes only that entry; deleting owner 1 afterwards leaves the table
        // with no keys.
        KeyStores.deleteTableKey("t_sdk_auth", 2);
        assertNull(KeyStores.LoadTableKey("t_sdk_auth", 2));
        KeyStores.deleteTableKey("t_sdk_auth", 1);
        assertTrue(KeyStores.LoadTableKey("t_sdk_auth").isEmpty());
    }

    @Test
    public void fieldAddedByLaterInitTableEncryptsWithoutRestart() throws Throwable {
        clearTable("t_sdk_watch");
        Table tab = new Table("t_sdk_watch", null);
        tab.addField("a", String.class);
        tab.addField("later", String.class);
        KeyStores.initTable("t_sdk_watch", 1, "a");
        tab.newRow(1).getField("a", "x").encrypt();
        // Adds field later under the same key id while the existing Table object is reused.
        KeyStores.initTable("t_sdk_watch", 1, "a", "later");
        // The new key may not be visible at once, so the loop retries every 100 ms and rethrows
        // the permission error after 51 tries, about five seconds.
        for (int i = 0; ; i++) {
            try {
                assertNotEquals("x", tab.newRow(1).getField("later", "x").encrypt());
                return;
            } catch (Error.NoFieldPermissionException ex) {
                if (i == 50) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void keyMgrCachesAndFailsWithoutMakingUpKeys() throws Throwable {
        // Wraps bytes under the key of id 1; unwrapping with id 2 must throw LoadKeyFailException
        // rather than return other bytes.
        String wrapped = KeyMgr.encrypt(new byte[]{9, 8, 7}, 1);
        assertArrayEquals(new byte[]{9, 8, 7}, KeyMgr.decrypt(wrapped, 1));
        try {
            KeyMgr.decrypt(wrapped, 2);
            fail();
        } catch (Error.LoadKeyFailException expected) {
        }
        // KeyMgr.KeyMgr is the service address; port 1 makes every request fail, and finally puts
        // the address back for later tests.
        String service = KeyMgr.KeyMgr;
        KeyMgr.KeyMgr = "http://localhost:1/";
        try {
            // Id 1 was already used above, so decrypt still works while the service is
            // unreachable; id 987654 has never been loaded and must throw.
            assertArrayEquals(new byte[]{9, 8, 7}, KeyMgr.decrypt(wrapped, 1));
            KeyMgr.encrypt(new byte[]{1}, 987654);
            fail();
        } catch (Error.LoadKeyFailException expected) {
        } finally {
            KeyMgr.KeyMgr = service;
        }
    }
}
