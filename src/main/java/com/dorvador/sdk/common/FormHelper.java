/*
 * Fills OFD templates stored under one root folder with data and writes the rendered result to a
 * file or stream. Each conversion builds a PacketMain, registers seals and an envelope from the
 * optional Component, and adds one data entry per input with its template. It then lets the
 * Component adjust the packet through callBack and hands it to the shared StandaloneHelper. The
 * string-based File and OutputStream overloads funnel into the Model-based convertForm, which
 * stores converted XML in temp files. convertFormNotFall passes XML strings directly and writes to
 * a stream. Once processing starts, Component.finish runs whether it succeeds or not.
 */
package com.dorvador.sdk.common;

import com.dorvador.local.convert.DataType;
import com.dorvador.local.convert.PacketMain;
import com.dorvador.local.convert.StandaloneHelper;
import com.dorvador.local.convert.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FormHelper {

    /**
     * One helper is shared by every FormHelper, and the static shutdown stops it for all of them.
     */
    private static StandaloneHelper sh = StandaloneHelper.instance();

    private File root;

    /**
     * 构建表单转换助手
     */
    public static FormHelper create(File file) {
        return new FormHelper(file);
    }

    /**
     * A missing folder is reported as NullPointerException and a plain file as
     * IllegalArgumentException, so at construction root is an existing directory.
     */
    private FormHelper(File root) {
        if (root == null || !root.exists()) {
            throw new NullPointerException((root == null ? "null" : root.getAbsolutePath()) + " not found !");
        } else if (!root.isDirectory()) {
            throw new IllegalArgumentException(root.getAbsolutePath() + " It has to be a folder !");
        }
        this.root = root;
    }

    /**
     * OFD表单转换方法
     *
     * @param data     XML格式数据
     * @param id       OFD模板文件 id
     * @param out      输出地址
     * @param cpt      其他组件信息
     * @param dataType 数据类型
     */
    public void convertForm(String data, String id, Component cpt, DataType dataType, File out) throws Exception {
        // Null or empty data throws NullPointerException; otherwise the single string goes through
        // the varargs overload with an OFD target.
        if (data != null && data.length() != 0) {
            convertForm(id, cpt, dataType, out, PacketMain.Target.OFD, data);
        } else {
            throw new NullPointerException("data is null");
        }
    }

    /**
     * Unlike convertForm, the XML strings go straight to pm.data without temp files. One template
     * serves every item, and cpt.hasNext (null without a component) is applied to each entry.
     * Empty data throws NullPointerException.
     */
    public void convertFormNotFall(String id, Component cpt, DataType dataType, OutputStream output, String... data) throws Exception {
        if (data != null && data.length != 0) {
            try {
                PacketMain pm = new PacketMain(PacketMain.Target.OFD);
                String hasNext = null;
                if (cpt != null) {
                    hasNext = cpt.hasNext;
                    //处理印章
                    Set<Component.EleSeal> les = cpt.sealInfos;
                    if (les != null) {
                        for (Component.EleSeal ee : les) {
                            pm.seal(ee.getName(), null, ee.getSealInfo());
                        }
                    }
                    //处理安全
                    Component.Envelope env = cpt.envelope;
                    if (env != null) {
                        Date sd = null, ed = null;
                        String start = env.getStart();
                        String end = env.getEnd();
                        // Dates use the yyyy-MM-dd pattern. A value that fails to parse is
                        // silently left null, so a malformed end date gives the envelope no end
                        // date rather than an error.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        if (start != null) {
                            try {
                                sd = df.parse(start);
                            } catch (Exception ignoredException) {
                            }
                        }
                        if (end != null) {
                            try {
                                ed = df.parse(end);
                            } catch (Exception ignoredException) {
                            }
                        }
                        pm.envelope(env.getProvider(), env.getPassword(), env.getPwdType(), sd, ed);
                    }

                }
                //处理数据
                File template = findTemplate(root, id);
                for (String d : data) {
                    String xml = dataType.convert(d);
                    pm.data(null, template/*ofd*/, xml/*xml*/, hasNext);
                }
                //组件回调
                if (cpt != null) {
                    cpt.callBack(pm, data, dataType, id, root);
                }
                sh.formbuilderNotFall(pm, output);
            } finally {
                // finish runs even if template lookup, conversion or rendering throws.
                if (cpt != null) {
                    cpt.finish();
                }
            }
        } else {
            throw new NullPointerException("data is null");
        }
    }
    /**
     * Each model may name its own template and data type. Converted XML is written to one temp
     * file per model and passed to pm.data as a file.
     */
    public void convertForm(Component cpt, File out, PacketMain.Target target, Model... models) throws Exception {
        if (models != null && models.length != 0) {
            List<File> lf = new ArrayList<>();
            try {
                PacketMain pm = new PacketMain(target);
                if (cpt != null) {
                    //处理印章
                    Set<Component.EleSeal> les = cpt.sealInfos;
                    if (les != null) {
                        for (Component.EleSeal ee : les) {
                            pm.seal(ee.getName(), null, ee.getSealInfo());
                        }
                    }
                    //处理安全
                    Component.Envelope env = cpt.envelope;
                    if (env != null) {
                        Date sd = null, ed = null;
                        String start = env.getStart();
                        String end = env.getEnd();
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        if (start != null) {
                            try {
                                sd = df.parse(start);
                            } catch (Exception ignoredException) {
                            }
                        }
                        if (end != null) {
                            try {
                                ed = df.parse(end);
                            } catch (Exception ignoredException) {
                            }
                        }
                        pm.envelope(env.getProvider(), env.getPassword(), env.getPwdType(), sd, ed);
                    }

                }
                //处理数据
                for (Model da : models) {
                    File template = findTemplate(root, da.tplID);
                    File d = File.createTempFile("T_data_", ".d");
                    // Registered before writing so the finally block deletes it even if convert or
                    // store throws.
                    lf.add(d);
                    String xml = da.dataType.convert(da.data);
                    Utils.store(xml, d);
                    pm.data(null, template/*ofd*/, d/*xml*/, da.hasnext);
                }
                //组件回调
                if (cpt != null) {
                    cpt.callBack(pm, models, root);
                }
                sh.formbuilder(pm, out);
            } finally {
                //delete all temp-file
                for (File f : lf) {
                    // The delete result is ignored, so a file that cannot be removed is left
                    // behind without notice.
                    f.delete();
                }
                if (cpt != null) {
                    cpt.finish();
                }
            }
        } else {
            throw new IllegalArgumentException("data error !");
        }
    }

    /**
     * 表单转换方法
     *
     * @param id       模板id （模板存放在root目录下）
     * @param cpt      其他信息配置
     * @param dataType data 类型
     * @param out      输出文件
     * @param target   输出目标文件类型
     * @param data     数据内容
     */
    public void convertForm(String id, Component cpt, DataType dataType, File out, PacketMain.Target target, String... data) throws Exception {
        // Wraps each string in a Model sharing id, dataType and cpt.hasNext, e.g. three strings
        // give three models for the same template.
        if (data != null && data.length != 0) {
            Model[] models = new Model[data.length];
            for (int i = 0; i < data.length; i++) {
                models[i] = new Model(id, data[i], dataType, cpt != null ? cpt.hasNext : null);
            }
            convertForm(cpt, out, target, models);
        } else {
            throw new IllegalArgumentException("data error !");
        }
    }

    /**
     * 表单转换实现
     */
    public void convertForm(String data, String id, Component cpt, DataType dataType, OutputStream out) throws Exception {
        // Renders into a temp cache file first, because the core path writes to a File, then
        // copies it to out. out is not closed here, and the cache file is deleted whatever
        // happens.
        File c = File.createTempFile("cache_", ".c");
        try {
            convertForm(data, id, cpt, dataType, c);
            // If the cache file is missing or unreadable, nothing is copied and no error is
            // raised.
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
     * Adds .ofd when absent, e.g. id invoice resolves to root/invoice.ofd. A null id throws
     * NullPointerException at endsWith. A name that resolves outside root, or to a missing or
     * unreadable file, throws FileNotFoundException.
     */
    private static File findTemplate(File root, String id) throws FileNotFoundException {
        if (!id.endsWith(".ofd")) {
            id += ".ofd";
        }
        if (root != null) {
            File ofd = new File(root, id);
            if (!isInside(root, ofd)) {
                throw new FileNotFoundException(ofd.getAbsolutePath() + " not found !");
            }
            if (ofd.exists() && ofd.canRead()) {
                return ofd;
            } else {
                throw new FileNotFoundException(ofd.getAbsolutePath() + " not found !");
            }
        }
        throw new FileNotFoundException("template root dir is null !");
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The trailing separator keeps
     * root /tpl from matching /tpl2/a.ofd, and an id such as ../x.ofd lands outside base and
     * returns false.
     */
    private static boolean isInside(File root, File file) throws FileNotFoundException {
        try {
            String base = root.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            throw new FileNotFoundException(file.getAbsolutePath() + " not found !");
        }
    }

    /**
     * 关闭转换服务
     */
    public static void shutdown() throws Exception {
        // Static, so it stops the helper shared by every instance.
        sh.shutdown();
    }
}
