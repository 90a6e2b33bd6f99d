/*
 * Turns invoice XML into fixed-layout OFD documents and exports them to PDF or images. A static
 * block loads a bundled properties file into the shared cache and parses default seal placements.
 * init then sets the template folder ROOT, overlays an optional properties file from it and sets
 * up Operate. init must run before any conversion, since findTemplate fails while ROOT is null.
 * Every convertForm variant reduces to the File variant, which adds a title element to the data,
 * fills the matching template and can add a seal. The PDF and image variants then export that OFD
 * through Operate, and temporary files are removed in finally blocks or when returned streams
 * close.
 */
package com.dorvador.sdk.invoice;

import com.dorvador.api.ApiException;
import com.dorvador.local.convert.Operate;
import com.dorvador.local.convert.PacketMain;
import com.dorvador.local.convert.StandaloneHelper;
import com.dorvador.local.convert.Utils;
import com.dorvador.local.convert.model.SealInfo;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 版式发票转换
 */
public class LocalHelper {
    private static Logger log = LoggerFactory.getLogger(LocalHelper.class);
    /**
     * Parent of the per-call UUID folders that the list-returning exportImage writes page images
     * into.
     */
    private static final File tmpdir =
            new File(
                    System.getProperty("java.io.tmpdir"));

    private static final String RESULT_NAME = "result";
    /**
     * Prefix "result_" that the sort below strips from page file names before parsing the page
     * number.
     */
    private static final String RESULT_FIX = RESULT_NAME.concat("_");
    public static final int CODE_OK = 0;

    private static LocalHelper lh = new LocalHelper();
    /**
     * Default seal placements parsed from the SealInfo property and handed out by
     * invoiceConvertForm. Null when the property is absent or empty.
     */
    private static SealSignParam[] defSSP;

    /**
     * Holds every trimmed key from both properties files, and keys loaded by init overwrite the
     * bundled ones. getTitle and the seal geometry read from it.
     */
    private static ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    /**
     * Template folder set by init. Stays null until init gets past its folder check, which makes
     * findTemplate throw.
     */
    private static File ROOT;

    private static StandaloneHelper sh;

    public static LocalHelper instance() {
        return lh;
    }

    private LocalHelper() {
    }

    static {
        Reader in = null;
        Properties p = new Properties();
        try {

            // Every entry is copied into cache, not only SealInfo.
            p.load(in = new InputStreamReader(StandaloneHelper.class.getResourceAsStream("/invoice/invoice.properties"), "utf-8"));
            String sp = p.getProperty("SealInfo");
            for (Map.Entry<Object, Object> en : p.entrySet()) {
                cache.put(en.getKey().toString().trim(), en.getValue().toString().trim());
            }

            if (sp != null && sp.length() > 0) {
                // Entries are separated by semicolons and fields by commas, each field at the
                // position given by its SSE code. Example: "1,10.5,20,0,1" gives page 1, left
                // 10.5, top 20, coordinate type 0, seal type 1.
                String[] dls = sp.split("[;]");
                if (dls.length > 0) {
                    // The array is sized before parsing. If an entry has fewer than five fields or
                    // a bad number, the exception reaches the catch below and the later slots stay
                    // null.
                    defSSP = new SealSignParam[dls.length];
                    for (int i = 0; i < dls.length; i++) {
                        String[] d = dls[i].split("[,]");
                        SealSignParam info = new SealSignParam();
                        info.setPage(SSE.page.getNumber(d[SSE.page.getCode()]).intValue());
                        info.setLeft(SSE.left.getNumber(d[SSE.left.getCode()]).floatValue());
                        info.setTop(SSE.top.getNumber(d[SSE.top.getCode()]).floatValue());
                        info.setCoordinateType(SSE.coordinateType.getNumber(d[SSE.coordinateType.getCode()]).intValue());
                        info.setSealType(SSE.sealType.getNumber(d[SSE.sealType.getCode()]).intValue());
                        defSSP[i] = info;
                    }
                }

            }

        } catch (Exception e) {
            // A missing resource or parse error is only logged. The class still loads, and sh is
            // still set below.
            log.error(e.getMessage());

        } finally {
            IOUtils.closeQuietly(in);
        }

        sh = StandaloneHelper.instance();

    }

