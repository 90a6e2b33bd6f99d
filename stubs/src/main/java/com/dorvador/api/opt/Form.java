package com.dorvador.api.opt;

import com.dorvador.api.Doc;
import com.dorvador.api.Op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Stand-in for the licensed OFD engine: form fields.
 */
public class Form {

    /**
     * A Metadata whose "fields" is a list of mutable maps, one a field of Doc_0/Fields.xml with
     * all its attributes.
     */
    public static final GetFields GetFields = new GetFields();

    public static class GetFields extends Op {
        @Override
        protected Object run(Doc doc, Object input) throws Exception {
            List<Map<String, Object>> fields = new ArrayList<>();
            byte[] xml = doc.entries.get(DOM.FIELDS);
            if (xml != null) {
                for (Element f : Doc.parse(xml).elements()) {
                    Map<String, Object> m = new HashMap<>();
                    for (Attribute a : f.attributes()) {
                        m.put(a.getName(), a.getValue());
                    }
                    fields.add(m);
                }
            }
            Common.Metadata md = new Common.Metadata();
            md.put("fields", fields);
            return md;
        }
    }
}
