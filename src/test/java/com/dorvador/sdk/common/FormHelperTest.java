package com.dorvador.sdk.common;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvador.Ofd;
import com.dorvador.local.convert.DataType;
import com.dorvador.local.convert.PacketMain;
import com.dorvador.local.convert.model.SealInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormHelperTest {
    @TempDir
    static File dir;
    static File root;
    static FormHelper fh;
    static final String XML = "<Root><Name>A</Name></Root>";

    @BeforeAll
    static void templates() throws Exception {
        root = new File(dir, "tpl");
        root.mkdir();
        Ofd.make(new File(dir, "outside.ofd"), 1, 100, 150);
        Ofd.make(new File(root, "form.ofd"), 1, 100, 150);
        Ofd.make(new File(root, "two.ofd"), 2, 100, 150);
        fh = FormHelper.create(root);
    }

    static String data(File ofd, int i) throws Exception {
        return Ofd.read(ofd, "Doc_0/Datas/Data_" + i + ".xml");
    }

    static File out(String name) {
        return new File(dir, name);
    }

    static class Recorder extends Component {
        List<String> calls = new ArrayList<>();

        @Override
        public void callBack(PacketMain pm, String[] data, DataType dataType, String id, File root) {
            calls.add("data " + data.length + " " + id);
        }

        @Override
        public void callBack(PacketMain pm, Model[] models, File root) {
            calls.add("models " + models.length);
        }

        @Override
        public void finish() {
            calls.add("finish");
        }
    }

    @Test
    void createNeedsAnExistingFolder() {
        assertThrows(NullPointerException.class, () -> FormHelper.create(new File(root, "none")));
        assertThrows(IllegalArgumentException.class, () -> FormHelper.create(new File(root, "form.ofd")));
    }

    @Test
    void convertsWithSealsEnvelopeAndHooks() throws Exception {
        Recorder cpt = new Recorder();
        cpt.setHasNext("more").setEnvelope(new Component.Envelope("env", "pw", "plain", "2026-01-02", "bad"))
                .addSeal(new Component.EleSeal("oes", new SealInfo(SealInfo.NativeType.Normal, "s1", 1, 2, 3, 4, null, 0)))
                .addSeal(new Component.EleSeal("oes", new SealInfo(SealInfo.NativeType.Normal, "s2", 1, 2, 3, 4, null, 0)));
        File out = out("seals.ofd");
        fh.convertForm(XML, "form", cpt, DataType.XML, out);
        assertEquals("[models 1, finish]", cpt.calls.toString());
        assertTrue(data(out, 0).contains("hasNext=\"more\"><Root><Name>A</Name></Root>"));
        String signs = Ofd.read(out, "Doc_0/Signs/Signatures.xml");
        assertTrue(signs.indexOf("sealId=\"s1\"") < signs.indexOf("sealId=\"s2\""), signs);
        String env = Ofd.read(out, "Doc_0/Envelope.xml");
        assertTrue(env.contains("start=\"2026-01-02\"") && !env.contains("end="), env);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        fh.convertForm(XML, "form.ofd", cpt, DataType.XML, bytes);
        assertEquals('P', bytes.toByteArray()[0]);
    }

    @Test
    void convertsNotFallWithJsonData() throws Exception {
        Recorder cpt = new Recorder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        fh.convertFormNotFall("two", cpt.setHasNext("n"), DataType.JSON, bytes, "{\"Name\":\"A\"}", "{\"Name\":\"B\"}");
        assertEquals("[data 2 two, finish]", cpt.calls.toString());
        File out = out("notfall.ofd");
        FileUtils.writeByteArrayToFile(out, bytes.toByteArray());
        assertTrue(data(out, 1).endsWith("<Data hasNext=\"n\"><Root><Name>B</Name></Root></Data>"));
        assertNotNull(Ofd.read(out, "Doc_0/Pages/Page_3/Content.xml"));
    }

    @Test
    void convertsModelsAndSeveralDataStrings() throws Exception {
        File out = out("models.ofd");
        fh.convertForm(null, out, PacketMain.Target.OFD, new Model("two.ofd", XML), new Model("form", "{\"Name\":\"C\"}", DataType.JSON, "y"));
        assertNotNull(Ofd.read(out, "Doc_0/Pages/Page_2/Content.xml"));
        assertTrue(data(out, 1).contains("hasNext=\"y\"><Root><Name>C</Name>"));
        fh.convertForm("form", null, DataType.XML, out, PacketMain.Target.OFD, XML, "<Root/>", "<Root/>");
        assertNotNull(data(out, 2));
    }

    @Test
    void rejectsMissingTemplatesAndData() throws Exception {
        Recorder cpt = new Recorder();
        File out = out("bad.ofd");
        assertThrows(FileNotFoundException.class, () -> fh.convertForm(XML, "../outside", null, DataType.XML, out));
        assertThrows(FileNotFoundException.class, () -> fh.convertForm(XML, "none", cpt, DataType.XML, out));
        assertEquals("[finish]", cpt.calls.toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertThrows(FileNotFoundException.class, () -> fh.convertFormNotFall("none", null, DataType.XML, bytes, XML));
        assertThrows(NullPointerException.class, () -> fh.convertForm("", "form", null, DataType.XML, out));
        assertThrows(NullPointerException.class, () -> fh.convertFormNotFall("form", null, DataType.XML, bytes));
        assertThrows(IllegalArgumentException.class, () -> fh.convertForm(null, out, PacketMain.Target.OFD));
        assertThrows(IllegalArgumentException.class, () -> fh.convertForm("form", null, DataType.XML, out, PacketMain.Target.OFD));
    }
}