    /**
     * Synchronized so concurrent calls do not interleave their cache writes and ROOT assignment.
     */
    public static synchronized void init(File root) throws IOException {
        // Rejects null, a missing path, a plain file and an empty folder.
        if (root == null || !root.exists() || !root.isDirectory() || root.list().length <= 0) {
            throw new FileNotFoundException("文件不存在或者文件不是个文件夹或者文件夹不存在文件！");
        }

        ROOT = root;
        File p = new File(root, "invoice.properties");
        // An absent or unreadable file is skipped without error, leaving the bundled values in
        // place.
        if (p.exists() && p.canRead()) {
            log.info("invoice.properties path = " + p.getAbsolutePath());
            Properties prp = new Properties();
            Reader in = null;
            try {
                prp.load(in = new InputStreamReader(new FileInputStream(p), "utf-8"));
                for (Map.Entry<Object, Object> en : prp.entrySet()) {
                    cache.put(en.getKey().toString().trim(), en.getValue().toString().trim());
                }
            } finally {
                // A load exception propagates out of init, with the reader closed.
                IOUtils.closeQuietly(in);
            }
            log.debug("parameters = " + cache.toString());
        }

        try {
            String in, apiLogL;
            // Operate is set up with the log level and item name from cache. A failure here is
            // logged only, so init returns normally with ROOT already set.
            Operate.init(root, (apiLogL = cache.get("api.log.level")), (in = cache.get("item.name")), null);
        } catch (Exception e) {
            log.error("init api failed !", e);
        }

    }

    /**
     * 版式文件转换
     *
     * @param data     待转换的发票数据
     * @param id       发票类型编码
     * @param areaCode 表示地区编码
     * @param es       加盖电子签章信息
     * @param out      转换完成后输出位置
     * @throws Exception
     */
    public static void convertForm(String data, String id, String areaCode, Extend.EleSeal es, File out) throws Exception {
        // The title is resolved before the try, so an unknown area code or invoice ID fails before
        // any template lookup.
        //根据不同地区编码生成不同的发票标题
        File nd = retuneData(data, getTitle(areaCode, id));
        // Two data files are used: nd, with the title element, fills the template, while d keeps
        // the unmodified XML and is attached as original_invoice.
        File d = File.createTempFile("data_", ".d");
        try {
            Utils.store(data, d);
            PacketMain pm = new PacketMain(PacketMain.Target.OFD);

            // findTemplate throws when ROOT is unset or the template file is absent; the finally
            // still removes both temporary files.
            pm.data(null, findTemplate(id), nd, "(详见销货清单)");
            pm.attach("original_invoice", "xml", d, false);
            if (es != null) {
                // Seal box geometry comes from the seal.x, seal.y, seal.w and seal.h properties.
                // If one is missing or not a number, parsing throws before any seal is added.
                float x = Float.valueOf(cache.get("seal.x")), y = Float.valueOf(cache.get("seal.y")), w = Float.valueOf(cache.get("seal.w")), h = Float.valueOf(cache.get("seal.h"));
                SealInfo info = new SealInfo(SealInfo.NativeType.Normal, es.getSealID(), x, y, w, h, es.getPassword(), 0);
                pm.seal(es.getName(), null, info);
            }
            // The temporary inputs are deleted only after this returns or throws.
            sh.formbuilder(pm, out);
        } finally {
            d.delete();
            nd.delete();
        }
    }

