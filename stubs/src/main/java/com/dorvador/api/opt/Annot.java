package com.dorvador.api.opt;

import com.dorvador.api.Doc;
import com.dorvador.api.Op;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the licensed OFD engine: annotations.
 */
public class Annot {

    /**
     * Records the watermark, with all its values, on each page of the range; false when the range
     * holds no page.
     */
    public static final AddWatermark AddWatermark = new AddWatermark();

    public static class AddWatermark extends Op {
        @Override
        protected Object run(Doc doc, Object input) throws Exception {
            Input in = (Input) input;
            List<Integer> indexes = Common.Range.indexes(in.get("pageRange"), doc.pages.size());
            for (int i : indexes) {
                Element w = doc.pages.get(i).addElement("Watermark");
                for (Map.Entry<String, Object> e : ((Common.Watermark) in.get("watermark")).entrySet()) {
                    w.addAttribute(e.getKey(), Doc.text(e.getValue()));
                }
            }
            return !indexes.isEmpty();
        }

        public static class Input extends HashMap<String, Object> {
            public void setPageRange(Common.Range v) {
                put("pageRange", v);
            }

            public void setWatermark(Common.Watermark v) {
                put("watermark", v);
            }
        }
    }
}
