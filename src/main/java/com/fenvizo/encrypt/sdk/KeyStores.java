/*
 * Stores per-table key records in ZooKeeper under ROOT and reads them back for Keys. Each table is
 * one znode whose data is the owner's User record, with one child znode per keyid that has been
 * granted fields. initTable creates or extends the owner record and authTable copies the owner's
 * plain keys into a grantee child. deleteTableKey removes either kind of node, while the
 * LoadTableKey methods and ListTableAuth read them. Every operation goes through getZookeeper,
 * which lazily opens one shared session whose KeyWatcher pushes node changes into the Keys cache;
 * settings come from environment variables, then system properties, when the class loads.
 */
package com.fenvizo.encrypt.sdk;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.ParseException;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStores {

    private static final Logger LOG = LoggerFactory.getLogger(KeyStores.class);
    /**
     * Filled by the static block; the process exits at class load if neither source sets it.
     */
    public static String zookeeper_connectString = null;
    // digest认证"用户名:密码"，设置后密钥节点只有该用户可以访问
    public static String zookeeper_auth = null;
    /**
     * Open ACL unless an auth string is configured, in which case the static block switches it to
     * CREATOR_ALL_ACL, giving full rights only to the digest identity that creates each node.
     */
    static List<ACL> Key_ACL = ZooDefs.Ids.OPEN_ACL_UNSAFE;

    /**
     * Table nodes are ROOT + "/" + table and grants sit one level below, e.g. with the default
     * root "/sursen/orders/5" holds keyid 5's grant on table orders.
     */
    public static String ROOT = "/sursen";

    /**
     * One shared session, created and replaced only inside the synchronized getZookeeper.
     */
    static ZooKeeper Zoo_Keeper;
    /**
     * Lifetime in seconds of decrypted keys cached in Keys.FieldKey, which multiplies it by 1000
     * to compare with milliseconds; the default 180 means a reload after 180000 ms.
     */
    static long Key_EXPIRED_TIME = 180;

    static {

        // The environment variable takes precedence over the system property of the same name.
        zookeeper_connectString = System.getenv("ZookeepConnect");
        if (zookeeper_connectString == null) {
            zookeeper_connectString = System.getProperty("ZookeepConnect");

        }
        if (zookeeper_connectString == null) {
            LOG.error("[KeyStores]没有设置zookeeper连接地址");
            // Without an address no store call can work, so the JVM stops here instead of failing
            // on first use.
            System.exit(1);

        }
        zookeeper_auth = System.getenv("ZookeepAuth");
        if (zookeeper_auth == null) {
            zookeeper_auth = System.getProperty("ZookeepAuth");
        }
        if (zookeeper_auth != null) {
            Key_ACL = ZooDefs.Ids.CREATOR_ALL_ACL;
        }

        String KeyExpiredTime = System.getenv("KeyExpiredTime");
        if (KeyExpiredTime == null) {
            KeyExpiredTime = System.getProperty("KeyExpiredTime");
        }
        if (KeyExpiredTime != null) {
            try {
                // A non-numeric value keeps the default and only logs a warning.
                Key_EXPIRED_TIME = Long.parseLong(KeyExpiredTime);
            } catch (Exception e) {
                LOG.warn("[KeyStores]KeyExpiredTime无效:" + KeyExpiredTime + "，使用默认值" + Key_EXPIRED_TIME);
            }
        }
    }

    /**
     * Removes keyid's record on a table: for the owner the table node itself is deleted, otherwise
     * only the grant child; a missing node is ignored. Deleting the owner node while grant
     * children still exist makes ZooKeeper throw, which reaches the caller as
     * LoadKeyFailException.
     */
    public static void deleteTableKey(String tabname, int keyid) throws Error.LoadKeyFailException {
        try {
            LOG.info("[DeleteTabKey]" + tabname + ",keyid:" + keyid);
            String path = ROOT + "/" + tabname;
            ZooKeeper zk = getZookeeper();
            // Passing true registers the session's default KeyWatcher on this path.
            Stat stat = zk.exists(path, true);
            if (stat == null) {
                return;
            }
            byte[] bs = zk.getData(path, true, stat);
            User u = new User(bs);
            if (u.getKeyid() == keyid) {
                // Deleting with the version just read throws a KeeperException if the node changed
                // in between.
                zk.delete(path, stat.getVersion());
                return;
            }
            String child = path + "/" + keyid;
            stat = zk.exists(child, true);
            if (stat != null) {
                zk.delete(child, stat.getVersion());
            }
        } catch (KeeperException | InterruptedException | ParseException e) {
            LOG.error("[DeleteTabKey]失败：" + e);
            throw new Error.LoadKeyFailException(e);
        }

    }

    /**
     * 列出所有表的所有者和字段；keyid大于0时同时列出该用户被授权的字段。
     *
     * @param keyid 用户ID
     * @return {"code":0,"tables":[...]} 格式的JSON字符串
     * @throws Error.LoadKeyFailException 加载密钥异常
     */
    public static String ListTableAuth(int keyid) throws Error.LoadKeyFailException {
        try {
            LOG.info("[ListTableAuth]");
            ZooKeeper zk = getZookeeper();
            // The root listing sets no watch, so newly created tables are not pushed to the
            // watcher from this call.
            List<String> ls = zk.getChildren(ROOT, false);
            JSONArray tabs = new JSONArray();

            for (String p : ls) {
                // Index 0 is always the table node's owner record; grants follow it.
                List<User> users = LoadTableKey(p);
                // Empty only if the table node disappeared after the root listing.
                if (users.isEmpty()) {
                    continue;
                }
                JSONArray fields = new JSONArray();
                User inituser = users.get(0);
                for (String f : inituser.getColKey().keySet()) {
                    fields.add(f);
                }
                JSONArray allowsfields = new JSONArray();
                // Because the owner is in the list too, passing the owner's keyid makes allows
                // equal to fields.
                if (keyid > 0) {
                    User curuser = null;
                    for (User u : users) {
                        if (u.getKeyid() == keyid) {
                            curuser = u;
                            break;
                        }
                    }
                    if (curuser != null) {
                        for (String f : curuser.getColKey().keySet()) {
                            allowsfields.add(f);
                        }
                    }
                }
                JSONObject tab = new JSONObject();
                tab.put("tabname", p);
                tab.put("owner", inituser.getKeyid());
                tab.put("fields", fields);
                if (keyid > 0) {
                    tab.put("allows", allowsfields);
                }
                tabs.add(tab);
            }
            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("tables", tabs);
            return res.toJSONString();
        } catch (Exception e) {
            LOG.error("[ListTableAuth]失败：" + e);
            throw new Error.LoadKeyFailException(e);
        }
    }

    /**
     * Reads only the grant child for keyid and returns null when it is absent, which includes the
     * owner, whose record lives on the table node itself.
     */
    public static User LoadTableKey(String tabname, int keyid) throws Error.LoadKeyFailException {
        try {
            String child = ROOT + "/" + tabname + "/" + keyid;
            ZooKeeper zk = getZookeeper();
            Stat stat = zk.exists(child, true);
            if (stat == null) {
                return null;
            }
            byte[] bs = zk.getData(child, true, stat);
            return new User(bs);
        } catch (KeeperException | InterruptedException | ParseException e) {
            LOG.error("[LoadTableKey]失败：" + e);
            throw new Error.LoadKeyFailException(e);
        }
    }

    /**
     * Returns the owner record first, then each grant child in getChildren order; an empty list
     * means the table was never initialized. Every read sets a watch, so later changes reach
     * KeyWatcher.
     */
    public static List<User> LoadTableKey(String tabname) throws Error.LoadKeyFailException {
        try {
            List<User> users = new ArrayList<>();
            LOG.info("[LoadTablekey]" + tabname);
            String path = ROOT + "/" + tabname;
            ZooKeeper zk = getZookeeper();
            Stat stat = zk.exists(path, true);
            if (stat == null) {
                LOG.info("[LoadTablekey]" + tabname + ",null");
                return users;
            }
            byte[] bs = zk.getData(path, true, stat);
            User u = new User(bs);
            users.add(u);
            List<String> ls = zk.getChildren(path, true);

            for (String p : ls) {
                String child = path + "/" + p;
                // Checked again because a child can be deleted between the listing and this read.
                stat = zk.exists(child, true);
                if (stat != null) {
                    bs = zk.getData(child, true, stat);
                    User user = new User(bs);
                    users.add(user);
                }
            }
            LOG.info("[LoadTablekey]" + tabname + ",user count " + users.size());
            return users;
        } catch (KeeperException | InterruptedException | ParseException e) {
            LOG.error("[LoadTableKey]失败：" + e);
            throw new Error.LoadKeyFailException(e);
        }
    }

    /**
     * Grants keyid the owner's table key and the listed columns by writing a record built from
     * scratch, so a repeat call replaces the earlier field set instead of adding to it. An unknown
     * field fails the whole call before anything is written, and the owner cannot grant to itself.
     */
    public static User authTable(String tabname, int keyid, String... fieldname) throws Error.LoadKeyFailException, Error.AuthFailException {
        try {
            LOG.info("[AuthTable]" + tabname + ",keyid:" + keyid);

            String path = ROOT + "/" + tabname;
            ZooKeeper zk = getZookeeper();
            Stat stat = zk.exists(path, true);

            if (stat == null) {
                LOG.warn("[AuthTable]表" + tabname + "没有初始化");
                throw new Error.AuthFailException("Table not initialized");
            }
            byte[] bs = zk.getData(path, true, stat);
            User u = new User(bs);
            if (u.getKeyid() == keyid) {
                LOG.warn("[AuthTable]用户" + keyid + "授权给自己");
                throw new Error.AuthFailException("auth yourself");
            }

            User user = new User(keyid);
            user.SetPlainTabkey(u.getPlainTabkey());

            for (String f : fieldname) {
                // A null plain key is treated as a field the owner record does not have.
                byte[] k = u.getPlainColkey(f);
                if (k == null) {
                    LOG.warn("[AuthTable]表字段" + tabname + "." + f + "没有权限");
                    throw new Error.AuthFailException("Invalid field name " + f);
                }
                user.SetPlainColkey(f, k);
            }
            String child = path + "/" + keyid;
            stat = zk.exists(child, true);
            // The first grant creates the child; later grants overwrite it, guarded by the version
            // just read.
            if (stat == null) {
                zk.create(child, user.toBytes(), Key_ACL, CreateMode.PERSISTENT);
            } else {
                zk.setData(child, user.toBytes(), stat.getVersion());
            }
            return user;
        } catch (KeeperException | InterruptedException | ParseException e) {
            LOG.error("[AuthTable]失败：" + e);
            throw new Error.LoadKeyFailException(e);
        }
    }

    /**
     * The first caller for a table becomes its owner with a new record for the given fields; later
     * calls by the same keyid pass the fields to update and write back only when it reports a
     * change. Any other keyid gets InitFailException. If two first callers race, one create fails
     * with a NodeExists KeeperException, thrown as LoadKeyFailException.
     */
    public static User initTable(String tabname, int keyid, String... fieldname) throws Error.LoadKeyFailException, Error.InitFailException {
        try {
            LOG.info("[InitTable]" + tabname + ",keyid:" + keyid);

            String path = ROOT + "/" + tabname;
            ZooKeeper zk = getZookeeper();
            Stat stat = zk.exists(path, true);

            if (stat == null) {
                User u = new User(keyid, fieldname);
                zk.create(path, u.toBytes(), Key_ACL, CreateMode.PERSISTENT);
                LOG.info("[InitTable]" + path);
                return u;
            }
            byte[] bs = zk.getData(path, true, stat);
            User u = new User(bs);
            if (u.getKeyid() != keyid) {
                LOG.warn("[InitTable]表" + tabname + "已经被用户" + u.getKeyid() + "初始化");
                throw new Error.InitFailException("Repeat initialization");
            }
            boolean b = u.update(fieldname);
            if (b) {
                zk.setData(path, u.toBytes(), stat.getVersion());
            }
            return u;
        } catch (KeeperException | InterruptedException | ParseException e) {
            LOG.error("[InitTable]失败：" + e);
            throw new Error.LoadKeyFailException(e);
        }
    }

    /**
     * Returns the shared session, opening a new one when none exists or the old one is no longer
     * alive. Digest auth is added before anything is created, so ROOT, created here if missing,
     * gets an ACL tied to that identity.
     */
    public static synchronized ZooKeeper getZookeeper() throws Error.LoadKeyFailException {

        // 会话过期或连接关闭后重新连接
        if (Zoo_Keeper == null || !Zoo_Keeper.getState().isAlive()) {
            // Milliseconds, i.e. 60 seconds.
            int sessionTimeOut = 60000;

            try {
                Zoo_Keeper = new ZooKeeper(zookeeper_connectString, sessionTimeOut, new KeyWatcher());
                if (zookeeper_auth != null) {
                    Zoo_Keeper.addAuthInfo("digest", zookeeper_auth.getBytes(StandardCharsets.UTF_8));
                }
                Stat stat = Zoo_Keeper.exists(ROOT, false);
                if (stat == null) {
                    Zoo_Keeper.create(ROOT, "key_stores".getBytes(), Key_ACL, CreateMode.PERSISTENT);
                    LOG.info("[Init]创建根节点");
                }

            } catch (KeeperException | InterruptedException | IOException ex) {
                // 根节点没有检查成功，关闭连接，下次调用重新连接
                if (Zoo_Keeper != null) {
                    try {
                        Zoo_Keeper.close();
                    } catch (InterruptedException e) {
                    }
                    Zoo_Keeper = null;
                }
                throw new Error.LoadKeyFailException(ex);
            }
        }
        return Zoo_Keeper;
    }

    /**
     * Default watcher of the shared session, so it receives the one-shot watches set by exists,
     * getData and getChildren with true. Creation or data change of a node under ROOT refreshes
     * that table in Keys, for one keyid or for all its users.
     */
    public static class KeyWatcher implements Watcher {

        @Override
        public void process(WatchedEvent watchedEvent) {

            if (Watcher.Event.EventType.NodeDataChanged.equals(watchedEvent.getType()) || Watcher.Event.EventType.NodeCreated.equals(watchedEvent.getType())) {
                if (watchedEvent.getPath() != null && watchedEvent.getPath().startsWith(ROOT + "/")) {
                    LOG.info("[Watcher]Change " + watchedEvent.getPath());
                    // With the default root, "/sursen/orders/5" splits into ["", "sursen",
                    // "orders", "5"], so index 2 is the table and index 3 the keyid; a table node
                    // path has length 3 and takes the else branch.
                    String[] ss = watchedEvent.getPath().split("\\/");
                    String tabname = ss[2];
                    if (ss.length >= 4) {
                        String keyid = ss[3];
                        try {
                            int id = Integer.parseInt(keyid);
                            Keys.updateKey(tabname, id);
                            LOG.info("[Watcher]update key " + watchedEvent.getPath() + " OK");
                        } catch (Throwable e) {
                            LOG.error("[Watcher]update key " + watchedEvent.getPath() + ",err:" + e);
                        }
                    } else {
                        try {
                            Keys.updateKey(tabname);
                            LOG.info("[Watcher]update key " + watchedEvent.getPath() + " OK");
                        } catch (Throwable e) {
                            LOG.error("[Watcher]update key " + watchedEvent.getPath() + ",err:" + e);
                        }
                    }
                }

            }
        }

    }
}
