/*
 * Immutable description of one seal placement: type, seal id, the box x, y, w, h, a password and a
 * page. PacketMain.seal reads every getter and writes each value as an attribute of a Seal entry.
 * It turns the floats and the page into text with String.valueOf, so a height of 40 becomes
 * "40.0".
 */
package com.dorvador.local.convert.model;

/**
 * 印章信息：印章类型、印章ID、位置（x、y、宽、高）、密码和页序
 *
 */
public class SealInfo {

    /**
     * 印章类型
     */
    public enum NativeType {
        Normal
    }

    private NativeType type;
    private String sealId;
    private float x, y;
    private float w, h;
    private String password;
    private int page;

    public SealInfo(NativeType type, String sealId, float x, float y, float w, float h, String password, int page) {
        this.type = type;
        this.sealId = sealId;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.password = password;
        this.page = page;
    }

    public NativeType getType() {
        return type;
    }

    public String getSealId() {
        return sealId;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getW() {
        return w;
    }

    public float getH() {
        return h;
    }

    public String getPassword() {
        return password;
    }

    public int getPage() {
        return page;
    }
}
