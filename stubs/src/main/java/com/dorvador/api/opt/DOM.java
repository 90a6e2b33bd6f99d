package com.dorvador.api.opt;

import com.dorvador.api.ApiException;
import com.dorvador.api.Doc;
import com.dorvador.api.Op;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stand-in for the licensed OFD engine: document operations. Every input keeps its values in its
 * own map.
 */
public class DOM {
    static final String FIELDS = "Doc_0/Fields.xml";

    public enum RangeType {
        all
    }

    /**
     * The number of pages.
     */
    public static final GetPageCount GetPageCount = new GetPageCount();

    public static class GetPageCount extends Op {
        @Override
        protected Object run(Doc doc, Object input) {
            return doc.pages.size();
        }
    }

    /**
     * The index, width and height (mm) of the page at the index given.
     */
    public static final GetPageInfo GetPageInfo = new GetPageInfo();

    public static class GetPageInfo extends Op {
        @Override
        protected Object run(Doc doc, Object input) throws Exception {
            int i = (Integer) input;
            Common.Range.indexes(new Common.Range().add(i), doc.pages.size());
            float[] s = Doc.size(doc.pages.get(i));
            return new Output(i, s[0], s[1]);
        }

        public static class Output {
            private final int index;
            private final float width, height;

            Output(int index, float width, float height) {
                this.index = index;
                this.width = width;
                this.height = height;
            }

            public int getIndex() {
                return index;
            }

            public float getWidth() {
                return width;
            }

            public float getHeight() {
                return height;
            }
        }
    }

    /**
     * Inserts all pages of another file at insertIndex (-1: at the end).
     */
    public static final InsertDocument InsertDocument = new InsertDocument();

    public static class InsertDocument extends Op {
        @Override
        protected Object run(Doc doc, Object input) throws Exception {
            Input in = (Input) input;
            int at = (Integer) in.get("insertIndex");
            doc.pages.addAll(at < 0 ? doc.pages.size() : at, Doc.open(new File((String) in.get("otherFile"))).pages);
            return true;
        }

        public enum Mode {
            OFDMerger
        }

        /**
         * Named like the enum, so that the enum reads through the operation's field, as in
         * {@code DOM.InsertDocument.Mode.OFDMerger}; static, so it is never dereferenced.
         */
        public static final Mode Mode = null;

        public static class Input extends HashMap<String, Object> {
            public Input() {
                put("mode", Mode.OFDMerger);
            }

            public void setOtherFile(String v) {
                put("otherFile", v);
            }

            public void setInsertIndex(int v) {
                put("insertIndex", v);
            }

            public void setPassword(String v) {
                put("password", v);
            }

            public void setRangeType(RangeType v) {
                put("rangeType", v);
            }

            public void setMode(Mode v) {
                put("mode", v);
            }
        }
    }

    /**
     * Inserts all pages of another file at insertToIndex, or at the end where it is not set.
     */
    public static final MergeDocument MergeDocument = new MergeDocument();

    public static class MergeDocument extends Op {
        @Override
        protected Object run(Doc doc, Object input) throws Exception {
            Input in = (Input) input;
            Integer at = (Integer) in.get("insertToIndex");
            doc.pages.addAll(at == null ? doc.pages.size() : at, Doc.open(new File((String) in.get("path"))).pages);
            return true;
        }

        public static class Input extends HashMap<String, Object> {
            public Input(String path) {
                put("path", path);
            }

            public void setInsertToIndex(int v) {
                put("insertToIndex", v);
            }
        }
    }

    /**
     * Writes one OFD for each step pages into the dest folder; gives the number of files.
     */
    public static final Split Split = new Split();

