/*
 * Runs conversions on one shared X2Y instance. Form-building jobs are packed by PacketMain into
 * XML and handed to X2Y.shift under the configured formbuilder name. Their temporary files are
 * deleted afterwards unless cleaning is off. Settings load once from helper.properties in a static
 * block, where a failure is logged and later keys keep their defaults. shutdown stops the shared
 * X2Y.
 */
package com.dorvador.local.convert;

import com.dorvador.local.convert.model.SealInfo;
import com.dorvador.rpc.x2y.X2Y;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandaloneHelper {
    private static Logger log = LoggerFactory.getLogger(StandaloneHelper.class);

    /**
     * Created before the static block runs, since static initialisers run in textual order; the
     * constructor reads none of the settings.
     */
    private static StandaloneHelper instance = new StandaloneHelper();

    private static Integer ThreadCount;

    private static boolean cleanTemp = true;

    private static String Formbuider_Name = "formbuilder";

    static {
        InputStream in = null;
        try {
            Properties p = new Properties();
            p.load(in = StandaloneHelper.class.getResourceAsStream("/helper.properties"));
            // Boolean.valueOf gives false for a missing key or any text other than true (ignoring
            // case), so only Clean=true keeps deletion on.
            cleanTemp = Boolean.valueOf(p.getProperty("Clean"));
            // Falls back to the name formbuilder when the key or the file is missing.
            Formbuider_Name = p.getProperty("Formbuider.Name", "formbuilder").trim();
            // Read last: a missing or non-numeric ThreadCount throws here after the two settings
            // above are already set, and ThreadCount stays null.
            ThreadCount = Integer.valueOf(p.getProperty("ThreadCount"));
        } catch (Exception e) {
            // A missing properties file makes load throw on a null stream; only the message is
            // logged, and cleanTemp stays true.
            log.error(e.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private Semaphore semaphore;
    private X2Y x2y;

    private StandaloneHelper() {
        x2y = X2Y.instance();
    }

    public static StandaloneHelper instance() {
        return instance;
    }

    public void addOFDSeal(File ofd,File out,String provider,SealInfo info)throws Exception{
        // Builds an OFD seal packet, writes it to a temporary x2y_*.xml file and lets shift turn
        // that file into out.
        File file = File.createTempFile("x2y_", ".xml");
        PacketMain pm = new PacketMain(PacketMain.Target.OFD);
        pm.file(null, "ofd", ofd.getAbsoluteFile());
        pm.seal(provider,null,info);
        pm.pack(new FileOutputStream(file));
        try {
            x2y.shift(Formbuider_Name, file.getAbsolutePath(), out.getAbsolutePath());
        } finally {
            // With cleaning off, the temporary file is kept and its path is logged at debug level.
            if (cleanTemp) {
                FileUtils.deleteQuietly(file);
            } else {
                log.debug("temp path --> " + file.getAbsolutePath());
            }
        }
    }

    /**
     * 合并
     *
     * @param ofd
     * @param data
     * @param out
     * @throws Exception
     */
    public void combination(File ofd, File data, File out) throws Exception {
        PacketMain pm = new PacketMain(PacketMain.Target.OFD);
        // Packs the OFD with its data file, then formbuilder writes out and handles removal of the
        // packet file.
        pm.data(null, ofd, data, null);
        formbuilder(pm, out);
    }

    /**
     * @param type
     * @param in
     * @param out
     * @param args
     * @throws Exception
     */
    public void x2y(String type, File in, File out, String... args) throws Exception {
        if (type == null)
            throw new NullPointerException("type is null!");
        x2y.shiftWithType(type, in.getAbsolutePath(), out.getAbsolutePath(), args);
    }

    /**
     * 公文应用合并
     *
     * @param main
     * @param out
     * @param args
     * @throws Exception
     */
    public void formbuilder(PacketMain main, File out, String... args) throws Exception {
        if (main == null)
            throw new NullPointerException("main is null!");
        // packFile writes the packet to a file, which the finally block removes even when shift
        // fails, provided cleaning is on.
        File mf = main.packFile();
        try {
            x2y.shift(Formbuider_Name, mf.getAbsolutePath(), out.getAbsolutePath(), args);
        } finally {
            if (cleanTemp) {
                FileUtils.deleteQuietly(mf);
            } else {
                log.debug("temp path --> " + mf.getAbsolutePath());
            }
        }
    }

    /**
     * 公文应用合并（不落地，结果写入输出流）
     *
     * @param main
     * @param out
     * @param args
     * @throws Exception
     */
    public void formbuilderNotFall(PacketMain main, OutputStream out, String... args) throws Exception {
        if (main == null)
            throw new NullPointerException("main is null!");
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            main.pack(baos);
            // The packet is built entirely in memory and decoded as UTF-8 into the XML string
            // shiftNotFall takes, so no temporary file is made.
            String xml = new String(baos.toByteArray(), "UTF-8");
            x2y.shiftNotFall(Formbuider_Name, xml, out, args);
        } finally {
            // out is flushed even on failure but never closed; the caller keeps ownership of the
            // stream.
            out.flush();
        }
    }

    public void shutdown() throws Exception {
        if (x2y != null)
            x2y.shutdown();
    }
}
