/*
 * Describes a table by name, key name and named fields, and creates Row objects bound to this
 * table and a row id through newRow. addField rejects duplicate names.
 */
package com.fenvizo.encrypt.sdk;

import java.util.HashMap;
import java.util.Map;

//创建一个表类型, 用来生成表的加密行
public class Table {

    private final String TabName;
    private final String KeyName;
    private final Map<String, FieldArgs> fields;

    public Table(String tabName, String KeyName) {
        this.KeyName = KeyName;
        this.TabName = tabName;
        fields = new HashMap<>();
    }

    /**
     * A name that is already present throws IllegalArgumentException instead of replacing the
     * existing field.
     */
    public void addField(String FieldName, Class FieldType) {
        if (getFields().containsKey(FieldName)) {
            throw new IllegalArgumentException("Duplicate field name");
        }
        getFields().put(FieldName, new FieldArgs(FieldName, FieldType));
    }

    public FieldArgs getFieldByName(String name) {
        return getFields().get(name);
    }

    //添加新行
    public Row newRow(long id) throws Error.LoadKeyFailException, Error.NoTablePermissionException {
        return new Row(this, id);
    }

    public String getTabName() {
        return TabName;
    }

    public String getKeyName() {
        return KeyName;
    }

    /**
     * Returns the internal map itself, so puts made by callers skip addField's duplicate check.
     */
    public Map<String, FieldArgs> getFields() {
        return fields;
    }

}