    /**
     * 版式文件转换
     *
     * @param data     待转换的发票数据
     * @param id       发票类型编码
     * @param areaCode 表示地区编码
     * @param es       加盖电子签章信息
     * @param out      转换完成后输出流
     * @throws Exception
     */
    public static void convertForm(String data, String id, String areaCode, Extend.EleSeal es, OutputStream out) throws Exception {
        // Builds into a temp file first and then copies it. out itself is not closed here.
        File c = File.createTempFile("cache_", ".c");
        try {
            convertForm(data, id, areaCode, es, c);
            // When no readable file was produced, nothing is copied.
            if (c.exists() && c.canRead()) {
                InputStream in = new FileInputStream(c);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
        } finally {
            FileUtils.deleteQuietly(c);
        }
    }

    /**
     * 版式文件转换，返回输入流
     *
     * @param data     待转换的发票数据
     * @param id       发票类型编码
     * @param areaCode 表示地区编码
     * @param es       加盖电子签章信息
     * @throws Exception
     */
    static InputStream convertForm(String data, String id, String areaCode, Extend.EleSeal es) throws Exception {
        // Ownership of the temp file passes to the returned stream, which deletes it on close; a
        // null return means no readable output, and then the file is deleted here.
        File c = File.createTempFile("cache_", ".c");
        try {
            convertForm(data, id, areaCode, es, c);
        } catch (Exception e) {
            FileUtils.deleteQuietly(c);
            throw e;
        }
        if (c.exists() && c.canRead()) {
            return new LCIS(c) {
                @Override
                protected void afterClose() {
                    f.delete();
                }
            };
        }
        FileUtils.deleteQuietly(c);
        return null;

    }

    /**
     * 发票转PDF
     *
     * @param data     待转换的发票数据
     * @param id       发票类型编码
     * @param areaCode 地区代码
     * @param es       电子签章信息
     * @param out      输出文件
     * @throws Exception
     */
    public static void convertForm2PDF(String data, String id, String areaCode, Extend.EleSeal es, File out) throws Exception {
        // The OFD goes to a temp file because Operate is opened on a File. A false export result
        // becomes an ApiException.
        File c = File.createTempFile("cache_", ".ofd");
        try {
            convertForm(data, id, areaCode, es, c);
            Operate o = new Operate(c);
            try {
                if (!o.export(Operate.FormatType.pdf, out, null, -1, -1.0f)) throw new ApiException("to pdf failed !");
            } finally {
                o.close();
            }
        } finally {
            FileUtils.deleteQuietly(c);
        }
    }

    /**
     * 发票转PDF
     *
     * @param data     待转换的发票数据
     * @param id       发票类型编码
     * @param areaCode 地区代码
     * @param es       电子签章信息
     * @param out      outputstream
     * @throws Exception api异常
     */
    public static void convertForm2PDF(String data, String id, String areaCode, Extend.EleSeal es, OutputStream out) throws Exception {
        // Runs the File variant into a temp PDF and copies it to out, which stays open.
        File c = File.createTempFile("cache_", ".pdf");
        try {
            convertForm2PDF(data, id, areaCode, es, c);
            if (c.exists() && c.canRead()) {
                InputStream in = new FileInputStream(c);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    IOUtils.closeQuietly(in);

                }
            }
        } finally {
            FileUtils.deleteQuietly(c);
        }
    }

    /**
     * 发票转图片
     *
     * @param data     待转换的发票数据
     * @param id       发票类型编码
     * @param areaCode 地区编码
     * @param es       电子签章信息
     * @param dpi      转换精度
     * @throws Exception api异常
     */
    public static void convertForm2Image(String data, String id, String areaCode, Extend.EleSeal es, File out, Extend.ImageType it, String name, int dpi) throws Exception {
        File c = File.createTempFile("cache_", ".ofd");
        try {
            convertForm(data, id, areaCode, es, c);
            Operate o = new Operate(c);
            try {
                // The image type is mapped to Operate.FormatType by constant name; valueOf throws
                // if no such constant exists.
                if (!o.export(Operate.FormatType.valueOf(it.name()), out, name, dpi, -1.0f)) {
                    throw new ApiException("to Image failed ! dpi = ".concat(dpi + ""));
                }
            } finally {
                o.close();
            }
        } finally {
            FileUtils.deleteQuietly(c);
        }
    }

