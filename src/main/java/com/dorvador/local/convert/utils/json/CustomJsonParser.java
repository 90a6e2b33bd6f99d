package com.dorvador.local.convert.utils.json;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * JSON 转 XML 文档：由 JsonToXml 生成XML，再解析为 dom4j 文档
 *
 */
public class CustomJsonParser {

    /**
     * @param json JSON对象文本
     * @return 根节点为Root的XML文档
     */
    public Document parse(String json) {
        try {
            // JSON is first turned into XML text and then parsed. A parse failure becomes an
            // unchecked IllegalArgumentException that keeps the message and the cause.
            return DocumentHelper.parseText(new JsonToXml(json).convert());
        } catch (DocumentException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
