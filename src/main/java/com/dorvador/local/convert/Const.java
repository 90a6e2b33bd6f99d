/*
 * Alignment choices, one enum per axis; both define Center, so refer to it through the enum name.
 */
package com.dorvador.local.convert;

/**
 * 常量定义
 */
public class Const {

    /**
     * 水平对齐方式
     */
    public enum XAlign {
        Left, Right, Center
    }

    /**
     * 垂直对齐方式
     */
    public enum YAlign {
        Top, Bottom, Center
    }
}
