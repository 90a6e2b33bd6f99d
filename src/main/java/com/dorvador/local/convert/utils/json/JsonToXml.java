/*
 * Turns a JSON object into an XML string wrapped in a Root element. The constructor parses the
 * text with Gson. convert then walks the tree recursively through classify, which dispatches
 * arrays, objects and primitives and decides whether to wrap a value in an element named after its
 * key. All output goes into one StringBuilder held by the instance.
 */
package com.dorvador.local.convert.utils.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;

/**
 * JSON to XML
 *
 */
@Deprecated
public class JsonToXml {
    private static final String FL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String ES = "<{0}{1}>";
    private static final String EE = "</{0}>";
    private static final String DF = "";
    private static final String ARRT = " {0}=\"{1}\"";
    private static final String RT = "Root";
    /**
     * Seeded with the XML declaration; each convert call appends to this same builder.
     */
    private StringBuilder sb = new StringBuilder(FL);
    private String json;
    private JsonElement jsonObject;

    public JsonToXml(String json) {
        this.json = json;
        // getAsJsonObject throws IllegalStateException when the top-level JSON is an array or
        // primitive, so only objects are accepted.
        jsonObject = new JsonParser().parse(json).getAsJsonObject();
    }

    public String convert() {
        sb.append(format(RT, false));
        // The top object is passed with ape false, so its members sit directly inside Root, e.g.
        // {"k":"v"} yields <Root><k>v</k></Root> after the declaration.
        classify(jsonObject, null, false);
        sb.append(format(RT, true));
        return sb.toString();
    }

    /**
     * ape says whether to wrap the value in a name element. A JSON null matches no branch, so as
     * an object member it becomes an empty element, e.g. {"a":null} gives <a></a>.
     */
    private void classify(JsonElement e, String name, boolean ape) {
        if (ape) {
            sb.append(format(name, false));
        }
        if (e.isJsonArray()) {
            convertJsonArray(e.getAsJsonArray(), name);
        } else if (e.isJsonObject()) {
            convertJsonObject(e.getAsJsonObject());
        } else if (e.isJsonPrimitive()) {
            convertJsonPrimitive(e.getAsJsonPrimitive());
        }
        if (ape) {
            sb.append(format(name, true));
        }
    }

    private void convertJsonArray(JsonArray e, String name) {
        for (int i = 0; i < e.size(); i++) {
            JsonElement arrayElement = e.get(i);
            classify(arrayElement, name, true);
        }
    }

    private void convertJsonObject(JsonObject e) {
        Set<Map.Entry<String, JsonElement>> set = e.entrySet();
        for (Map.Entry<String, JsonElement> s : set) {
            JsonElement je = s.getValue();
            // Arrays are not wrapped here because convertJsonArray wraps each element with the key
            // instead, e.g. {"a":[1,2]} gives <a>1</a><a>2</a> rather than one a element around
            // both.
            classify(je, s.getKey(), !je.isJsonArray());
        }
    }

    private void convertJsonPrimitive(JsonPrimitive e) {
        // 转义文本中的 XML 特殊字符
        sb.append(e.getAsString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }

    /**
     * Builds a start or end tag, e.g. format("a", false) gives <a> and format("a", true) gives
     * </a>. Attribute pairs with a null key or value are skipped, and the calls shown pass none.
     */
    private String format(String name, boolean isEnd, Pair<String, String>... attr) {
        String at = DF;
        if (attr != null && attr.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (Pair<String, String> p : attr) {
                if (p.getKey() == null || p.getValue() == null) {
                    continue;
                }
                sb.append(MessageFormat.format(ARRT, p.getKey(), p.getValue()));
            }
            at = sb.toString();
        }
        String result;
        if (!isEnd) {
            result = MessageFormat.format(ES, name, at);
        } else {
            result = MessageFormat.format(EE, name);
        }
        return result;
    }

    class Pair<K, V> {
        private K k;
        private V v;

        Pair(K k, V v) {
            this.k = k;
            this.v = v;
        }

        K getKey() {
            return k;
        }

        V getValue() {
            return v;
        }
    }
}