    /**
     * 版式文件转换，无电子签章信息
     *
     * @param data     版式发票数据
     * @param id       发票类型编码
     * @param areaCode 地区编码
     * @param out      输出流
     * @throws Exception
     */
    public static void convertForm(String data, String id, String areaCode, OutputStream out) throws Exception {
        convertForm(data, id, areaCode, null, out);
    }

    /**
     * 版式文件转换，无电子签章信息
     *
     * @param data     版式发票数据
     * @param id       发票类型编码
     * @param areaCode 地区编码
     * @param out      文件输出
     * @throws Exception
     */
    public static void convertForm(String data, String id, String areaCode, File out) throws Exception {
        convertForm(data, id, areaCode, null, out);
    }

    /**
     * 查找发票模板
     *
     * @param id 发票编号
     * @return 返回发票地址
     * @throws FileNotFoundException 文件找不到
     */
    private static File findTemplate(String id) throws FileNotFoundException {
        // Appends .ofd when it is absent, so "001" and "001.ofd" both resolve to ROOT/001.ofd.
        if (!id.endsWith(".ofd")) id = id.concat(".ofd");
        if (ROOT != null) {
            File ofd = new File(ROOT, id);
            if (ofd.exists() && ofd.canRead()) return ofd;
            throw new FileNotFoundException(ofd.getAbsolutePath() + " not found ！");
        }
        throw new FileNotFoundException("template root dir is null !");

    }

    /**
     * 获取发票标题
     *
     * @param areaCode 地区编码
     * @param id       发票编码
     * @return 返回发表标题信息
     */
    private static String getTitle(String areaCode, String id) {
        // Strips .ofd so the key matches the template name: id "001.ofd" looks up "invoice.001".
        // The title is the area code's value followed by that invoice value, so values "A" and "B"
        // give "AB".
        if (id.endsWith(".ofd")) id = id.replace(".ofd", "");
        // An unknown area code is reported before the invoice key is checked.
        if (cache.get(areaCode) != null) {
            if (cache.get("invoice." + id) != null) return cache.get(areaCode).concat(cache.get("invoice." + id));
            throw new NullPointerException("template invoice." + id + " not find !");
        }
        throw new NullPointerException("areaCode " + areaCode + " not find !");
    }

    /**
     * 数据处理，在发票数据根节点下加入发票标题节点
     *
     * @param data  版式发票数据
     * @param title 发票标题
     * @return 返回新的发票xml
     * @throws Exception 认为处理文件异常
     */
    private static File retuneData(String data, String title) throws Exception {
        XMLWriter writer = null;
        Reader dataR = new CharArrayReader(data.toCharArray());
        try {
            CharArrayWriter w = new CharArrayWriter();
            // The parser comes from Utils.createXMLReader. The title is appended as the last child
            // of the root element.
            SAXReader reader = new SAXReader(Utils.createXMLReader());
            Document document = reader.read(dataR);
            document.getRootElement().addElement("fp:SWTitle").addText(title);
            // Pretty printing reformats whitespace in the data that fills the template. The
            // untouched XML is kept in the attached copy.
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            writer = new XMLWriter(w, format);
            writer.write(document);
            // The caller owns the returned file and must delete it; convertForm does so in its
            // finally.
            File temp = File.createTempFile("data_new", ".dn");
            Utils.store(w.toString(), temp);
            return temp;
        } finally {
            IOUtils.closeQuietly(dataR);
            try {
                if (writer != null) writer.close();
            } catch (Exception e) {
            }

        }


    }

    /**
     * 版式文件转PDF
     *
     * @param ofd
     * @param out
     * @throws Exception
     */
    public static boolean ofd2pdf(File ofd, File out) throws Exception {
        // Returns Operate's success flag rather than throwing on false, unlike convertForm2PDF.
        Operate o = new Operate(ofd);
        try {
            return o.export(Operate.FormatType.pdf, out, null, -1, -1.0f);
        } finally {
            o.close();
        }
    }

