package com.dorvador.local.convert;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 文件与XML工具
 */
public class Utils {

    /**
     * 以UTF-8写入文本
     *
     * @param text 文本
     * @param file 目标文件
     * @throws IOException 写入失败
     */
    public static void store(String text, File file) throws IOException {
        // Overwrites any existing file; commons-io creates missing parent folders.
        FileUtils.writeStringToFile(file, text, "UTF-8");
    }

    /**
     * 创建支持命名空间的SAX解析器
     *
     * @return XMLReader
     * @throws ParserConfigurationException 解析器配置异常
     * @throws SAXException                 解析器创建异常
     */
    public static XMLReader createXMLReader() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With namespaces on, handlers get the namespace URI and local name, e.g. Page for
        // ofd:Page, rather than only the prefixed name.
        factory.setNamespaceAware(true);
        return factory.newSAXParser().getXMLReader();
    }
}
