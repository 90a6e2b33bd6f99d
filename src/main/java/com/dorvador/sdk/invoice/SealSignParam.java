/*
 * Mutable holder for a default seal position. The setters return this so calls chain, e.g. new
 * SealSignParam().setPage(1).setLeft(10). Unset fields stay 0, and no setter checks its range.
 */
package com.dorvador.sdk.invoice;

/**
 * 默认签章位置：页序、左边距、上边距、坐标类型、印章类型
 */
public class SealSignParam {
    private int page;
    private float left;
    private float top;
    private int coordinateType;
    private int sealType;

    public int getPage() {
        return page;
    }

    public SealSignParam setPage(int page) {
        this.page = page;
        return this;
    }

    public float getLeft() {
        return left;
    }

    public SealSignParam setLeft(float left) {
        this.left = left;
        return this;
    }

    public float getTop() {
        return top;
    }

    public SealSignParam setTop(float top) {
        this.top = top;
        return this;
    }

    public int getCoordinateType() {
        return coordinateType;
    }

    public SealSignParam setCoordinateType(int coordinateType) {
        this.coordinateType = coordinateType;
        return this;
    }

    public int getSealType() {
        return sealType;
    }

    public SealSignParam setSealType(int sealType) {
        this.sealType = sealType;
        return this;
    }

    @Override
    public String toString() {
        // Floats print in Java's default form, so a left of 10 shows as left=10.0.
        return "SealSignParam{" +
                "page=" + page +
                ", left=" + left +
                ", top=" + top +
                ", coordinateType=" + coordinateType +
                ", sealType=" + sealType +
                '}';
    }
}