    /**
     * 版式文件转图片
     *
     * @param ei   输出图片格式
     * @param in   版式文件
     * @param out  图片输出文件名，全量输出时作为前缀
     * @param name 可选项，作为图片文件命名前缀，若不需要可直接填“”； 1、单页转换时，指定输出文件名称 2、全量转换时，则指定输出文件前缀
     * @param dpi  转换精度
     * @throws Exception
     */
    public static boolean exportImage(Extend.ImageType ei, InputStream in, File out, String name, int dpi) throws Exception {
        // The caller's stream is copied but never closed here; the temp copy c is deleted
        // afterwards.
        File c = File.createTempFile("cache_", ".ofd");
        OutputStream ch = new FileOutputStream(c);
        try {
            IOUtils.copy(in, ch);
            // Delegates to the File overload. The returned flag comes straight from
            // Operate.export.
            return exportImage(ei, c, out, name, dpi);
        } finally {
            IOUtils.closeQuietly(ch);
            FileUtils.deleteQuietly(c);
        }
    }

    /**
     * 版式文件转图片
     *
     * @param ei 输出图片格式
     * @param in 版式文件
     * @param out 图片输出文件名，全量输出时作为前缀
     * @param name 可选项，作为图片文件命名前缀，若不需要可直接填“”； 1、单页转换时，指定输出文件名称 2、全量转换时，则指定输出文件前缀
     * @throws Exception 异常
     */
    public static boolean exportImage(Extend.ImageType ei, InputStream in, File out, String name) throws Exception {
        // Passes -1 as dpi, the same value the PDF exports use.
        return exportImage(ei, in, out, name, -1);
    }

    /**
     * 版式文件转图片
     *
     * @param ei   输出图片格式
     * @param ofd  版式文件
     * @param out  图片输出文件名，全量输出时作为前缀
     * @param name 可选项，作为图片文件命名前缀，若不需要可直接填“”； 1、单页转换时，指定输出文件名称 2、全量转换时，则指定输出文件前缀
     * @param dpi  转换精度
     * @throws Exception 异常
     */
    public static boolean exportImage(Extend.ImageType ei, File ofd, File out, String name, int dpi) throws Exception {

        Operate o = new Operate(ofd);
        try {
            return o.export(Operate.FormatType.valueOf(ei.name()), out, name, dpi, -1.0f);
        } finally {
            o.close();
        }
    }

    /**
     * 版式文件转图片
     *
     * @param ei 输出图片格式
     * @param ofd 版式文件
     * @param out 图片输出文件名，全量输出时作为前缀
     * @param name 可选项，作为图片文件命名前缀，若不需要可直接填“”； 1、单页转换时，指定输出文件名称 2、全量转换时，则指定输出文件前缀
     * @throws Exception 异常
     */
    public static boolean exportImage(Extend.ImageType ei, File ofd, File out, String name) throws Exception {
        return exportImage(ei, ofd, out, name, -1);
    }

    public static List<InputStream> exportImage(Extend.ImageType ei, InputStream in, int dpi, int... indexs) throws Exception {
        // The caller's stream is copied to a temp OFD that is deleted once export finishes. The
        // returned streams read separate page files, so they outlive it.
        File c = File.createTempFile("cache_", ".ofd");
        OutputStream ch = new FileOutputStream(c);
        try {
            IOUtils.copy(in, ch);
            return exportImage(ei, c, dpi, indexs);
        } finally {
            IOUtils.closeQuietly(ch);
            FileUtils.deleteQuietly(c);
        }

    }

