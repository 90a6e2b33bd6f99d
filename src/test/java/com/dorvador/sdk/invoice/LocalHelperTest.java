package com.dorvador.sdk.invoice;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvador.Ofd;
import com.dorvador.api.custom.ApiFactory;
import com.dorvador.local.convert.Operate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalHelperTest {
    @TempDir
    static File dir;
    static File root;
    static final String DATA = "<fp:Fpxx xmlns:fp=\"urn:fp\"><fp:Fpdm>1</fp:Fpdm></fp:Fpxx>";
    static final Extend.EleSeal SEAL = new Extend.EleSeal().setName("oes").setSealID("s1").setPassword("pw");

    @BeforeAll
    static void init() throws Exception {
        ApiFactory.started(dir, "test");
        root = new File(dir, "tpl");
        assertThrows(FileNotFoundException.class, () -> LocalHelper.init(root));
        root.mkdir();
        assertThrows(FileNotFoundException.class, () -> LocalHelper.init(root));
        Ofd.make(new File(root, "026.ofd"), 2, 210, 140);
        FileUtils.writeStringToFile(new File(root, "invoice.properties"), "9900=测试市\nseal.x=11\n", "UTF-8");
        LocalHelper.init(root);
    }

    static File file(String name) {
        return new File(dir, name);
    }

    @Test
    void convertsInvoiceWithTitleAttachmentAndSeal() throws Exception {
        File out = file("inv.ofd");
        LocalHelper.convertForm(DATA, "026", "9900", SEAL, out);
        String data = Ofd.read(out, "Doc_0/Datas/Data_0.xml");
        assertTrue(data.contains("hasNext=\"(详见销货清单)\"") && data.contains("<fp:SWTitle>测试市增值税电子普通发票</fp:SWTitle>"), data);
        assertEquals(DATA, Ofd.read(out, "Doc_0/Attachs/original_invoice.xml"));
        String signs = Ofd.read(out, "Doc_0/Signs/Signatures.xml");
        assertTrue(signs.contains("x=\"11.0\" y=\"10.0\" w=\"40.0\" h=\"30.0\"") && signs.contains("sealId=\"s1\""), signs);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LocalHelper.convertForm(DATA, "026.ofd", "1100", bytes);
        FileUtils.writeByteArrayToFile(out, bytes.toByteArray());
        assertTrue(Ofd.read(out, "Doc_0/Datas/Data_0.xml").contains("北京市增值税电子普通发票"));
        assertNull(Ofd.read(out, "Doc_0/Signs/Signatures.xml"));
        LocalHelper.convertForm(DATA, "026", "4400", out);
        assertTrue(Ofd.read(out, "Doc_0/Datas/Data_0.xml").contains("广东省"));
        assertTrue(assertThrows(NullPointerException.class, () -> LocalHelper.convertForm(DATA, "026", "0000", out)).getMessage().contains("0000"));
        assertTrue(assertThrows(NullPointerException.class, () -> LocalHelper.convertForm(DATA, "999", "1100", out)).getMessage().contains("invoice.999"));
    }

    @Test
    void invoiceConvertFormReportsResult() throws Exception {
        File data = file("data.xml"), meta = file("meta.xml"), out = file("result.ofd");
        FileUtils.writeStringToFile(data, DATA, "UTF-8");
        FileUtils.writeStringToFile(meta, "<Meta><Buyer>ACME</Buyer></Meta>", "UTF-8");
        Result ok = LocalHelper.instance().invoiceConvertForm(new File(root, "026.ofd"), data, meta, out);
        assertEquals(LocalHelper.CODE_OK, ok.getReturnCode());
        assertEquals(150, ok.getSealSignParam()[0].getLeft(), 0.01);
        assertEquals(1, ok.getSealSignParam()[0].getSealType());
        try (Operate o = new Operate(out)) {
            assertEquals("ACME", o.getCustomTags().value("Buyer"));
        }
        Result bad = LocalHelper.instance().invoiceConvertForm(new File(root, "none.ofd"), data, out);
        assertEquals(1, bad.getReturnCode());
        assertTrue(bad.getReturnMsg().contains("none.ofd"));
    }

    @Test
    void convertsInvoiceToPdfAndImages() throws Exception {
        File pdf = file("inv.pdf"), images = file("images");
        LocalHelper.convertForm2PDF(DATA, "026", "1100", SEAL, pdf);
        try (PDDocument d = PDDocument.load(pdf)) {
            assertEquals(2, d.getNumberOfPages());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LocalHelper.convertForm2PDF(DATA, "026", "1100", null, bytes);
        assertEquals('%', bytes.toByteArray()[0]);
        LocalHelper.convertForm2Image(DATA, "026", "1100", null, images, Extend.ImageType.png, "inv", 96);
        assertTrue(new File(images, "inv_1").isFile());
    }

    @Test
    void exportsOfdToPdfAndImages() throws Exception {
        File ofd = Ofd.make(file("eleven.ofd"), 11, 100, 100), folder = file("export");
        int caches = caches();
        assertTrue(LocalHelper.ofd2pdf(ofd, file("eleven.pdf")));
        assertTrue(LocalHelper.exportImage(Extend.ImageType.jpg, ofd, folder, "f"));
        assertTrue(new File(folder, "f_10").isFile());
        assertTrue(LocalHelper.exportImage(Extend.ImageType.png, new FileInputStream(ofd), folder, "s", 254));
        assertEquals(1000, javax.imageio.ImageIO.read(new File(folder, "s_0")).getWidth());
        List<InputStream> pages = LocalHelper.exportImage(Extend.ImageType.png, new FileInputStream(ofd), 96, 10, 2);
        File first = ((LCIS) pages.get(0)).f;
        assertEquals("result_2", first.getName());
        assertEquals("result_10", ((LCIS) pages.get(1)).f.getName());
        for (InputStream in : pages) {
            in.close();
        }
        assertFalse(first.getParentFile().exists());
        assertEquals(caches, caches());
    }

    static int caches() {
        return new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("cache_")).length;
    }

    @AfterAll
    static void shutdownStopsTheConverter() throws Exception {
        LocalHelper.shutdown();
        assertThrows(IllegalStateException.class, () -> LocalHelper.convertForm(DATA, "026", "1100", file("late.ofd")));
    }
}
