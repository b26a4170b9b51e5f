/*
 * Holds one key id, a table key and per-field keys, all stored as strings produced by
 * KeyMgr.encrypt under that key id. Plain keys are recovered through the getPlain methods. toBytes
 * and the byte-array constructor write and read the same JSON layout.
 */
package com.fenvizo.encrypt.sdk;

import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

public class User {

    private int keyid;
    /**
     * Encrypted table key; getPlainTabkey decrypts it with keyid.
     */
    private String tabkey; //表密钥
    /**
     * Field name mapped to that field's encrypted key.
     */
    private Map<String, String> colKey; //字段密钥

    /**
     * Produces {"keyid":..,"tabkey":..,"colKey":{field:key}} in the platform default charset, the
     * same charset User(byte[]) uses to read it back.
     */
    public byte[] toBytes() {
        JSONObject obj = new JSONObject();
        obj.put("keyid", keyid);
        obj.put("tabkey", tabkey);
        JSONObject keys = new JSONObject();
        for (Map.Entry<String, String> ent : colKey.entrySet()) {
            keys.put(ent.getKey(), ent.getValue());
        }
        obj.put("colKey", keys);
        return obj.toJSONString().getBytes();
    }

    public User(int keyid) {
        this.colKey = new HashMap<String, String>();
        this.keyid = keyid;
    }

    /**
     * Generates a fresh random table key and one random key per field name, then encrypts each
     * with keyid. A repeated field name keeps only its last key.
     */
    public User(int keyid, String... fieldname) throws Error.LoadKeyFailException {
        this.colKey = new HashMap<String, String>();

        byte[] bs = Utils.generateRandomKey(); //随机key
        this.keyid = keyid;
        String sec = KeyMgr.encrypt(bs, keyid);
        this.tabkey = sec;
        for (String f : fieldname) {
            bs = Utils.generateRandomKey(); //随机key
            String s = KeyMgr.encrypt(bs, keyid);
            this.colKey.put(f, s);
        }
    }

    /**
     * Adds keys only for fields that are not present yet and never replaces an existing key. With
     * {a}, update("a","b") adds b and returns true; a second update("a") returns false.
     */
    public boolean update(String... fieldname) throws Error.LoadKeyFailException {
        boolean res = false;
        for (String f : fieldname) {
            if (!this.colKey.containsKey(f)) {
                byte[] bs = Utils.generateRandomKey(); //随机key
                String s = KeyMgr.encrypt(bs, keyid);
                this.colKey.put(f, s);
                res = true;
            }
        }
        return res;
    }

    /**
     * colKey is optional in the input; each of its values is stored through toString.
     */
    public User(byte[] bs) throws ParseException {
        this.colKey = new HashMap<String, String>();
        JSONParser p = new JSONParser(656);
        Object o = p.parse(new String(bs));
        if (!(o instanceof JSONObject)) {
            throw new ParseException(0,
                    new Throwable("Unable to parse a JSON object"));
        }
        JSONObject obj = (JSONObject) o;
        this.keyid = obj.getAsNumber("keyid").intValue();
        this.tabkey = obj.getAsString("tabkey");
        o = obj.get("colKey");
        if (o != null) {
            obj = (JSONObject) o;
            for (Map.Entry<String, Object> ent : obj.entrySet()) {
                this.colKey.put(ent.getKey(), ent.getValue().toString());
            }
        }
    }

    public void addColKey(String fname, String k) {
        this.colKey.put(fname, k);
    }

    public int getKeyid() {
        return keyid;
    }

    /**
     * Changes the id without re-encrypting the stored keys, so later decryption uses the new id.
     */
    public void setKeyid(int keyid) {
        this.keyid = keyid;
    }

    public String getTabkey() {
        return tabkey;
    }

    public byte[] getPlainTabkey() throws Error.LoadKeyFailException {
        return KeyMgr.decrypt(tabkey, keyid);
    }

    public void SetPlainTabkey(byte[] key) throws Error.LoadKeyFailException {
        tabkey = KeyMgr.encrypt(key, keyid);
    }

    public void setTabkey(String tabkey) {
        this.tabkey = tabkey;
    }

    /**
     * Returns null when the field has no stored key.
     */
    public byte[] getPlainColkey(String fname) throws Error.LoadKeyFailException {
        String ss = colKey.get(fname);
        if (ss == null) {
            return null;
        }
        return KeyMgr.decrypt(ss, keyid);
    }

    public void SetPlainColkey(String fname, byte[] key) throws Error.LoadKeyFailException {
        String s = KeyMgr.encrypt(key, keyid);
        this.colKey.put(fname, s);
    }

    public Map<String, String> getColKey() {
        return colKey;
    }

    public void setColKey(Map<String, String> colKey) {
        this.colKey = colKey;
    }
}
