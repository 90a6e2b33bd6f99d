/*
 * Describes text to draw. It extends SimpleTextInfo's font name, size and colour with the text
 * itself, rotation, alignment, opacity and bold/italic flags. Text, font and rotation come from
 * the constructors, while alignment, opacity and style are set through setters that return this
 * for chaining.
 */
package com.dorvador.local.convert.model;

import com.dorvador.local.convert.Const;

import java.awt.Color;

/**
 * 文字信息封装
  */
public class TextInfo extends SimpleTextInfo {
    private String text;
    /**
     * Rotation defaults to 0 and alignments to null when not set.
     */
    //旋转角度 默认为0
    private int rotate;
    //x轴对齐方式
    private Const.XAlign xAlign;
    //y轴对齐方式
    private Const.YAlign yAlign;
    //透明度 默认100
    private int opacity = 100;

    //bold
    private boolean bold;

    //斜体
    private boolean italic;

    /**
     * Colour is passed up to the superclass as null in this overload.
     */
    public TextInfo(String text, String fontName, float fontSize) {
        super(fontName, fontSize, null);
        this.text = text;
    }

    public TextInfo(String text, String fontName, float fontSize, Color color) {
        super(fontName, fontSize, color);
        this.text = text;
    }

    public TextInfo(String text, String fontName, float fontSize, Color color, int rotate) {
        super(fontName, fontSize, color);
        this.text = text;
        this.rotate = rotate;
    }

    public String getText() {
        return text;
    }

    public int getRotate() {
        return rotate;
    }

    public Const.XAlign getXAlign() {
        return xAlign;
    }

    public Const.YAlign getYAlign() {
        return yAlign;
    }

    /**
     * Stored as given with no range check, so a value outside 0 to 100 passes through unchanged.
     */
    public TextInfo setOpacity(int opacity) {
        this.opacity = opacity;
        return this;
    }

    public TextInfo setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public boolean isItalic() {
        return italic;
    }

    public TextInfo setItalic(boolean italic) {
        this.italic = italic;
        return this;
    }

    public boolean isBold() {
        return bold;
    }

    public int getOpacity() {
        return opacity;
    }

    /**
     * Returns this so the two alignments chain, e.g. new TextInfo(t, f,
     * 12).setxAlign(a).setyAlign(b).
     */
    public TextInfo setxAlign(Const.XAlign xAlign) {
        this.xAlign = xAlign;
        return this;
    }

    public TextInfo setyAlign(Const.YAlign yAlign) {
        this.yAlign = yAlign;
        return this;
    }
}
