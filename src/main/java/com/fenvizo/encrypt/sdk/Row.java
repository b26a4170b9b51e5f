/*
 * A row handle that turns a table's keys into per-row and per-column keys. The constructor loads
 * the table keys through Keys and derives a row key from the table key and the row id. getField
 * combines that row key with the column key and wraps the value in the field type matching the
 * column's declared Java type.
 */
package com.fenvizo.encrypt.sdk;

import com.fenvizo.encrypt.sdk.type.Bytes;
import com.fenvizo.encrypt.sdk.type.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 表行对象。
 *
 */
public class Row<T> {

    private final Table tab;
    private final long id;
    private final byte[] lineKey;
    private final Keys.TableKey keys;

    /**
     * Row构造函数
     *
     * @param tab 表对象
     * @param id 行ID
     * @throws com.fenvizo.encrypt.sdk.Error.LoadKeyFailException 加载密钥异常
     * @throws Error.NoTablePermissionException 无表权限异常
     */
    protected Row(Table tab, long id) throws Error.LoadKeyFailException, Error.NoTablePermissionException {
        this.tab = tab;
        this.id = id;
        // Taken from the Keys cache, which loads from KeyStores on first use.
        keys = Keys.getKeys(tab);
        byte[] tabKey = keys.getTableKey();
        // A null table key means no stored copy decrypted for this table, so no row can be built.
        if (tabKey == null) {
            throw new Error.NoTablePermissionException("Table '" + tab.getTabName() + "' no permission.");
        }
        lineKey = Utils.makeRowKey(tabKey, id);

    }

    /**
     * 行对象获取字段对象
     *
     * @param fieldname 字段名，必须是表的字段名称之一，否则会抛出异常
     * @param fieldvalue 字段值，必须和表字段定义的值类型一致，否则会抛出异常
     * @return 行字段对象
     * @throws Error.InvalidFieldNameException 无效字段名异常
     * @throws Error.InvalidFieldValueException 无效字段值异常
     * @throws Error.NoFieldPermissionException 无字段权限异常
     */
    public Field<T> getField(String fieldname, T fieldvalue) throws Error.InvalidFieldNameException, Error.InvalidFieldValueException, Error.NoFieldPermissionException {
        FieldArgs args = tab.getFieldByName(fieldname);
        Class type = args == null ? null : args.getType();
        if (type == null) {
            throw new Error.InvalidFieldNameException("Field '" + fieldname + "' does not exist.");
        }
        // Null when the column has no key record or none of its copies decrypt, which leads to
        // NoFieldPermissionException below.
        byte[] fieldKey = keys.getColKey(fieldname);
        if (fieldKey != null) {
            byte[] key = Utils.makeColKey(lineKey, fieldKey);
            // The declared class is compared exactly; a value of a different type fails with
            // ClassCastException at its cast.
            if (type == Integer.class) {
                return (Field<T>) new com.fenvizo.encrypt.sdk.type.Integer((java.lang.Integer) fieldvalue, key);
            } else if (type == Long.class) {
                return (Field<T>) new com.fenvizo.encrypt.sdk.type.Long((java.lang.Long) fieldvalue, key);
            } else if (type == Short.class) {
                return (Field<T>) new com.fenvizo.encrypt.sdk.type.Short((java.lang.Short) fieldvalue, key);
            } else if (type == Byte.class) {
                return (Field<T>) new com.fenvizo.encrypt.sdk.type.Byte((java.lang.Byte) fieldvalue, key);
            } else if (type == Float.class) {
                return (Field<T>) new com.fenvizo.encrypt.sdk.type.Float((java.lang.Float) fieldvalue, key);
            } else if (type == Double.class) {
                return (Field<T>) new com.fenvizo.encrypt.sdk.type.Double((java.lang.Double) fieldvalue, key);
            } else if (type == java.lang.String.class) {
                return (Field<T>) new com.fenvizo.encrypt.sdk.type.String((java.lang.String) fieldvalue, key);
            } else if (type == java.sql.Timestamp.class) {
                // Timestamp columns also accept text in the pattern below, parsed in the JVM
                // default time zone; unparseable text becomes InvalidFieldValueException.
                if (fieldvalue instanceof java.lang.String) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        java.util.Date edate = sdf.parse((java.lang.String) fieldvalue);
                        return (Field<T>) new DateTime(new java.sql.Timestamp(edate.getTime()), key);
                    } catch (ParseException ex) {
                        throw new Error.InvalidFieldValueException(ex.getMessage());
                    }
                }
                return (Field<T>) new DateTime((java.sql.Timestamp) fieldvalue, key);
            } else if (type == java.sql.Date.class) {
                // Date columns accept text with only the date part, parsed the same way.
                if (fieldvalue instanceof java.lang.String) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        java.util.Date edate = sdf.parse((java.lang.String) fieldvalue);
                        return (Field<T>) new com.fenvizo.encrypt.sdk.type.Date(new java.sql.Date(edate.getTime()), key);
                    } catch (ParseException ex) {
                        throw new Error.InvalidFieldValueException(ex.getMessage());
                    }
                }
                return (Field<T>) new com.fenvizo.encrypt.sdk.type.Date((java.sql.Date) fieldvalue, key);
            } else if (type == Bytes.class) {
                return (Field<T>) new Bytes((byte[]) fieldvalue, key);

            }
            // Reached by any declared type not matched above, even when the column key exists.
            throw new UnsupportedOperationException("Not supported yet.");

        } else {
            throw new Error.NoFieldPermissionException("Field '" + fieldname + "' no permission.");
        }

    }

    /**
     * 获取行ID。
     *
     * @return 行ID
     */
    public long getId() {
        return id;
    }
}
