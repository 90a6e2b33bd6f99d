/*
 * Turns input text into XML by its format: XML passes through unchanged, while JSON is parsed by a
 * new CustomJsonParser and rendered with asXML.
 */
package com.dorvador.local.convert;

import com.dorvador.local.convert.utils.json.CustomJsonParser;

public enum DataType {
    XML {
        @Override
        public String convert(String data) {
            return data;
        }
    },
    JSON {
        @Override
        public String convert(String data) {
            return new CustomJsonParser().parse(data).asXML();
        }
    };

    public abstract String convert(String data);
}
