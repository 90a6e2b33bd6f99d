package com.dorvador.local.convert;

import com.dorvador.local.convert.model.SealInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * X2Y 任务包：StandaloneHelper 将其写为 UTF-8 XML 后交给 X2Y 转换
 * <p>
 * 包内依次为：目标类型、文件、数据、印章、安全信封、附件、元数据；同类条目保持添加顺序。
 */
public class PacketMain {

    /**
     * 条目在包中的顺序
     */
    private static final String[] ORDER = {"File", "Data", "Seal", "Envelope", "Attach", "Metadata"};

    /**
     * 输出目标类型
     */
    public enum Target {
        OFD
    }

    private Target target;
    /**
     * Scratch holder for every entry in the order added. pack regroups them by ORDER, so calls to
     * different kinds may come in any order. Only the order within one kind is kept.
     */
    private Element entries = DocumentHelper.createElement("Entries");

    public PacketMain(Target target) {
        this.target = target;
    }

    /**
     * 添加文件
     *
     * @param id   条目id（可为null）
     * @param type 文件类型
     * @param file 文件
     */
    public PacketMain file(String id, String type, File file) {
        entry("File", id).addAttribute("type", type).addAttribute("path", file.getAbsolutePath());
        return this;
    }

    /**
     * 添加模板和数据文件
     *
     * @param id       条目id（可为null）
     * @param template OFD模板
     * @param data     XML数据文件
     * @param hasNext  续页标识
     */
    public PacketMain data(String id, File template, File data, String hasNext) {
        // Only the absolute path is written; the data file is not read here.
        data(id, template, hasNext).addAttribute("file", data.getAbsolutePath());
        return this;
    }

    /**
     * 添加模板和XML数据
     *
     * @param id       条目id（可为null）
     * @param template OFD模板
     * @param xml      XML数据
     * @param hasNext  续页标识
     */
    public PacketMain data(String id, File template, String xml, String hasNext) {
        // The XML goes in as element text, so the writer escapes its markup. It is not parsed or
        // checked here.
        data(id, template, hasNext).addText(xml);
        return this;
    }

    private Element data(String id, File template, String hasNext) {
        return entry("Data", id).addAttribute("template", template.getAbsolutePath()).addAttribute("hasNext", hasNext);
    }

    /**
     * 添加印章
     *
     * @param provider 印章服务
     * @param id       条目id（可为null）
     * @param info     印章信息
     */
    public PacketMain seal(String provider, String id, SealInfo info) {
        // Floats go through String.valueOf, e.g. 40f is written as "40.0"; a null type leaves the
        // type attribute out.
        entry("Seal", id).addAttribute("provider", provider)
                .addAttribute("type", info.getType() == null ? null : info.getType().name())
                .addAttribute("sealId", info.getSealId())
                .addAttribute("x", String.valueOf(info.getX()))
                .addAttribute("y", String.valueOf(info.getY()))
                .addAttribute("w", String.valueOf(info.getW()))
                .addAttribute("h", String.valueOf(info.getH()))
                .addAttribute("password", info.getPassword())
                .addAttribute("page", String.valueOf(info.getPage()));
        return this;
    }

    /**
     * 设置安全信封
     *
     * @param provider 服务
     * @param password 密码
     * @param pwdType  密码类型
     * @param start    生效日期（null为不限）
     * @param end      失效日期（null为不限）
     */
    public PacketMain envelope(String provider, String password, String pwdType, Date start, Date end) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; it formats in
        // the JVM default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Each call adds another Envelope entry; an earlier one is not replaced. The same holds
        // for setMetadata.
        entry("Envelope", null).addAttribute("provider", provider)
                .addAttribute("password", password)
                .addAttribute("pwdType", pwdType)
                .addAttribute("start", start == null ? null : df.format(start))
                .addAttribute("end", end == null ? null : df.format(end));
        return this;
    }

    /**
     * 添加附件
     *
     * @param name    附件名称
     * @param type    附件类型
     * @param file    附件文件
     * @param visible 是否可见
     */
    public PacketMain attach(String name, String type, File file, boolean visible) {
        entry("Attach", null).addAttribute("name", name)
                .addAttribute("type", type)
                .addAttribute("path", file.getAbsolutePath())
                .addAttribute("visible", String.valueOf(visible));
        return this;
    }

    /**
     * 设置元数据文件
     *
     * @param meta XML元数据文件
     */
    public PacketMain setMetadata(File meta) {
        entry("Metadata", null).addAttribute("path", meta.getAbsolutePath());
        return this;
    }

    /**
     * dom4j leaves out an attribute whose value is null, so a null id, hasNext, type or date adds
     * no attribute at all.
     */
    private Element entry(String name, String id) {
        return entries.addElement(name).addAttribute("id", id);
    }

    /**
     * 以UTF-8写出任务包并flush，不关闭输出流
     *
     * @param out 输出流
     * @throws IOException 写出失败
     */
    public void pack(OutputStream out) throws IOException {
        // Builds a fresh document on each call, so pack can be called more than once.
        Document doc = DocumentHelper.createDocument();
        // A null target throws here; e.g. OFD is written as target="OFD".
        Element root = doc.addElement("Packet").addAttribute("target", target.name());
        // Only kinds listed in ORDER are written, in that order.
        for (String name : ORDER) {
            for (Element e : entries.elements(name)) {
                // A copy is needed because each element is still a child of entries; adding it
                // directly would fail in dom4j, which allows only one parent per node.
                root.add(e.createCopy());
            }
        }
        // Unformatted, so inline data keeps its white space.
        XMLWriter writer = new XMLWriter(out, new OutputFormat(null, false, "UTF-8"));
        writer.write(doc);
        // The XMLWriter is flushed but not closed, since closing it would close the caller's
        // stream.
        writer.flush();
    }

    /**
     * 将任务包写入新的临时文件
     *
     * @return 临时文件
     * @throws IOException 写出失败
     */
    public File packFile() throws IOException {
        // The x2y_ prefix is how the tests find packets in the system temp folder; the caller must
        // delete the file.
        File file = File.createTempFile("x2y_", ".xml");
        OutputStream out = new FileOutputStream(file);
        try {
            pack(out);
        } finally {
            // Runs even when pack throws; an error from close itself is swallowed.
            IOUtils.closeQuietly(out);
        }
        return file;
    }
}