    public static class Split extends Op {
        @Override
        protected Object run(Doc doc, Object input) throws Exception {
            Input in = (Input) input;
            Map<?, ?> style = (Map<?, ?>) in.get("style");
            int step = (Integer) style.get("step"), n = 0;
            String name = FilenameUtils.getBaseName((String) in.get("src"));
            for (int i = 0; i < doc.pages.size(); i += step) {
                Doc part = new Doc();
                part.pages.addAll(doc.pages.subList(i, Math.min(i + step, doc.pages.size())));
                part.save(new File((String) style.get("dest"), name + "_" + n++ + ".ofd"));
            }
            return n;
        }

        public static class Input extends HashMap<String, Object> {
            public void setSrc(String v) {
                put("src", v);
            }

            public void setSrctype(String v) {
                put("srctype", v);
            }

            public void setStyle(Style v) {
                put("style", v);
            }

            public static class Style extends HashMap<String, Object> {
                public void setDest(String v) {
                    put("dest", v);
                }

                public void setDesttype(String v) {
                    put("desttype", v);
                }

                public void setFormat(String v) {
                    put("format", v);
                }

                public void setStep(int v) {
                    put("step", v);
                }
            }
        }
    }

    /**
     * Writes a template: blank A4 pages up to the highest page that the map names, and the fields,
     * each with its page, in Doc_0/Fields.xml.
     */
    public static final MakeTemplate MakeTemplate = new MakeTemplate();

    public static class MakeTemplate extends Op {
        @Override
        protected Object run(Doc doc, Object input) throws Exception {
            Input in = (Input) input;
            Map<?, ?> pages = (Map<?, ?>) in.get("map");
            Element fields = DocumentHelper.createElement("Fields");
            int last = -1;
            for (Object o : (List<?>) in.get("datas")) {
                Data data = (Data) o;
                Integer page = (Integer) pages.get(data.get("CustomDataName"));
                if (page == null) {
                    throw new ApiException("no page for field " + data.get("CustomDataName"));
                }
                Element f = fields.addElement("Field").addAttribute("Page", String.valueOf(page));
                for (Map.Entry<String, Object> e : data.entrySet()) {
                    f.addAttribute(e.getKey(), Doc.text(e.getValue()));
                }
                last = Math.max(last, page);
            }
            Doc template = new Doc();
            for (int i = 0; i <= last; i++) {
                template.addPage(Doc.A4[0], Doc.A4[1]);
            }
            template.entries.put(FIELDS, Doc.bytes(fields));
            template.save(new File((String) in.get("destFilePath")));
            return true;
        }

        /**
         * One form field.
         */
        public static class Data extends HashMap<String, Object> {
            public Data(String type, String boundary, String dataRef, String customDataName) {
                put("Type", type);
                put("Boundary", boundary);
                put("DataRef", dataRef);
                put("CustomDataName", customDataName);
            }
        }

        public static class Input extends HashMap<String, Object> {
            public void setDestFilePath(String v) {
                put("destFilePath", v);
            }

            public void setDatas(List<Data> v) {
                put("datas", v);
            }

            public void setMap(Map<String, Integer> v) {
                put("map", v);
            }
        }
    }

    /**
     * A Metadata of the DocInfo: its elements, and each CustomData by its Name.
     */
    public static final GetCustomTags GetCustomTags = new GetCustomTags();

    public static class GetCustomTags extends Op {
        @Override
        protected Object run(Doc doc, Object input) {
            Common.Metadata md = new Common.Metadata();
            for (Element e : doc.docInfo.elements()) {
                if (e.getName().equals("CustomDatas")) {
                    for (Element c : e.elements()) {
                        md.put(c.attributeValue("Name"), c.getText());
                    }
                } else {
                    md.put(e.getName(), e.getText());
                }
            }
            return md;
        }

        public enum Mode {
            SimpleMode
        }

        /**
         * Named like the enum, so that the enum reads through the operation's field, as in
         * {@code DOM.GetCustomTags.Mode.SimpleMode}; static, so it is never dereferenced.
         */
        public static final Mode Mode = null;

        public static class Input extends HashMap<String, Object> {
            public void setMode(Mode v) {
                put("mode", v);
            }
        }
    }

