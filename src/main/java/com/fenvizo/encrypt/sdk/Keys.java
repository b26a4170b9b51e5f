/*
 * Caches, per table name, the encrypted table and column keys of every user record from KeyStores,
 * decrypting on demand and redoing the decryption after KeyStores.Key_EXPIRED_TIME seconds.
 * getKeys fills a TableKey the first time a table is requested. The updateKey methods, called from
 * KeyStores.KeyWatcher, merge changed records into tables already cached.
 */
package com.fenvizo.encrypt.sdk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Keys {

    /**
     * One key held by several users: each keyid maps to its own encrypted copy, and any copy that
     * decrypts yields the key.
     */
    public static class FieldKey {

        private byte[] key;
        private Map<Integer, String> usersKey;
        private long loadTime;

        /**
         * A second call with the same kid replaces that user's copy; the already decrypted key is
         * kept until it expires.
         */
        public void addUserkey(String key, int kid) {
            if (usersKey == null) {
                usersKey = new ConcurrentHashMap<>();
            }
            usersKey.put(kid, key);
        }

        /**
         * Checked once without the lock and again inside it, so only one thread reloads after
         * expiry.
         */
        public byte[] getKey() {
            // 是否需要加载密钥
            if (key == null || (key != null && (System.currentTimeMillis() - loadTime) > (KeyStores.Key_EXPIRED_TIME * 1000))) {
                synchronized (this) {
                    if (key == null || (key != null && (System.currentTimeMillis() - loadTime) > (KeyStores.Key_EXPIRED_TIME * 1000))) {
                        key = null;
                        loadKey();
                    }
                }
            }
            return key;
        }

        /**
         * Tries every user copy; key ends as the last copy that decrypted, and failing copies are
         * skipped. If none decrypts, key stays null while loadTime is still set, so the next
         * getKey tries again.
         */
        public void loadKey() {
            if (usersKey == null) {
                return;
            }
            for (Map.Entry<Integer, String> ent : usersKey.entrySet()) {
                try {
                    key = KeyMgr.decrypt(ent.getValue(), ent.getKey());
                } catch (Error.LoadKeyFailException ex) {
                }
            }
            loadTime = System.currentTimeMillis();
        }
    }

    public static class TableKey {

        //表和字段密钥
        private FieldKey tabKey;
        /**
         * Column name to its key, created on the first addColKey.
         */
        private Map<String, FieldKey> fieldKeys;

        public byte[] getTableKey() {
            if (tabKey == null) {
                return null;
            }
            return tabKey.getKey();

        }

        public Map<String, FieldKey> getColKeys() {
            return fieldKeys;
        }

        public byte[] getColKey(String fieldname) {
            if (fieldKeys == null) {
                return null;
            }
            FieldKey f = fieldKeys.get(fieldname);
            if (f != null) {
                return f.getKey();
            }
            return null;
        }

        public void addTableKey(String key, int kid) {
            if (tabKey == null) {
                tabKey = new FieldKey();
            }
            tabKey.addUserkey(key, kid);
        }

        public void addColKey(String fname, String key, int kid) {
            if (fieldKeys == null) {
                fieldKeys = new ConcurrentHashMap<>();
            }
            FieldKey fkey = fieldKeys.get(fname);
            if (fkey == null) {
                fkey = new FieldKey();
                fieldKeys.put(fname, fkey);
            }
            fkey.addUserkey(key, kid);
        }
    }

    private static ConcurrentHashMap<String, TableKey> Keys_Store = new ConcurrentHashMap<>();

    public static TableKey getKeys(Table tab) throws Error.LoadKeyFailException {
        return getKeys(tab.getTabName());
    }

    public static TableKey getKeys(String tabname) throws Error.LoadKeyFailException {
        // The default TableKey is not put in the map until loading below finishes.
        TableKey tkey = Keys_Store.getOrDefault(tabname, new TableKey());

        if (tkey.tabKey == null) {
            List<User> ls = KeyStores.LoadTableKey(tabname);
            // With nothing stored, the empty TableKey is cached with a null table key; tabKey
            // stays null, so the next call queries the store again.
            if (ls.isEmpty()) {
                Keys_Store.put(tabname, tkey);
                return tkey;
            }

            // The lock and second check stop two threads that both loaded from adding the same
            // records twice to one object.
            synchronized (tkey) {
                if (tkey.tabKey == null) {
                    for (User u : ls) {
                        tkey.addTableKey(u.getTabkey(), u.getKeyid());
                        for (Map.Entry<String, String> ent : u.getColKey().entrySet()) {
                            tkey.addColKey(ent.getKey(), ent.getValue(), u.getKeyid());
                        }
                    }
                }
            }
            Keys_Store.put(tabname, tkey);
        }

        return tkey;
    }

    /**
     * Refreshes a cached table from all its records; tables not cached yet are skipped because
     * getKeys will load them in full.
     */
    public static void updateKey(String tabname) throws Error.LoadKeyFailException {

        TableKey tkey = Keys_Store.get(tabname);
        if (tkey == null) {
            return;
        }
        List<User> ls = KeyStores.LoadTableKey(tabname);
        if (ls.isEmpty()) {
            return;
        }
        synchronized (tkey) {
            for (User u : ls) {
                tkey.addTableKey(u.getTabkey(), u.getKeyid());
                for (Map.Entry<String, String> ent : u.getColKey().entrySet()) {
                    tkey.addColKey(ent.getKey(), ent.getValue(), u.getKeyid());
                }
            }
        }

    }

    /**
     * Same as above for a single grant child; nothing happens when the table is not cached or the
     * child no longer exists.
     */
    public static void updateKey(String tabname, int keyid) throws Error.LoadKeyFailException {

        TableKey tkey = Keys_Store.get(tabname);
        if (tkey == null) {
            return;
        }
        User user = KeyStores.LoadTableKey(tabname, keyid);
        if (user == null) {
            return;
        }
        synchronized (tkey) {
            tkey.addTableKey(user.getTabkey(), user.getKeyid());
            for (Map.Entry<String, String> ent : user.getColKey().entrySet()) {
                tkey.addColKey(ent.getKey(), ent.getValue(), user.getKeyid());
            }
        }

    }
}