    /**
     * 导出为图片
     *
     * @param ei     输出图片格式
     * @param ofd    版式文件
     * @param dpi    转换精度
     * @param indexs 页码信息 此处不做判断
     */
    public static List<InputStream> exportImage(Extend.ImageType ei, File ofd, int dpi, int... indexs) throws Exception {
        // Each call writes into its own random folder under tmpdir, so concurrent exports do not
        // mix page files.
        String id = UUID.randomUUID().toString();
        File c = new File(tmpdir, id);
        // Operate is opened before mkdirs, so if its constructor throws, no folder is created.
        Operate o = new Operate(ofd);
        c.mkdirs();
        try {
            List<InputStream> lis = new ArrayList<>();
            // indexs is forwarded without checks, including an empty array.
            if (o.export(Operate.FormatType.valueOf(ei.name()), c, RESULT_NAME, dpi, -1.0f, indexs)) {

                File[] fs = c.listFiles();
                // A successful export that wrote no files is treated as an error, and the catch
                // removes the folder.
                if (fs.length == 0) {
                    throw new IllegalArgumentException(RESULT_NAME.concat(" is null !"));
                } else if (fs.length == 1) {
                    lis.add(new CleanFileInputStream(fs[0]));
                } else {
                    // Orders pages numerically. With the result_ prefix removed, a file named
                    // result_10 parses as 10 and follows result_2, which plain name order would
                    // reverse. A name that does not parse throws NumberFormatException.
                    Arrays.sort(fs, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            String
                                    n1 = o1.getName().replace(RESULT_FIX, ""),
                                    n2 = o2.getName().replace(RESULT_FIX, "");
                            return Integer.valueOf(n1) - Integer.valueOf(n2);
                        }
                    });
                    for (File f : fs) {
                        lis.add(new CleanFileInputStream(f));
                    }
                }

            } else {
                throw new ApiException("export failed !");
            }
            return lis;

        } catch (Exception e) {
            // On failure the folder goes with any page files in it.
            FileUtils.deleteQuietly(c);
            throw e;
        } finally {
            // Operate is closed on both paths. Page files stay until their streams close.
            o.close();
        }

    }

    /**
     * Builds without a metadata file.
     */
    public Result invoiceConvertForm(File ofd, File data, File out) {
        return invoiceConvertForm(ofd, data, null, out);
    }


    /**
     * Unlike convertForm, the caller supplies the template and data files and no title is added.
     * The data file is both filled in and attached as the original.
     */
    public Result invoiceConvertForm(File ofd, File data, File meta, File out) {
        Result re = new Result();
        try {
            PacketMain pm = new PacketMain(PacketMain.Target.OFD);
            pm.data(null, ofd, data, "(详见销货清单)");
            pm.attach("original_invoice", "xml", data, false);
            if (meta != null) pm.setMetadata(meta);
            sh.formbuilder(pm, out);
            // On success the caller also gets the default seal placements, which may be null.
            re.returnCode = CODE_OK;
            re.sealSignParam = defSSP;
        } catch (Throwable e) {

            // Any Throwable, errors included, becomes return code 1 with its message. Nothing is
            // thrown.
            re.returnCode = 1;
            re.returnMsg = e.getMessage();
        }

        return re;

    }

    public static void shutdown() throws Exception {
        // Delegates to the StandaloneHelper obtained in the static block.
        sh.shutdown();
    }


    /**
     * Describes the five comma-separated fields of a SealInfo entry: code is the field index, and
     * getNumber parses the field as an Integer or a Float.
     */
    enum SSE {
        page(0) {
            @Override
            public Number getNumber(String num) {
                return new Integer(num);
            }
        },
        left(1) {
            @Override
            public Number getNumber(String num) {
                return new Float(num);
            }
        },
        top(2) {
            @Override
            public Number getNumber(String num) {
                return new Float(num);
            }
        },
        coordinateType(3) {
            @Override
            public Number getNumber(String num) {
                return new Integer(num);
            }
        },
        sealType(4) {
            @Override
            public Number getNumber(String num) {
                return new Integer(num);
            }
        };
        private int code;

        SSE(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public abstract Number getNumber(String num);
    }


    /**
     * Wraps each page returned by the list-returning exportImage.
     */
    private static class CleanFileInputStream extends LCIS {


        private CleanFileInputStream(File file) throws FileNotFoundException {
            super(file);
        }

        @Override
        protected void afterClose() {
            // The folder is removed only when this file was deleted and the folder is then empty.
            // Closing the last of several page streams therefore cleans up the UUID folder.
            if (f.delete() && f.getParentFile().listFiles().length == 0) f.getParentFile().delete();
        }
    }


}
