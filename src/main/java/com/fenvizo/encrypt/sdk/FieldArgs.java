/*
 * Holds a field's name and Java type, checking at construction that the type is one of ten
 * classes: wrapper numbers, String, Timestamp, Date or Bytes. Any other class, including
 * primitives such as int.class, throws UnsupportedOperationException; setType does not repeat this
 * check.
 */
package com.fenvizo.encrypt.sdk;

import com.fenvizo.encrypt.sdk.type.Bytes;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * 字段参数，仅接受支持的数据类型
 */
public class FieldArgs {
    // 名称
    private String name;

    // 类型
    private Class type;

    public FieldArgs(String name, Class type) {
        if (type != Byte.class && type != Bytes.class && type != Short.class
                && type != Integer.class
                && type != Timestamp.class
                && type != Date.class
                && type != Long.class
                && type != Float.class
                && type != Double.class
                && type != String.class) {
            throw new UnsupportedOperationException(name + ":" + type.getName() + " Not supported yet.");
        }
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class getType() {
        return type;
    }

    public void setType(Class type) {
        this.type = type;
    }
}
