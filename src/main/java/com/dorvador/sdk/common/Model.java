/*
 * Pairs a template ID with its data string, the data's format and a hasnext value, forming one
 * entry for FormHelper's model-based conversion, plus an optional map of extra values. The fields
 * are package-private, so FormHelper reads them directly.
 */
package com.dorvador.sdk.common;

import com.dorvador.local.convert.DataType;

import java.util.HashMap;
import java.util.Map;

/**
 * 模板上的数据
 *
 */
public class Model {
    String tplID;
    String data;
    /**
     * XML unless a three- or four-argument constructor supplies another value, which may also be
     * null.
     */
    DataType dataType = DataType.XML;
    String hasnext;

    //拓展信息 用于部分自定义情况
    Map<String, Object> extend;

    public Model(String tplID, String data) {
        this.tplID = tplID;
        this.data = data;
    }

    public Model(String tplID, String data, DataType dataType) {
        this.tplID = tplID;
        this.data = data;
        this.dataType = dataType;
    }

    public Model(String tplID, String data, DataType dataType, String hasnext) {
        this.tplID = tplID;
        this.data = data;
        this.dataType = dataType;
        this.hasnext = hasnext;
    }

    public String getTplID() {
        return tplID;
    }

    public String getData() {
        return data;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getHasnext() {
        return hasnext;
    }

    /**
     * The map is created on first use. Putting an existing key replaces its value, and this is
     * returned for chaining.
     */
    public Model addExtend(String k, Object o) {
        if (extend == null) {
            extend = new HashMap<>();
        }
        extend.put(k, o);
        return this;
    }

    /**
     * Returns null both when nothing was ever added and when k is absent.
     */
    public Object getExtend(String k) {
        if (extend == null) {
            return null;
        }
        return extend.get(k);
    }
}
