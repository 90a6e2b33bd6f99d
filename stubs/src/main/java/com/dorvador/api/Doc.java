package com.dorvador.api;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the licensed OFD engine: one document, read from and written to an OFD zip
 * package. It renders nothing: its pages are blank, of their size. The converter stand-in (X2Y)
 * builds its documents with it too.
 */
public class Doc {
    /**
     * A4 in mm, for pages whose size nothing gives.
     */
    public static final float[] A4 = {210, 297};
    private static final float PT = 72 / 25.4f;
    private static final Pattern PAGE = Pattern.compile("Doc_0/Pages/Page_(\\d+)/Content.xml");
    private static final String SIGNS = "Doc_0/Signs/Signatures.xml";

    /**
     * Each page's Content.xml root; its first PhysicalBox gives its size.
     */
    public final List<Element> pages = new ArrayList<>();
    /**
     * The signatures, each with all its values as attributes.
     */
    public final List<Element> signs = new ArrayList<>();
    /**
     * The package's other entries by path, kept as they are.
     */
    public final Map<String, byte[]> entries = new LinkedHashMap<>();
    /**
     * The DocInfo of OFD.xml.
     */
    public Element docInfo = DocumentHelper.createElement("DocInfo");

    /**
     * Opens an OFD, a PDF (one blank page a page), or any other file as one blank A4 page.
     */
    public static Doc open(File file) throws ApiException {
        if (file == null || !file.isFile()) {
            throw new ApiException("file not found: " + file);
        }
        Doc doc = new Doc();
        try {
            byte[] head = new byte[4];
            InputStream in = new FileInputStream(file);
            try {
                IOUtils.read(in, head);
            } finally {
                in.close();
            }
            String magic = new String(head, StandardCharsets.ISO_8859_1);
            if (magic.startsWith("PK")) {
                doc.readOfd(file);
            } else if (magic.equals("%PDF")) {
                PDDocument pdf = PDDocument.load(file);
                try {
                    for (PDPage p : pdf.getPages()) {
                        doc.addPage(p.getMediaBox().getWidth() / PT, p.getMediaBox().getHeight() / PT);
                    }
                } finally {
                    pdf.close();
                }
            } else {
                doc.addPage(A4[0], A4[1]);
            }
        } catch (Exception e) {
            throw new ApiException(file + ": " + e);
        }
        return doc;
    }

