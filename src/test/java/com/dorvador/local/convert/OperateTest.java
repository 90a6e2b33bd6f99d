/*
 * Exercises Operate on small OFD packages from Ofd.make, with every page 200 mm high and a chosen
 * width, so a page's width shows which document it came from. Documents are opened in
 * try-with-resources and closed before their files are read back through Ofd.read, PDFBox or
 * ImageIO. The engine is started once, and all tests share one class-wide temp folder.
 */
package com.dorvador.local.convert;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvador.Ofd;
import com.dorvador.api.ApiException;
import com.dorvador.api.custom.ApiFactory;
import com.dorvador.api.opt.Common;
import com.dorvador.api.opt.DOM;
import com.dorvador.local.convert.model.MarkPosition;
import com.dorvador.local.convert.model.TextInfo;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperateTest {
    /**
     * Static so BeforeAll can use it; one folder serves every test, so file names must differ.
     */
    @TempDir
    static File dir;
    /**
     * Counter that gives ofd's files the names t0.ofd, t1.ofd and so on.
     */
    static int n;

    @BeforeAll
    static void start() {
        ApiFactory.started(dir, "test");
    }

    /**
     * Width is in mm and height fixed at 200: ofd(2, 100) makes two 100 x 200 mm pages.
     */
    static File ofd(int pages, float w) throws Exception {
        return Ofd.make(new File(dir, "t" + n++ + ".ofd"), pages, w, 200);
    }

    static String page(File ofd, int i) throws Exception {
        return Ofd.read(ofd, "Doc_0/Pages/Page_" + i + "/Content.xml");
    }

    static PDDocument pdf(File f) throws Exception {
        return PDDocument.load(f);
    }

    @Test
    void opensDocumentWithPageCountAndInfo() throws Exception {
        try (Operate o = Operate.createAPIOperate(ofd(3, 100))) {
            assertEquals(3, o.getPageCount());
            // Indexes are zero-based: 2 is the last of three pages, while 3 lies past the end and
            // must throw.
            DOM.GetPageInfo.Output info = o.getPageInfo(2);
            assertEquals(2, info.getIndex());
            assertEquals(100, info.getWidth(), 0.01);
            assertEquals(200, info.getHeight(), 0.01);
            assertThrows(ApiException.class, () -> o.getPageInfo(3));
        }
        // A missing file already fails in the constructor.
        assertThrows(ApiException.class, () -> new Operate(new File(dir, "missing.ofd")));
    }

    @Test
    void exportsPdfWithEachThreadsFontChoice() throws Exception {
        File mine = new File(dir, "mine.pdf"), other = new File(dir, "other.pdf");
        try (Operate o = Operate.createAPIOperate(ofd(2, 100))) {
            // Font embedding is chosen per thread: this turns it off for the main thread only, so
            // the export below records keeporiginal while the thread started afterwards still gets
            // the default, all.
            Operate.embedPdfFont(false);
            // The trailing 1 limits this export to a single page, which is why the PDF checked
            // below has one page.
            assertTrue(o.export(Operate.FormatType.pdf, mine, null, 0, 0, 1));
            Thread t = new Thread(() -> {
                try {
                    o.export(Operate.FormatType.pdf, other, null, 0, 0);
                } catch (ApiException e) {
                    throw new IllegalStateException(e);
                }
            });
            t.start();
            t.join();
        }
        try (PDDocument m = pdf(mine); PDDocument a = pdf(other)) {
            assertEquals(1, m.getNumberOfPages());
            assertEquals("keeporiginal", m.getDocumentInformation().getCustomMetadataValue("EmbedFontType"));
            assertEquals(2, a.getNumberOfPages());
            assertEquals("all", a.getDocumentInformation().getCustomMetadataValue("EmbedFontType"));
            // 100 mm at 72 points per inch and 25.4 mm per inch is about 283.46 points.
            assertEquals(100 * 72 / 25.4, a.getPage(0).getMediaBox().getWidth(), 0.1);
        }
    }

    @Test
    void exportsImagesByDpiWidthRangeAndTif() throws Exception {
        File out = new File(dir, "img");
        try (Operate o = Operate.createAPIOperate(ofd(2, 100))) {
            // 254 dpi over 100 x 200 mm pages gives 1000 x 2000 pixels, as checked below; each
            // page goes to a file named by the prefix and page index, dpi_0 and dpi_1.
            assertTrue(o.export(Operate.FormatType.png, out, "dpi", 254, 0));
            // Only page index 1 is exported, 50 pixels wide, so w_0 must not exist.
            assertTrue(o.export(Operate.FormatType.jpg, out, "w", 300, 50, 1));
            // The tif type puts both pages into the single file all.
            assertTrue(o.export(Operate.FormatType.tif, out, "all", 0, 0));
            // The output must be a folder; passing an existing image file fails with this message.
            ApiException e = assertThrows(ApiException.class,
                    () -> o.export(Operate.FormatType.png, new File(out, "dpi_0"), "x", 0, 0));
            assertEquals("out is file! need folder", e.getMessage());
        }
        assertEquals(1000, ImageIO.read(new File(out, "dpi_1")).getWidth());
        assertEquals(2000, ImageIO.read(new File(out, "dpi_0")).getHeight());
        assertEquals(50, ImageIO.read(new File(out, "w_1")).getWidth());
        assertFalse(new File(out, "w_0").exists());
        ImageReader r = ImageIO.getImageReadersByFormatName("tif").next();
        r.setInput(ImageIO.createImageInputStream(new File(out, "all")));
        assertEquals(2, r.getNumImages(true));
        assertEquals(378, r.getWidth(0));
    }

    @Test
    void insertsAndMergesDocuments() throws Exception {
        File a4 = ofd(2, 210);
        try (Operate o = Operate.createAPIOperate(ofd(1, 100))) {
            assertTrue(o.insertDocument(a4, 0, null));
            assertTrue(o.insertDocument(a4, -1, null));
            assertTrue(o.mergeDocument(ofd(1, 50), 1));
            assertTrue(o.mergeDocument(ofd(1, 60), 0));
            assertEquals(7, o.getPageCount());
            float[] widths = new float[7];
            for (int i = 0; i < 7; i++) {
                widths[i] = o.getPageInfo(i).getWidth();
            }
            // Seven pages result: the original 100 mm page, the 210 mm pair twice, one 50 mm page
            // and one 60 mm page; the expected widths put the 50 mm page second and the 60 mm page
            // last.
            assertArrayEquals(new float[]{210, 50, 210, 100, 210, 210, 60}, widths);
            // mergeDocument reports a missing file as file is null.
            ApiException e = assertThrows(ApiException.class, () -> o.mergeDocument(new File(dir, "none.ofd"), 0));
            assertEquals("file is null", e.getMessage());
        }
    }

    @Test
    void splitsBySteps() throws Exception {
        File src = ofd(5, 100), out = new File(dir, "split"), ones = new File(dir, "ones");
        // Five pages in steps of two give three files of 2, 2 and 1 pages; parts are numbered from
        // 0, so _2 is the one-page tail.
        assertEquals(3, Operate.split(src, out, 2));
        try (Operate o = Operate.createAPIOperate(new File(out, src.getName().replace(".ofd", "_2.ofd")))) {
            assertEquals(1, o.getPageCount());
        }
        // Step 0 yields one file per page, five here.
        assertEquals(5, Operate.split(src, ones, 0));
    }

    @Test
    void savesToBareNameAndMissingFolder() throws Exception {
        // The bare name has no parent folder, and deep's folders a/b do not exist yet; saveTo must
        // cope with both.
        File bare = new File("saved.ofd"), deep = new File(dir, "a/b/c.ofd");
        try (Operate o = Operate.createAPIOperate(ofd(2, 100))) {
            assertTrue(o.saveTo(bare));
            assertTrue(o.saveTo(deep));
        }
        try (Operate o = Operate.createAPIOperate(deep)) {
            assertEquals(2, o.getPageCount());
        }
        // saved.ofd lands in the working folder, so the test removes it itself.
        assertTrue(bare.delete());
    }

    @Test
    void signsStampsSealsAndVerifies() throws Exception {
        File saved = new File(dir, "signed.ofd");
        try (Operate o = Operate.createAPIOperate(ofd(2, 100))) {
            // addSign, addTimeStamp and addSeal each return the index of the new signature,
            // counting 0, 1 and 2 in the order added.
            assertEquals(0, (int) o.addSign("1.2.156", "oes", "pri", "pub", null, false));
            assertEquals(1, (int) o.addTimeStamp("oes"));
            assertEquals(2, (int) o.addSeal("oes", "seal1", null, 0.5f, 0.5f, 1));
            // The same call without the page argument must throw.
            assertThrows(ApiException.class, () -> o.addSeal("oes", "seal1", null, 0.5f, 0.5f));
            assertEquals(3, o.getSignCount());
            List<Map<String, String>> signs = o.getSignInfo().getSigns();
            assertEquals("sign", signs.get(0).get("kind"));
            assertEquals("timestamp", signs.get(1).get("kind"));
            assertEquals("seal1", signs.get(2).get("sealId"));
            assertEquals("1", signs.get(2).get("pages"));
            assertEquals(Arrays.asList(true, true, true), Arrays.asList(o.verify().getResults().values().toArray()));
            o.saveTo(saved);
            // Inserting a page after saving changes the open document, so signature 1 must now
            // fail, while the copy saved earlier still verifies and keeps all three signatures.
            o.insertDocument(ofd(1, 100), 0, null);
            assertFalse(o.verify(1).getResults().get(1));
        }
        try (Operate o = Operate.createAPIOperate(saved)) {
            assertEquals(3, o.getSignCount());
            assertTrue(o.verify(2).getResults().get(2));
        }
    }

    @Test
    void addsWatermarksOnAlignedNumberedPages() throws Exception {
        File saved = new File(dir, "marked.ofd");
        try (Operate o = Operate.createAPIOperate(ofd(3, 100))) {
            // Red is written as foreColor #ff0000, and the alignment as its enum name, Center.
            TextInfo diagonal = new TextInfo("secret", "SimSun", 12, Color.RED).setxAlign(Const.XAlign.Center);
            // Only page index 0 gets the diagonal mark, as the checks on pages 1 and 2 show.
            assertTrue(o.addDiagonalTextWatermark(diagonal, Common.Watermark.Style.Annot, 0.3f, 0, 1));
            TextInfo top = new TextInfo("top", "SimSun", 12).setyAlign(Const.YAlign.Top);
            // MarkPosition page numbers count from 1: INDEX_ALL covers every page, {2} lands on
            // page index 1 and {3} on index 2, as asserted below.
            assertTrue(o.addTextWatermark(top, new MarkPosition(0.1f, 0.2f, MarkPosition.INDEX_ALL), true, false));
            // The extra Parameter shows up as the attribute extra="1" on that page.
            assertTrue(o.addTextWatermark(new TextInfo("two", "SimSun", 12), new MarkPosition(0.1f, 0.2f, new int[]{2}), true, true,
                    new Operate.Parameter<>("extra", "1")));
            assertThrows(ApiException.class, () -> o.addTextWatermark(top, new MarkPosition(new int[0]), true, true));
            assertTrue(o.addImageWatermark("seal.png", new MarkPosition(1, 2, 30, 40, new int[]{3}), 0, 50, true, true));
            o.saveTo(saved);
        }
        String p0 = page(saved, 0), p1 = page(saved, 1), p2 = page(saved, 2);
        assertTrue(p0.contains("text=\"secret\"") && p0.contains("x=\"Center\"") && p0.contains("foreColor=\"#ff0000\""));
        assertFalse(p1.contains("secret") || p2.contains("secret"));
        assertTrue(p2.contains("text=\"top\"") && p2.contains("y=\"Top\"") && p2.contains("x=\"0.1\""));
        assertTrue(p1.contains("text=\"two\"") && p1.contains("extra=\"1\"") && !p0.contains("two"));
        assertTrue(p2.contains("imageFile=\"seal.png\"") && !p1.contains("seal.png"));
    }

    @Test
    void readsCustomTags() throws Exception {
        try (Operate o = Operate.createAPIOperate(ofd(1, 100))) {
            // Title and the owner CustomData both come from the DocInfo that Ofd.make writes.
            Common.Metadata md = o.getCustomTags();
            assertEquals("test", md.value("Title"));
            assertEquals("dorvador", md.value("owner"));
        }
    }

    @Test
    void makesTemplateAndReadsItsFields() throws Exception {
        File tpl = new File(dir, "tpl.ofd");
        // Maps each field's name to a zero-based page index; total on page 2 makes the template
        // three pages long.
        LinkedHashMap<String, Integer> pages = new LinkedHashMap<>();
        pages.put("name", 0);
        pages.put("total", 2);
        List<DOM.MakeTemplate.Data> fields = Arrays.asList(new DOM.MakeTemplate.Data("text", "10 10 50 8", "/Root/Name", "name"),
                new DOM.MakeTemplate.Data("text", "10 30 50 8", "/Root/Total", "total"));
        assertTrue(Operate.makeTemplate(fields, pages, tpl));
        try (Operate o = Operate.createAPIOperate(tpl)) {
            assertEquals(3, o.getPageCount());
            List<Map<String, ?>> read = o.getFormFields();
            assertEquals(2, read.size());
            // Each field reads back as four entries, among them DataRef and Boundary taken from
            // the Data values.
            assertEquals(4, read.get(1).size());
            assertEquals("/Root/Total", read.get(1).get("DataRef"));
            assertEquals("10 30 50 8", read.get(1).get("Boundary"));
        }
        // With total gone from the map, the second field has no page and makeTemplate must throw.
        pages.remove("total");
        assertThrows(ApiException.class, () -> Operate.makeTemplate(fields, pages, tpl));
    }

    @Test
    void simpleConverterTurnsOfdToPdfAndBack() throws Exception {
        File pdf = new File(dir, "simple.pdf"), back = new File(dir, "back.ofd");
        // ofd2pdf records keeporiginal font embedding; converting back must keep both pages and
        // their 100 mm width.
        SimpleConverter.ofd2pdf(ofd(2, 100), pdf);
        try (PDDocument d = pdf(pdf)) {
            assertEquals("keeporiginal", d.getDocumentInformation().getCustomMetadataValue("EmbedFontType"));
        }
        SimpleConverter.pdf2ofd(pdf, back);
        try (Operate o = Operate.createAPIOperate(back)) {
            assertEquals(2, o.getPageCount());
            assertEquals(100, o.getPageInfo(1).getWidth(), 0.01);
        }
    }
}
