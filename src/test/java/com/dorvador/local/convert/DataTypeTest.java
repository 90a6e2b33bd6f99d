/*
 * Checks both DataType converters on short inputs.
 */
package com.dorvador.local.convert;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DataTypeTest {

    @Test
    void turnsJsonIntoXmlAndPassesXml() {
        String xml = DataType.JSON.convert("{\"a\":\"x<y\",\"b\":[1,2],\"c\":{\"d\":\"e\"}}");
        // endsWith leaves room for a prolog; an array repeats its element, nested objects nest,
        // and the < in a value is escaped.
        assertTrue(xml.endsWith("<Root><a>x&lt;y</a><b>1</b><b>2</b><c><d>e</d></c></Root>"), xml);
        assertEquals("<a/>", DataType.XML.convert("<a/>"));
        // A top-level array is refused.
        assertThrows(IllegalStateException.class, () -> DataType.JSON.convert("[1]"));
    }
}
