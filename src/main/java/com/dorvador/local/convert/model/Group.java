/*
 * Adds a third, separately typed value to a key/value Pair, read back through type().
 */
package com.dorvador.local.convert.model;

/**
 * 分组信息
 *
 */
public class Group<K, V, T> extends Pair<K, V> {
    private T type;
    public Group(K k, V v, T type) {
        super(k, v);
        this.type = type;
    }

    public T type(){
        return type;
    }
}
