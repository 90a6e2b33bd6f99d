/*
 * Immutable font choice for text: font name, size and java.awt.Color, fixed at construction with
 * no checks and read back through getters.
 */
package com.dorvador.local.convert.model;

import java.awt.Color;

/**
 * 文字字体信息
 *
 */
public class SimpleTextInfo {
    //字体名称
    private String fontName;
    //字号
    private float fontSize;
    //颜色
    private Color color;

    public SimpleTextInfo(String fontName, float fontSize, Color color) {
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.color = color;
    }

    public String getFontName() {
        return fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public Color getColor() {
        return color;
    }
}