    /**
     * Exports the pages of the range: a PDF of blank pages that records the font strategy, or one
     * blank image a page named &lt;fileName&gt;_&lt;index&gt; (one multi-page file &lt;fileName&gt;
     * with oneFile).
     */
    public static final Export Export = new Export();

    public static class Export extends Op {
        @Override
        protected Object run(Doc doc, Object input) throws Exception {
            Input in = (Input) input;
            List<Integer> indexes = Common.Range.indexes(in.get("pageRange"), doc.pages.size());
            File out = (File) in.get("out");
            Common.ExportType type = (Common.ExportType) in.get("destType");
            if (type == Common.ExportType.PDF) {
                Map<?, ?> co = (Map<?, ?>) in.get("convertOptions");
                Object embed = co == null ? null : co.get("embedFontStrategy");
                doc.exportPdf(out, indexes, String.valueOf(embed == null ? Input.EmbedFontType.all : embed));
                return true;
            }
            Map<?, ?> options = in.containsKey("imageOptions") ? (Map<?, ?>) in.get("imageOptions") : new HashMap<>();
            Integer width = (Integer) options.get("imageWidth"), dpi = (Integer) options.get("dpi");
            List<BufferedImage> images = new ArrayList<>();
            for (int i : indexes) {
                float[] s = Doc.size(doc.pages.get(i));
                int w = width != null ? width : Math.round(s[0] * (dpi != null ? dpi : 96) / 25.4f);
                BufferedImage image = new BufferedImage(w, Math.round(w * s[1] / s[0]), BufferedImage.TYPE_INT_RGB);
                Graphics g = image.getGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.dispose();
                images.add(image);
            }
            String name = (String) in.get("fileName");
            if (Boolean.TRUE.equals(options.get("oneFile"))) {
                ImageWriter writer = ImageIO.getImageWritersByFormatName(type.name()).next();
                ImageOutputStream ios = ImageIO.createImageOutputStream(new File(out, name));
                try {
                    writer.setOutput(ios);
                    writer.prepareWriteSequence(null);
                    for (BufferedImage image : images) {
                        writer.writeToSequence(new IIOImage(image, null, null), null);
                    }
                    writer.endWriteSequence();
                } finally {
                    ios.close();
                    writer.dispose();
                }
                return true;
            }
            boolean done = true;
            for (int k = 0; k < images.size(); k++) {
                done &= ImageIO.write(images.get(k), type.name(), new File(out, name + "_" + indexes.get(k)));
            }
            return done;
        }

        /**
         * Named like the class, so that {@code DOM.Export.Input.EmbedFontType.all} reads through the
         * operation's field; static, so it is never dereferenced.
         */
        public static final Input Input = null;

        public static class Input extends HashMap<String, Object> {
            /**
             * Named like the enum, for the same reason as Export.Input.
             */
            public static final EmbedFontType EmbedFontType = null;

            public Input(File out) {
                put("out", out);
            }

            public void setPageRange(Common.Range v) {
                put("pageRange", v);
            }

            public void setDestType(Common.ExportType v) {
                put("destType", v);
            }

            public void setFileName(String v) {
                put("fileName", v);
            }

            public void setImageOptions(ImageOption v) {
                put("imageOptions", v);
            }

            public void setConvertOptions(ConvertOptions v) {
                put("convertOptions", v);
            }

            public enum EmbedFontType {
                all, keeporiginal
            }

            public static class ImageOption extends HashMap<String, Object> {
                public void setImageWidth(int v) {
                    put("imageWidth", v);
                }

                public void setDpi(int v) {
                    put("dpi", v);
                }

                public void setOneFile(boolean v) {
                    put("oneFile", v);
                }
            }

            public static class ConvertOptions extends HashMap<String, Object> {
                public void setEmbedFontStrategy(EmbedFontType v) {
                    put("embedFontStrategy", v);
                }
            }
        }
    }
}
