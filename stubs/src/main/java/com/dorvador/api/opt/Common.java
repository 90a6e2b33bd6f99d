package com.dorvador.api.opt;

import com.dorvador.api.ApiException;
import com.dorvador.api.Doc;
import com.dorvador.api.Op;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the licensed OFD engine: shared types, and saving a document.
 */
public class Common {

    /**
     * Writes the document (input: the File) as an OFD package; gives true.
     */
    public static final SaveTo SaveTo = new SaveTo();

    public static class SaveTo extends Op {
        @Override
        protected Object run(Doc doc, Object input) throws Exception {
            doc.save((File) input);
            return true;
        }
    }

    public enum ExportType {
        JPG, PNG, BMP, TIF, PDF
    }

    public enum WatermarkType {
        Text, Image
    }

    /**
     * 0-based indexes; {@link #ALL} is every one.
     */
    public static class Range {
        public static final Range ALL = new Range();
        private final List<Integer> list = new ArrayList<>();

        public Range add(int index) {
            list.add(index);
            return this;
        }

        /**
         * The indexes among count items; null is every one, and one out of range is an error.
         */
        static List<Integer> indexes(Object range, int count) throws ApiException {
            List<Integer> all = new ArrayList<>();
            if (range == null || range == ALL) {
                for (int i = 0; i < count; i++) {
                    all.add(i);
                }
                return all;
            }
            for (int i : ((Range) range).list) {
                if (i < 0 || i >= count) {
                    throw new ApiException("index out of range: " + i);
                }
            }
            return ((Range) range).list;
        }

        @Override
        public String toString() {
            return this == ALL ? "all" : list.toString().replaceAll("[\\[\\] ]", "");
        }
    }

    /**
     * Values by key.
     */
    public static class Metadata extends HashMap<String, Object> {
        public Object value(String key) {
            return get(key);
        }
    }

    /**
     * A watermark; every value is kept by its name.
     */
    public static class Watermark extends HashMap<String, Object> {

        public enum Style {
            Annot, Content
        }

        public void setStyle(Style v) {
            put("style", v);
        }

        public void setType(WatermarkType v) {
            put("type", v);
        }

        public void setText(String v) {
            put("text", v);
        }

        public void setFontName(String v) {
            put("fontName", v);
        }

        public void setFontSize(int v) {
            put("fontSize", v);
        }

        public void setBold(boolean v) {
            put("bold", v);
        }

        public void setItalic(boolean v) {
            put("italic", v);
        }

        public void setForeColor(java.awt.Color v) {
            put("foreColor", v);
        }

        public void setBackColor(java.awt.Color v) {
            put("backColor", v);
        }

        public void setX(String v) {
            put("x", v);
        }

        public void setY(String v) {
            put("y", v);
        }

        public void setWidth(int v) {
            put("width", v);
        }

        public void setHeight(int v) {
            put("height", v);
        }

        public void setRotate(int v) {
            put("rotate", v);
        }

        public void setOpacity(int v) {
            put("opacity", v);
        }

        public void setCharSpace(int v) {
            put("charSpace", v);
        }

        public void setLineSpace(int v) {
            put("lineSpace", v);
        }

        public void setPageTiling(boolean v) {
            put("pageTiling", v);
        }

        public void setHorizontalStep(int v) {
            put("horizontalStep", v);
        }

        public void setVerticalStep(int v) {
            put("verticalStep", v);
        }

        public void setVisible(boolean v) {
            put("visible", v);
        }

        public void setPrint(boolean v) {
            put("print", v);
        }

        public void setImageFile(String v) {
            put("imageFile", v);
        }

        public void putParameter(String key, String value) {
            put(key, value);
        }
    }
}
