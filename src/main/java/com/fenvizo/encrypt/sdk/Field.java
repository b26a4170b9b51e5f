/*
 * Pairs one column value with that row's key for the column; subclasses turn the value into a
 * cipher and back within the same type T, using that key.
 */
package com.fenvizo.encrypt.sdk;

/**
 * 行字段对象，持有字段值和该行该字段的密钥
 */
public abstract class Field<T> {

    private final T value;
    private final byte[] key;

    protected Field(T value, byte[] key) {
        this.value = value;
        this.key = key;
    }

    public T getValue() {
        return value;
    }

    public byte[] getKey() {
        return key;
    }

    public abstract T encrypt();

    public abstract T decrypt();
}
