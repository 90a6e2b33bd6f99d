/*
 * Shorter name for Operate.Parameter; the constructor only hands the key and value on to it.
 */
package com.dorvador.local.convert.model;

import com.dorvador.local.convert.Operate;

/**
 * 键值对，即 Operate.Parameter：getK 取键，getV 取值
 *
 */
public class Pair<K, V> extends Operate.Parameter<K, V> {

    public Pair(K k, V v) {
        super(k, v);
    }
}
