/*
 * Wraps one API handle opened on a document and turns each operation into an input object passed
 * to api.call, then casts the result to the type the operation is expected to return. Operations
 * include export, insert, merge, sign, seal, watermark, verify, save and queries. The static init
 * starts the factory through ApiFactoryProxy, then opens one API and closes it at once. The static
 * split and makeTemplate open their own short-lived API and release it in finally. An Operate
 * instance owns its API from construction until close, and the PDF font choice that export reads
 * is kept per thread in pdfFontEmbed.
 */
package com.dorvador.local.convert;

import com.dorvador.api.API;
import com.dorvador.api.ApiException;
import com.dorvador.api.custom.ApiFactoryProxy;
import com.dorvador.api.custom.NotStartException;
import com.dorvador.api.opt.Annot;
import com.dorvador.api.opt.Common;
import com.dorvador.api.opt.DOM;
import com.dorvador.api.opt.Form;
import com.dorvador.api.opt.Signature;
import com.dorvador.local.convert.model.MarkPosition;
import com.dorvador.local.convert.model.TextInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Operate implements Closeable {

    private static Logger log = LoggerFactory.getLogger(Operate.class);

    /**
     * Per-thread flag read by export for PDF output; every thread starts at true, which selects
     * the all-fonts embedding strategy, until embedPdfFont sets another value for that thread.
     */
    private static ThreadLocal<Boolean> pdfFontEmbed = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return true;
        }
    };

    /**
     * @param b true为导出内嵌字体的PDF（超强字库、默认）；false为导出原始字体的PDF
     */
    public static void embedPdfFont(boolean b) {
        // Changes only the calling thread's value; other threads keep their own, and pooled
        // threads keep whatever a previous task set.
        pdfFontEmbed.set(b);
    }

    /**
     * @param root      工作路径（授权文件为其下的api.lic）
     * @param logLevel  日志级别（未使用）
     * @param itemsName 产品名称
     * @param logFile   日志文件（未使用）
     * @throws Exception 异常
     */
    @Deprecated
    public static synchronized void init(File root, String logLevel, String itemsName, File logFile) throws Exception {
        // Delegates to the three-argument init; both overloads are static synchronized, so they
        // share the Operate.class lock.
        init(root, new File(root, "api.lic"), itemsName);
    }

    /**
     * Because of the class lock, concurrent callers run the factory start one at a time.
     */
    public static synchronized void init(File root, File lic, String itemsName) throws Exception {
        ApiFactoryProxy.start(root, lic, itemsName);
        // Opens an API with no file and closes it immediately; any ApiException or
        // NotStartException from creation propagates out of init.
        ApiFactoryProxy.creatAPI().close();
    }

    /**
     * OFD文件进行拆页
     *
     * @param ofd
     * @param out
     * @param step
     * @return
     * @throws ApiException
     * @throws NotStartException
     */
    public static int split(File ofd, File out, int step) throws ApiException, NotStartException {
        // Uses its own API for this one call and closes it in finally, independent of any Operate
        // instance.
        API api = ApiFactoryProxy.creatAPI(ofd);
        try {
            DOM.Split.Input dsi = new DOM.Split.Input();
            dsi.setSrc(ofd.getAbsolutePath());
            dsi.setSrctype("ofd");

            DOM.Split.Input.Style dsis = new DOM.Split.Input.Style();
            // The output folder is created if missing, and the split result is written into it as
            // ofd with desttype dir.
            if (!out.exists())
                out.mkdirs();
            dsis.setDest(out.getAbsolutePath());
            dsis.setDesttype("dir");
            dsis.setFormat("ofd");
            // A step of zero or below is raised to 1, e.g. step -3 becomes 1.
            if (step <= 0)
                step = 1;
            dsis.setStep(step);
            dsi.setStyle(dsis);
            // The Integer result is unboxed to int, so a null result would throw
            // NullPointerException here.
            return (Integer) api.call(DOM.Split, dsi);
        } finally {
            api.close();
        }
    }

    public static boolean makeTemplate(List<DOM.MakeTemplate.Data> list, LinkedHashMap<String, Integer> lhm, File out)
            throws ApiException, NotStartException {
        // No source file is given; the template is built only from list and lhm and written to
        // out.
        API api = ApiFactoryProxy.creatAPI();
        try {
            DOM.MakeTemplate.Input dmi = new DOM.MakeTemplate.Input();
            dmi.setDestFilePath(out.getAbsolutePath());
            dmi.setDatas(list);
            // lhm is a LinkedHashMap, so its entries keep their insertion order when handed over.
            dmi.setMap(lhm);
            return (Boolean) api.call(DOM.MakeTemplate, dmi);
        } finally {
            api.close();
        }
    }

    /**
     * 根据格式来获取操作API的对象
     *
     * @param ofd
     * @return
     * @throws ApiException
     * @throws NotStartException
     */
    public static Operate createAPIOperate(File ofd) throws ApiException, NotStartException {
        return new Operate(ofd);
    }

    /**
     * Handle opened by the constructor on its file; every instance method calls through it, and
     * close releases it.
     */
    private API api;

    /**
     * @param ofd ofd|pdf|doc|xls|ppt|txt|jpg|png|tiff|bmp
     * @throws ApiException      ApiException异常
     * @throws NotStartException NotStartException异常
     */
    public Operate(File ofd) throws ApiException, NotStartException {
        api = ApiFactoryProxy.creatAPI(ofd);
    }

    /**
     * 导出指定格式的jpg、png、pdf、tif、bmp（默认全部页）
     *
     * @param ft   导出的格式
     * @param out  导出的文件路径，图片则为目录，其他则为文件
     * @param name 导出的图片文件名（pdf无需填写）
     * @param d    导出的图片dpi
     * @param w    导出的图片宽度
     * @param pages 导出的文件页序
     * @return
     * @throws ApiException ApiException异常
     */
    public boolean export(FormatType ft, File out, String name, int d, float w, int... pages) throws ApiException {
        // Stays null when no pages are given, so no page range is set on the export input.
        Common.Range pageRange = null;
        if (pages != null && pages.length > 0) {
            pageRange = new Common.Range();
            for (int i : pages) {
                // Page numbers are passed unchanged, unlike the watermark methods, which shift
                // them down by one.
                pageRange.add(i);
            }
        }
        switch (ft) {
            case jpg:
            case png:
            case bmp:
            case tif:// 图片
                // Image formats need a folder: an existing plain file is rejected, and a missing
                // path is created as a directory.
                if (out.isFile()) {
                    throw new ApiException("out is file! need folder");
                }
                if (!out.exists())
                    out.mkdirs();
                DOM.Export.Input dei = new DOM.Export.Input(out);
                // Maps the enum name to Common.ExportType by upper-casing it, e.g. tif becomes
                // TIF; valueOf throws IllegalArgumentException if no constant has that name.
                Common.ExportType ct = Common.ExportType.valueOf(ft.name().toUpperCase());
                if (pageRange != null)
                    dei.setPageRange(pageRange);
                dei.setDestType(ct);
                dei.setFileName(name);

                DOM.Export.Input.ImageOption deii = new DOM.Export.Input.ImageOption();
                // Width wins over DPI: with w 800.7 and d 300 only the width is set, truncated to
                // 800; with w 0 and d 300 the DPI is set; with both zero or below, neither is set.
                if (w > 0)
                    deii.setImageWidth((int) w);
                else if (d > 0)
                    deii.setDpi(d);
                // Only TIF output is gathered into one file; the other image formats get no such
                // setting.
                if (ft.equals(FormatType.tif))
                    deii.setOneFile(true);
                dei.setImageOptions(deii);
                return (Boolean) api.call(DOM.Export, dei);
            case pdf:// PDF
                // For PDF, out is used as given with no folder check, and name, d and w are
                // ignored.
                DOM.Export.Input di = new DOM.Export.Input(out);
                if (pageRange != null)
                    di.setPageRange(pageRange);
                di.setDestType(Common.ExportType.PDF);
                DOM.Export.Input.ConvertOptions convertOptions = new DOM.Export.Input.ConvertOptions();
                // Reads the calling thread's flag, which is true unless that thread called
                // embedPdfFont(false).
                if (pdfFontEmbed.get()) {
                    convertOptions.setEmbedFontStrategy(DOM.Export.Input.EmbedFontType.all);//默认设置为超强字库
                } else {
                    convertOptions.setEmbedFontStrategy(DOM.Export.Input.EmbedFontType.keeporiginal);//保留原始字体
                }
                di.setConvertOptions(convertOptions);
                return (Boolean) api.call(DOM.Export, di);
            default:
                // A null ft never reaches this line; switching on a null enum throws
                // NullPointerException at the switch.
                throw new ApiException("Exporting this format is not supported : " + ft.name());
        }
    }

    /**
     * 给当前OFD插入另外一个文件所有页（OFDMerger模式）
     *
     * @param file      另外一个文件路径（操作完成后的另外一个文件路径）,这里支持的类型有
     *                  1)OFD
     *                  2)PDF
     *                  3)JPG、PNG、TIF、BMP
     * @param pageIndex 插入的位置（0:首页，-1末页）
     * @param password  受权密码
     * @return true:插入成功
     * @throws ApiException ApiException异常
     */
    public boolean insertDocument(File file, int pageIndex, String password) throws ApiException {
        // Uses OFDMerger mode; the four-argument overload does the work.
        return insertDocument(file, pageIndex, password, DOM.InsertDocument.Mode.OFDMerger);
    }

    /**
     * 给当前OFD插入另外一个文件所有页，可以指定插入的模式
     *
     * @param file      另外一个文件路径（操作完成后的另外一个文件路径）,这里支持的类型有
     *                  1)OFD
     *                  2)PDF
     *                  3)JPG、PNG、TIF、BMP
     * @param pageIndex 插入的位置（0:首页，-1末页）
     * @param password  受权密码
     * @param mode      插入的模式
     * @return true:插入成功
     * @throws ApiException ApiException异常
     */
    public boolean insertDocument(File file, int pageIndex, String password, DOM.InsertDocument.Mode mode) throws ApiException {
        DOM.InsertDocument.Input idi = new DOM.InsertDocument.Input();
        idi.setOtherFile(file.getAbsolutePath());
        idi.setInsertIndex(pageIndex);
        idi.setPassword(password);
        // Always inserts every page of the other file; there is no way to choose a subset here.
        idi.setRangeType(DOM.RangeType.all);
        // A null mode leaves the input's default mode in place.
        if (mode != null)
            idi.setMode(mode);
        return (Boolean) api.call(DOM.InsertDocument, idi);
    }

    /**
     * 给当前OFD合并另外一个OFD
     *
     * @param file      另外一个文件路径（操作完成后的另外一个文件路径）,这里支持的类型有
     *                  1)OFD
     *                  2)PDF
     *                  3)JPG、PNG、TIF、BMP
     * @param pageIndex 插入的位置（大于0时生效）
     * @return true:插入成功
     * @throws ApiException ApiException异常
     */
    public boolean mergeDocument(File file, int pageIndex) throws ApiException {
        // A null or missing file is rejected before any call, with the same message in both cases.
        if (file == null || !file.exists()) {
            throw new ApiException("file is null");
        }
        DOM.MergeDocument.Input idi = new DOM.MergeDocument.Input(file.getAbsolutePath());
        // Index 0 or below leaves the insert position unset, so the input's default position
        // applies.
        if (pageIndex > 0)
            idi.setInsertToIndex(pageIndex);
        return (Boolean) api.call(DOM.MergeDocument, idi);
    }

    /**
     * 对当前OFD进行数字签名
     *
     * @param oid             签名算法标识
     * @param oesName         所要签章的用户
     * @param privateCertName 私钥证书名称
     * @param publicCertName  公钥证书名称
     * @param password        私钥证书密码|In the user name| null
     * @param stampApplySign  true:盖章属性，但是不实际产生印章
     * @return
     * @throws ApiException
     */
    public Integer addSign(String oid, String oesName, String privateCertName, String publicCertName,
                           String password, boolean stampApplySign) throws ApiException {
        Signature.Sign.Input ssi = new Signature.Sign.Input();
        ssi.setAlgorithmID(oid);
        ssi.setOesName(oesName);
        ssi.setPassword(password);
        ssi.setPrivateCertName(privateCertName);
        ssi.setPublicCertName(publicCertName);
        ssi.setStampApplySign(stampApplySign);
        // addSign, addTimeStamp and addSeal all call Signature.Sign; only this one sets sign to
        // true, and it also turns AdaptOES off.
        ssi.setSign(true);
        ssi.setAdaptOES(false);
        return (Integer) api.call(Signature.Sign, ssi);
    }

    /**
     * 给当前OFD加时间戳
     *
     * @param oesName         所要签章的用户
     * @return
     * @throws ApiException
     */
    public Integer addTimeStamp( String oesName) throws ApiException {
        Signature.Sign.Input ssi = new Signature.Sign.Input();
        ssi.setOesName(oesName);
        // Only oesName and the timestamp flag are set; algorithm, certificates and password stay
        // unset.
        ssi.setTimeStamp(true);
        ssi.setSign(false);
        return (Integer) api.call(Signature.Sign, ssi);
    }


    /**
     * 在OFD上面加OES印章
     *
     * @param oesName    所要签章的用户
     * @param sealId     印章ID
     * @param password   私钥证书密码|In the user name| null
     * @param x          x坐标(0.0-1.0)
     * @param y          y坐标(0.0-1.0)
     * @param pages      签章页序
     * @return
     * @throws ApiException
     */
    public Integer addSeal(String oesName, String sealId, String password,
                           float x, float y, int... pages) throws ApiException {
        Signature.Sign.Input ssi = new Signature.Sign.Input();
        ssi.setOesName(oesName);
        ssi.setSealId(sealId);
        ssi.setPassword(password);
        ssi.setSign(false);
        // Unlike the watermark methods, page numbers go into the range unshifted, and an empty or
        // null list is an error rather than meaning all pages.
        Common.Range cr = new Common.Range();
        if (pages == null || pages.length == 0) {
            throw new ApiException("pages is null ");
        } else {
            for (int i : pages) {
                cr.add(i);
            }
        }
        ssi.setSeal(x, y, cr);
        return (Integer) api.call(Signature.Sign, ssi);
    }

    /**
     * 导出当前OFD对象到指定文件
     *
     * @param out 导出的文件路径
     * @return true:导出成功
     * @throws ApiException ApiException异常
     */
    public boolean saveTo(File out) throws ApiException {
        // Creates missing parent directories, also for a bare file name.
        File parent = out.getAbsoluteFile().getParentFile();
        if (!parent.exists())
            parent.mkdirs();
        // The File itself is passed as the call argument, with no input object.
        return (Boolean) api.call(Common.SaveTo, out);
    }

    /**
     * 获取当前OFD的页数
     *
     * @return 页数
     * @throws ApiException ApiException异常
     */
    public int getPageCount() throws ApiException {
        // The Integer result is unboxed to int; a null result would throw NullPointerException.
        return (Integer) api.call(DOM.GetPageCount);
    }

    /**
     * 获取当前OFD的签名数
     *
     * @return 签名数量
     * @throws ApiException ApiException异常
     */
    public int getSignCount() throws ApiException {
        return (Integer) api.call(Signature.GetSignCount);
    }

    /**
     * 获取签名信息
     */
    public Signature.GetSignInfo.Output getSignInfo() throws ApiException {
        return (Signature.GetSignInfo.Output) api.call(Signature.GetSignInfo);
    }

    /**
     * 验证签名
     *
     * @param index 要验证的签名序 (默认全部验证)
     * @return 验证结果
     * @throws ApiException ApiException异常
     */
    public Signature.Verify.Output verify(int... index) throws ApiException {
        Signature.Verify.Input svi = new Signature.Verify.Input();
        // Starts as Common.Range.ALL; any given indexes replace it with a range of exactly those
        // values, unshifted.
        Common.Range cr = Common.Range.ALL;
        if (index != null && index.length > 0) {
            cr = new Common.Range();
            for (int i : index) {
                cr.add(i);
            }
        }
        svi.setRange(cr);
        return (Signature.Verify.Output) api.call(Signature.Verify, svi);
    }

    /**
     * 添加斜版文字水印
     *
     * @param info  水印文字信息
     * @param style 水印对版式文档的影响方式
     * @param x     左右距离 ( 0 < x < 1 )
     * @param w     文字宽度
     * @param pages 添加水印的页序（默认全部页）
     * @return 是否添加成功
     * @throws ApiException ApiException异常
     */
    public boolean addDiagonalTextWatermark(TextInfo info, Common.Watermark.Style style, float x, int w, int... pages) throws ApiException {
        Common.Watermark wm = new Common.Watermark();
        wm.setStyle(style);
        wm.setType(Common.WatermarkType.Text);
        if (w > 0)
            wm.setWidth(w);
        // Only the x alignment is used here; a y alignment in info is ignored, and no y is set at
        // all.
        Parameter<String, String> xy = adjust(info.getXAlign(), info.getYAlign());
        // An alignment name takes precedence over x, e.g. XAlign Center sets X to "Center" and x
        // is unused; with no alignment, x = 0.3f becomes "0.3".
        if (xy.k == null) {
            wm.setX(String.valueOf(x));
        } else {
            wm.setX(xy.k);
        }
        // The text colour serves as both background here and foreground below.
        wm.setBackColor(info.getColor());
        // Rotation and opacity are set only when above zero, so 0 and negatives keep the
        // watermark's defaults.
        if (info.getRotate() > 0)
            wm.setRotate(info.getRotate());
        if (info.getOpacity() > 0)
            wm.setOpacity(info.getOpacity());

        wm.setFontName(info.getFontName());
        // Font size is truncated toward zero, e.g. 12.8 becomes 12.
        wm.setFontSize((int) info.getFontSize());
        wm.setBold(info.isBold());
        wm.setItalic(info.isItalic());
        wm.setForeColor(info.getColor());
        wm.setText(info.getText());

        Common.Range r = new Common.Range();
        // Null or empty pages mean all pages, since Arrays.equals against a new empty array is
        // true only for zero length; if every listed page is 0 or below, the range stays empty
        // instead.
        if (pages == null || Arrays.equals(pages, new int[0])) {
            r = Common.Range.ALL;
        } else {
            for (int i : pages) {
                // Pages are taken as 1-based and shifted to 0-based, so 3 becomes index 2; page 0
                // and lower are dropped.
                if (i > 0)
                    r.add(i - 1);
            }
        }
        Annot.AddWatermark.Input aai = new Annot.AddWatermark.Input();
        aai.setPageRange(r);
        aai.setWatermark(wm);
        return (Boolean) api.call(Annot.AddWatermark, aai);
    }

    /**
     * 获取指定页页面信息
     *
     * @param index 页序
     * @return
     * @throws ApiException
     */
    public DOM.GetPageInfo.Output getPageInfo(int index) throws ApiException {
        return (DOM.GetPageInfo.Output) api.call(DOM.GetPageInfo, index);
    }

    /**
     * 获取当前OFD的文档信息
     *
     * @return Metadata
     * @throws ApiException ApiException异常
     */
    public Common.Metadata getCustomTags() throws ApiException {
        DOM.GetCustomTags.Input input = new DOM.GetCustomTags.Input();
        input.setMode(DOM.GetCustomTags.Mode.SimpleMode);
        return (Common.Metadata) api.call(DOM.GetCustomTags, input);
    }

    /**
     * 添加标准的文件水印
     *
     * @param info    水印内容
     * @param mark    水印位置
     * @param visible 是否可见
     * @param print   是否打印
     * @param ps      其他参数设置
     * @return
     * @throws ApiException
     */
    public boolean addTextWatermark(TextInfo info, MarkPosition mark, boolean visible, boolean print, Parameter<String, String>... ps) throws ApiException {
        Common.Watermark wm = new Common.Watermark();
        wm.setType(Common.WatermarkType.Text);

        // Alignment names win per axis: xy.k replaces mark's x and xy.v replaces mark's y, each
        // falling back to the numeric coordinate when null.
        Parameter<String, String> xy = adjust(info.getXAlign(), info.getYAlign());
        if (xy.k == null) {
            wm.setX(String.valueOf(mark.getX()));
        } else {
            wm.setX(xy.k);
        }
        if (xy.v == null) {
            wm.setY(String.valueOf(mark.getY()));
        } else {
            wm.setY(xy.v);
        }

        float w = mark.getWidth(), h = mark.getHeight();
        // Size is applied only when both exceed 1, e.g. 200 by 0.5 sets neither; values are
        // truncated to int.
        if (w > 1 && h > 1) {// 设置了宽，高
            wm.setWidth((int) mark.getWidth());
            wm.setHeight((int) mark.getHeight());
        }

        wm.setBackColor(info.getColor());
        if (info.getRotate() > 0)
            wm.setRotate(info.getRotate());
        if (info.getOpacity() > 0)
            wm.setOpacity(info.getOpacity());
        if (mark.getCharSpace() > 0)
            wm.setCharSpace(mark.getCharSpace());
        if (mark.getLineSpace() > 0)
            wm.setLineSpace(mark.getLineSpace());
        // Steps take effect only in tiling mode; when tile is off, any step values are ignored.
        if (mark.isTile()) {
            wm.setPageTiling(true);
            if (mark.getXStep() > 0)
                wm.setHorizontalStep(mark.getXStep());
            if (mark.getYStep() > 0)
                wm.setVerticalStep(mark.getYStep());
        }

        wm.setVisible(visible);
        wm.setPrint(print);

        wm.setFontName(info.getFontName());
        wm.setFontSize((int) info.getFontSize());
        wm.setBold(info.isBold());
        wm.setItalic(info.isItalic());
        wm.setForeColor(info.getColor());
        wm.setText(info.getText());

        // Extra parameters are applied after all the fixed settings, with keys passed as given.
        if (ps != null) {
            for (Parameter<String, String> p : ps) {
                wm.putParameter(p.getK(), p.getV());
            }
        }
        Common.Range r = new Common.Range();
        int[] pages = mark.getIndex();
        // Compares by reference, so only the INDEX_ALL constant itself means all pages; an equal
        // but separate array is treated as an ordinary page list.
        if (pages == MarkPosition.INDEX_ALL) {
            r = Common.Range.ALL;
        } else if (pages != null && pages.length > 0) {
            for (int i : pages) {
                // Same 1-based to 0-based shift as the diagonal watermark.
                if (i > 0)
                    r.add(i - 1);
            }
        } else throw new ApiException("page index is null");

        Annot.AddWatermark.Input aai = new Annot.AddWatermark.Input();
        aai.setPageRange(r);
        aai.setWatermark(wm);
        return (Boolean) api.call(Annot.AddWatermark, aai);
    }

    /**
     * 添加图片水印
     *
     * @param image   添加的图片
     * @param mark    水印位置
     * @param rotate  旋转角度
     * @param opacity 透明度
     * @param visible 是否可见
     * @param print   是否打印
     * @param ps      其他参数设置
     * @return
     * @throws ApiException
     */
    public boolean addImageWatermark(String image, MarkPosition mark, int rotate, int opacity, boolean visible, boolean print, Parameter<String, String>... ps) throws ApiException {
        Common.Watermark wm = new Common.Watermark();
        wm.setType(Common.WatermarkType.Image);
        // Position and size are applied unconditionally here, unlike the text watermark; width and
        // height are truncated to int.
        wm.setX(mark.getX() + "");
        wm.setY(mark.getY() + "");
        wm.setWidth((int) mark.getWidth());
        wm.setHeight((int) mark.getHeight());
        if (rotate > 0)
            wm.setRotate(rotate);
        if (opacity > 0)
            wm.setOpacity(opacity);
        wm.setVisible(visible);
        wm.setPrint(print);
        Common.Range r = new Common.Range();
        int[] pages = mark.getIndex();
        // Same 1-based to 0-based shift as the text watermarks.
        if (pages != null && pages.length > 0) {
            for (int i : pages) {
                if (i > 0)
                    r.add(i - 1);
            }
        } else throw new ApiException("page index is null");

        if (ps != null) {
            for (Parameter<String, String> p : ps) {
                wm.putParameter(p.getK(), p.getV());
            }
        }
        wm.setImageFile(image);

        Annot.AddWatermark.Input aai = new Annot.AddWatermark.Input();
        aai.setPageRange(r);
        aai.setWatermark(wm);
        return (Boolean) api.call(Annot.AddWatermark, aai);
    }


    public List<Map<String, ?>> getFormFields() throws ApiException {
        // Returns null when the call returns null or when the metadata has no fields entry.
        Common.Metadata result = (Common.Metadata) api.call(Form.GetFields);
        if (result == null) {
            return null;
        }
        Object fields = result.value("fields");
        if (fields == null) {
            return null;
        }
        // Each field map in the list is changed in place rather than copied, so the returned list
        // holds the same map objects.
        List<Map<String, Object>> lm = (List) fields;
        for (Map<String, Object> f : lm) {
            Map<String, Object> cache = new HashMap<>();
            cache.put("Boundary", f.get("Boundary"));
            cache.put("CustomDataName", f.get("CustomDataName"));
            cache.put("DataRef", f.get("DataRef"));
            cache.put("Type", f.get("Type"));
            // Clearing then re-adding from cache drops every other key; a field with no DataRef
            // ends up with DataRef mapped to null.
            f.clear();
            f.putAll(cache);
        }
        return (List) fields;
    }


    @Override
    public void close() throws IOException {
        if (api != null)
            api.close();
    }

    /**
     * Gives direct access to the same handle that close releases.
     */
    public API getApi() {
        return api;
    }

    /**
     * 导出的格式
     */
    public enum FormatType {
        /**
         * Names are lower case; export upper-cases them to find the matching Common.ExportType for
         * images.
         */
        jpg, png, pdf, tif, bmp
    }

    /**
     * 参数设置
     */
    public static class Parameter<K, V> {
        /**
         * The enclosing class reads these directly as xy.k and xy.v as well as through getK and
         * getV.
         */
        private K k;
        private V v;

        public Parameter(K k, V v) {
            this.k = k;
            this.v = v;
        }

        public K getK() {
            return k;
        }

        public V getV() {
            return v;
        }
    }


    /**
     * Returns alignment names in k (Left, Right, Center) and v (Top, Bottom, Center), or null
     * where none is given, so callers fall back to numeric coordinates.
     */
    private Parameter<String, String> adjust(Const.XAlign xAlign, Const.YAlign yAlign) {
        // Any constant other than those listed goes to default and leaves null; e.g. XAlign Left
        // with YAlign null yields ("Left", null).
        String xp = null, yp = null;
        if (xAlign != null) {
            switch (xAlign) {
                case Left:
                case Right:
                case Center:
                    xp = xAlign.name();
                    break;
                default:
                    break;
            }
        }
        if (yAlign != null) {
            switch (yAlign) {
                case Top:
                case Bottom:
                case Center:
                    yp = yAlign.name();
                    break;
                default:
                    break;
            }
        }
        return new Parameter<>(xp, yp);
    }



}
