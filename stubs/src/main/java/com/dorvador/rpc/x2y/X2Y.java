package com.dorvador.rpc.x2y;

import com.dorvador.api.API;
import com.dorvador.api.Doc;
import com.dorvador.api.opt.Common;
import com.dorvador.api.opt.DOM;

import java.io.File;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the X2Y converter, the layout engine that puts data on templates. It lays out
 * nothing: it builds the output OFD from the packet that PacketMain wrote, through the engine
 * stand-in's {@link Doc}.
 */
public class X2Y {
    private static final X2Y INSTANCE = new X2Y();
    private boolean down;

    public static X2Y instance() {
        return INSTANCE;
    }

    /**
     * Builds the OFD of the packet file into outPath.
     */
    public void shift(String name, String packetPath, String outPath, String... args) throws Exception {
        build(name, new SAXReader().read(new File(packetPath))).save(new File(outPath));
    }

    /**
     * Builds the OFD of the packet text into the stream, which stays open.
     */
    public void shiftNotFall(String name, String packetXml, OutputStream out, String... args) throws Exception {
        build(name, DocumentHelper.parseText(packetXml)).write(out);
    }

    /**
     * Converts inPath into the type named: ofd or pdf.
     */
    public void shiftWithType(String type, String inPath, String outPath, String... args) throws Exception {
        check();
        Doc doc = Doc.open(new File(inPath));
        if ("ofd".equalsIgnoreCase(type)) {
            doc.save(new File(outPath));
        } else if ("pdf".equalsIgnoreCase(type)) {
            DOM.Export.Input in = new DOM.Export.Input(new File(outPath));
            in.setDestType(Common.ExportType.PDF);
            new API(doc).call(DOM.Export, in);
        } else {
            throw new IllegalArgumentException("unsupported type: " + type);
        }
    }

    /**
     * Stops the converter: calls after it throw.
     */
    public void shutdown() {
        down = true;
    }

    private void check() {
        if (down) {
            throw new IllegalStateException("X2Y has been shut down");
        }
    }

    private Doc build(String name, Document packet) throws Exception {
        check();
        if (!"formbuilder".equals(name)) {
            throw new IllegalArgumentException("unknown converter: " + name);
        }
        Element root = packet.getRootElement();
        Element file = root.element("File");
        Doc doc = file == null ? new Doc() : Doc.open(new File(file.attributeValue("path")));
        int n = 0;
        for (Element d : root.elements("Data")) {
            doc.pages.addAll(Doc.open(new File(d.attributeValue("template"))).pages);
            String path = d.attributeValue("file");
            String xml = path == null ? d.getText() : FileUtils.readFileToString(new File(path), "UTF-8");
            Element data = DocumentHelper.createElement("Data").addAttribute("hasNext", d.attributeValue("hasNext"));
            data.add(DocumentHelper.parseText(xml).getRootElement().createCopy());
            doc.entries.put("Doc_0/Datas/Data_" + n++ + ".xml", Doc.bytes(data));
        }
        for (Element a : root.elements("Attach")) {
            File f = new File(a.attributeValue("path"));
            doc.entries.put("Doc_0/Attachs/" + a.attributeValue("name") + "." + a.attributeValue("type"), FileUtils.readFileToByteArray(f));
        }
        for (Element s : root.elements("Seal")) {
            Map<String, String> values = new LinkedHashMap<>();
            values.put("kind", "seal");
            for (Attribute a : s.attributes()) {
                values.put(a.getName(), a.getValue());
            }
            doc.sign(values);
        }
        Element envelope = root.element("Envelope");
        if (envelope != null) {
            doc.entries.put("Doc_0/Envelope.xml", Doc.bytes(envelope.createCopy()));
        }
        Element meta = root.element("Metadata");
        if (meta != null) {
            for (Element e : new SAXReader().read(new File(meta.attributeValue("path"))).getRootElement().elements()) {
                doc.custom(e.getName(), e.getText());
            }
        }
        return doc;
    }
}
