/*
 * Holds placement data for a rendered mark: a point and optional size, the page indexes it applies
 * to, and spacing and tiling settings. Point, size and index are fixed by the constructors. Line
 * space, character space, tiling and the x/y steps are set afterwards through setters that return
 * the same instance, so they chain. Anything the chosen constructor omits keeps Java defaults:
 * zero for numbers, false for tile.
 */
package com.dorvador.local.convert.model;

/**
 * 水印位置
 *
 */
public class MarkPosition {
    /**
     * Shared zero-length index array constant that can be passed to any constructor as index.
     */
    public static final int[] INDEX_ALL = new int[0];

    /**
     * These stay 0 when a constructor omits them, e.g. new MarkPosition(idx) leaves x, y, width
     * and height all 0.
     */
    private float x,y;
    private float width, height;
    //第几页
    private int[] index;
    //第几到第几页
    private Pair<Integer,Integer>[] pages;
    //水印行距
    private int lineSpace;
    //水印平铺x间隔
    private int xStep;
    //水印平铺y间隔
    private int yStep;
    //字间距
    private int charSpace;
    //是否平铺
    private boolean tile;

    public MarkPosition(int[] index) {
        this.index = index;
    }

    public MarkPosition(float x, float y, int[] index) {
        this.x = x;
        this.y = y;
        this.index = index;
    }

    public MarkPosition(float x, float y, float width, float height, int[] index) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.index = index;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public int[] getIndex() {
        return index;
    }

    public Pair<Integer, Integer>[] getPages() {
        return pages;
    }

    public int getLineSpace() {
        return lineSpace;
    }

    /**
     * Setters return this so calls chain, e.g. new
     * MarkPosition(idx).setTile(true).setXStep(40).setYStep(40).
     */
    public MarkPosition setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
        return this;
    }

    public int getCharSpace() {
        return charSpace;
    }

    public MarkPosition setCharSpace(int charSpace) {
        this.charSpace = charSpace;
        return this;
    }

    public boolean isTile() {
        return tile;
    }

    public MarkPosition setTile(boolean tile) {
        this.tile = tile;
        return this;
    }

    public int getYStep() {
        return yStep;
    }

    public MarkPosition setYStep(int verticalStep) {
        this.yStep = verticalStep;
        return this;
    }

    public int getXStep() {
        return xStep;
    }

    public MarkPosition setXStep(int horizontalStep) {
        this.xStep = horizontalStep;
        return this;
    }
}
