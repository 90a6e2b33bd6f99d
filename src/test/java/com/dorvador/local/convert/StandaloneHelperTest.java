/*
 * Drives the StandaloneHelper singleton through packet conversion, merging, sealing, format
 * conversion and shutdown, then opens the produced OFD packages with Ofd.read to check their
 * entries. Templates are fresh temp OFDs of 100 x 150 mm pages. Several tests compare the x2y_
 * packet files in the system temp folder before and after a call, to see whether a packet was
 * removed or kept. The AfterAll method stops the shared helper, so it must run last.
 */
package com.dorvador.local.convert;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvador.Ofd;
import com.dorvador.local.convert.model.SealInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandaloneHelperTest {
    /**
     * One instance, shared by every test and stopped only in AfterAll.
     */
    static StandaloneHelper sh = StandaloneHelper.instance();
    @TempDir
    static File dir;

    static File tpl(int pages) throws Exception {
        return Ofd.make(File.createTempFile("tpl", ".ofd", dir), pages, 100, 150);
    }

    /**
     * Lists the x2y_ files that PacketMain.packFile creates, sorted so that two listings can be
     * compared with assertArrayEquals.
     */
    static String[] packets() {
        String[] names = new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("x2y_"));
        Arrays.sort(names);
        return names;
    }

    @Test
    void formbuilderBuildsThePacketAndRemovesIt() throws Exception {
        File out = new File(dir, "fb.ofd");
        PacketMain pm = new PacketMain(PacketMain.Target.OFD).data("d1", tpl(2), "<a>1</a>", "yes")
                .envelope("env", "pw", "plain", null, null).attach("orig", "txt", tpl(1), true);
        String[] before = packets();
        sh.formbuilder(pm, out);
        // An unchanged listing shows that the packet written for this conversion was deleted
        // again.
        assertArrayEquals(before, packets());
        // hasNext and the inline XML become Data_0.xml; the attachment is stored under its name
        // plus type, orig.txt.
        assertTrue(Ofd.read(out, "Doc_0/Datas/Data_0.xml").endsWith("<Data hasNext=\"yes\"><a>1</a></Data>"));
        assertTrue(Ofd.read(out, "Doc_0/Envelope.xml").contains("pwdType=\"plain\""));
        assertNotNull(Ofd.read(out, "Doc_0/Attachs/orig.txt"));
        assertNotNull(Ofd.read(out, "Doc_0/Pages/Page_1/Content.xml"));
    }

    @Test
    void formbuilderNotFallWritesToTheStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Non-ASCII text and the &amp; entity must arrive unchanged, as PacketMain writes UTF-8
        // without reformatting; a null hasNext adds no attribute.
        sh.formbuilderNotFall(new PacketMain(PacketMain.Target.OFD).data(null, tpl(1), "<a>é &amp; ü</a>", null), out);
        File f = new File(dir, "nf.ofd");
        FileUtils.writeByteArrayToFile(f, out.toByteArray());
        assertTrue(Ofd.read(f, "Doc_0/Datas/Data_0.xml").endsWith("<Data><a>é &amp; ü</a></Data>"));
    }

    @Test
    void combinesOfdAndDataFile() throws Exception {
        File data = new File(dir, "data.xml"), out = new File(dir, "comb.ofd");
        FileUtils.writeStringToFile(data, "<b>2</b>", "UTF-8");
        sh.combination(tpl(3), data, out);
        assertNotNull(Ofd.read(out, "Doc_0/Pages/Page_2/Content.xml"));
        assertTrue(Ofd.read(out, "Doc_0/Datas/Data_0.xml").contains("<b>2</b>"));
        // A missing data file makes combination throw.
        assertThrows(Exception.class, () -> sh.combination(tpl(1), new File(dir, "none.xml"), out));
    }

    @Test
    void addsSealToOfd() throws Exception {
        File out = new File(dir, "sealed.ofd");
        sh.addOFDSeal(tpl(2), out, "oes", new SealInfo(SealInfo.NativeType.Normal, "s9", 1, 2, 30, 40, "pw", 1));
        assertNotNull(Ofd.read(out, "Doc_0/Pages/Page_1/Content.xml"));
        String signs = Ofd.read(out, "Doc_0/Signs/Signatures.xml");
        // Floats arrive as text such as 40.0, and the password must not be copied into
        // Signatures.xml.
        assertTrue(signs.contains("provider=\"oes\"") && signs.contains("sealId=\"s9\"") && signs.contains("h=\"40.0\"")
                && signs.contains("page=\"1\"") && !signs.contains("pw"), signs);
    }

    @Test
    void x2yConvertsByType() throws Exception {
        File pdf = new File(dir, "x.pdf"), ofd = new File(dir, "x.ofd");
        sh.x2y("pdf", tpl(2), pdf);
        try (PDDocument d = PDDocument.load(pdf)) {
            assertEquals(2, d.getNumberOfPages());
        }
        sh.x2y("ofd", pdf, ofd);
        assertNotNull(Ofd.read(ofd, "Doc_0/Pages/Page_1/Content.xml"));
        // The target type is required; null fails with NullPointerException.
        assertThrows(NullPointerException.class, () -> sh.x2y(null, pdf, ofd));
    }

    @Test
    void readsTheOtherSettingsWithoutThreadCount() throws Exception {
        File props = new File(dir, "helper.properties"), data = new File(dir, "d.xml"), out = new File(dir, "kept.ofd");
        FileUtils.writeStringToFile(props, "Clean=false\n", "UTF-8");
        FileUtils.writeStringToFile(data, "<b>3</b>", "UTF-8");
        URL served = props.toURI().toURL();
        // Child-first loader for com.dorvador classes from the helper's own code location, so
        // StandaloneHelper is loaded and initialised afresh, apart from the shared instance.
        ClassLoader cl = new URLClassLoader(new URL[]{StandaloneHelper.class.getProtectionDomain().getCodeSource().getLocation()},
                StandaloneHelperTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : name.startsWith("com.dorvador.") ? findClass(name) : super.loadClass(name, resolve);
                }
            }

            @Override
            public URL getResource(String name) {
                // Serves the temp helper.properties, which holds only Clean=false, in place of any
                // on the class path.
                return "helper.properties".equals(name) ? served : super.getResource(name);
            }
        };
        Class<?> c = cl.loadClass(StandaloneHelper.class.getName());
        String[] before = packets();
        // Called by reflection because the freshly loaded class is not the one this test was
        // compiled against.
        c.getMethod("combination", File.class, File.class, File.class).invoke(c.getMethod("instance").invoke(null), tpl(1), data, out);
        assertTrue(Ofd.read(out, "Doc_0/Datas/Data_0.xml").contains("<b>3</b>"));
        List<String> kept = new ArrayList<>(Arrays.asList(packets()));
        kept.removeAll(Arrays.asList(before));
        // With Clean=false exactly one new packet file is left behind, and the test deletes it.
        assertEquals(1, kept.size());
        assertTrue(new File(System.getProperty("java.io.tmpdir"), kept.get(0)).delete());
    }

    @AfterAll
    static void shutdownStopsTheConverter() throws Exception {
        sh.shutdown();
        // After shutdown, further conversions fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> sh.x2y("ofd", tpl(1), new File(dir, "late.ofd")));
    }
}