    private void readOfd(File file) throws Exception {
        TreeMap<Integer, Element> numbered = new TreeMap<>();
        float[] size = A4;
        ZipFile zip = new ZipFile(file);
        try {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                ZipEntry ze = en.nextElement();
                if (ze.isDirectory()) {
                    continue;
                }
                String name = ze.getName();
                byte[] b = IOUtils.toByteArray(zip.getInputStream(ze));
                Matcher m = PAGE.matcher(name);
                if (m.matches()) {
                    numbered.put(Integer.valueOf(m.group(1)), parse(b));
                } else if (name.equals("OFD.xml")) {
                    Element info = find(parse(b), "DocInfo");
                    if (info != null) {
                        docInfo = info.createCopy();
                    }
                } else if (name.equals("Doc_0/Document.xml")) {
                    size = size(parse(b), A4);
                } else if (name.equals(SIGNS)) {
                    for (Element s : parse(b).elements()) {
                        signs.add(s.createCopy());
                    }
                } else {
                    entries.put(name, b);
                }
            }
        } finally {
            zip.close();
        }
        for (Element p : numbered.values()) {
            if (find(p, "PhysicalBox") == null) {
                box(p.addElement("Area"), size);
            }
            pages.add(p);
        }
    }

    /**
     * Adds a blank page of that size (mm) at the end.
     */
    public void addPage(float width, float height) {
        Element page = DocumentHelper.createElement("Page");
        box(page.addElement("Area"), new float[]{width, height});
        pages.add(page);
    }

    private static void box(Element area, float[] size) {
        area.addElement("PhysicalBox").setText("0 0 " + size[0] + " " + size[1]);
    }

    /**
     * The page's size in mm.
     */
    public static float[] size(Element page) {
        return size(page, A4);
    }

    private static float[] size(Element e, float[] otherwise) {
        Element box = find(e, "PhysicalBox");
        if (box == null) {
            return otherwise;
        }
        String[] v = box.getTextTrim().split("\\s+");
        return new float[]{Float.parseFloat(v[2]), Float.parseFloat(v[3])};
    }

    /**
     * The first element of that local name, depth first, or null.
     */
    private static Element find(Element e, String name) {
        if (e.getName().equals(name)) {
            return e;
        }
        for (Element c : e.elements()) {
            Element f = find(c, name);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Adds a CustomData of that name to the DocInfo.
     */
    public void custom(String name, String value) {
        Element datas = docInfo.element("CustomDatas");
        if (datas == null) {
            datas = docInfo.addElement("CustomDatas");
        }
        datas.addElement("CustomData").addAttribute("Name", name).setText(value);
    }

    /**
     * Records a signature with the values given (all but the password) and a digest of the pages
     * as they are now.
     *
     * @return the signature's index
     */
    public int sign(Map<String, ?> values) throws Exception {
        Element s = DocumentHelper.createElement("Signature").addAttribute("index", String.valueOf(signs.size()));
        for (Map.Entry<String, ?> e : values.entrySet()) {
            if (e.getValue() != null && !e.getKey().equals("password")) {
                s.addAttribute(e.getKey(), text(e.getValue()));
            }
        }
        s.addAttribute("digest", digest());
        signs.add(s);
        return signs.size() - 1;
    }

    /**
     * Hex SHA-256 of the pages' content.
     */
    public String digest() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Element p : pages) {
            md.update(p.asXML().getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * A value as attribute text; a colour as its hex RGB.
     */
    public static String text(Object v) {
        if (v instanceof Color) {
            return String.format("#%06x", ((Color) v).getRGB() & 0xffffff);
        }
        return String.valueOf(v);
    }

    /**
     * Writes a PDF of blank pages of the pages' sizes, recording the font strategy in its
     * document information.
     */
    public void exportPdf(File out, List<Integer> indexes, String embedFontType) throws IOException {
        PDDocument pdf = new PDDocument();
        try {
            for (int i : indexes) {
                float[] s = size(pages.get(i));
                pdf.addPage(new PDPage(new PDRectangle(s[0] * PT, s[1] * PT)));
            }
            pdf.getDocumentInformation().setCustomMetadataValue("EmbedFontType", embedFontType);
            pdf.save(out);
        } finally {
            pdf.close();
        }
    }

    /**
     * Saves the document as an OFD package.
     */
    public void save(File out) throws IOException {
        OutputStream os = new FileOutputStream(out);
        try {
            write(os);
        } finally {
            os.close();
        }
    }

    /**
     * Writes the document as an OFD package; the stream stays open.
     */
    public void write(OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        Element ofd = DocumentHelper.createElement("OFD").addAttribute("Version", "1.0");
        Element body = ofd.addElement("DocBody");
        body.add(docInfo.createCopy());
        body.addElement("DocRoot").setText("Doc_0/Document.xml");
        put(zip, "OFD.xml", bytes(ofd));
        Element doc = DocumentHelper.createElement("Document");
        box(doc.addElement("CommonData").addElement("PageArea"), pages.isEmpty() ? A4 : size(pages.get(0)));
        Element list = doc.addElement("Pages");
        for (int i = 0; i < pages.size(); i++) {
            String loc = "Pages/Page_" + i + "/Content.xml";
            list.addElement("Page").addAttribute("ID", String.valueOf(i)).addAttribute("BaseLoc", loc);
            put(zip, "Doc_0/" + loc, bytes(pages.get(i)));
        }
        put(zip, "Doc_0/Document.xml", bytes(doc));
        if (!signs.isEmpty()) {
            Element s = DocumentHelper.createElement("Signatures");
            for (Element e : signs) {
                s.add(e.createCopy());
            }
            put(zip, SIGNS, bytes(s));
        }
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            put(zip, e.getKey(), e.getValue());
        }
        zip.finish();
        zip.flush();
    }

    private static void put(ZipOutputStream zip, String name, byte[] b) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(b);
        zip.closeEntry();
    }

    /**
     * An element as a UTF-8 XML file.
     */
    public static byte[] bytes(Element e) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + e.asXML()).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The root element of an XML file.
     */
    public static Element parse(byte[] xml) throws Exception {
        return new SAXReader().read(new ByteArrayInputStream(xml)).getRootElement();
    }
}
