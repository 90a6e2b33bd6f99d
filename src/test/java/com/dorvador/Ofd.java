package com.dorvador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Builds small OFD packages for the tests, and reads their entries back.
 */
public class Ofd {
    /**
     * The leading space lets it be appended right after an element name.
     */
    private static final String NS = " xmlns:ofd=\"http://www.ofdspec.org/2016\"";

    /**
     * An OFD of n pages of w x h mm, whose DocInfo has the Title "test" and the CustomData owner.
     */
    public static File make(File f, int n, float w, float h) throws IOException {
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
        // readsCustomTags expects the Title "test" and the owner entry written here.
        put(z, "OFD.xml", "<ofd:OFD" + NS + "><ofd:DocBody><ofd:DocInfo><ofd:Title>test</ofd:Title><ofd:CustomDatas>"
                + "<ofd:CustomData Name=\"owner\">dorvador</ofd:CustomData></ofd:CustomDatas></ofd:DocInfo></ofd:DocBody></ofd:OFD>");
        // One PhysicalBox shared by all pages; float concatenation writes 100 as "100.0".
        put(z, "Doc_0/Document.xml", "<ofd:Document" + NS + "><ofd:CommonData><ofd:PageArea><ofd:PhysicalBox>0 0 " + w + " " + h
                + "</ofd:PhysicalBox></ofd:PageArea></ofd:CommonData></ofd:Document>");
        // Entries are written from the last page down, e.g. n=3 gives Page_2, Page_1, Page_0. The
        // page index comes only from the name, not from zip order.
        for (int i = n - 1; i >= 0; i--) {
            put(z, "Doc_0/Pages/Page_" + i + "/Content.xml", "<ofd:Page" + NS + "><ofd:Content/></ofd:Page>");
        }
        // Closing ends the last entry and writes the zip directory; putNextEntry ends each earlier
        // one.
        z.close();
        return f;
    }

    private static void put(ZipOutputStream z, String name, String text) throws IOException {
        z.putNextEntry(new ZipEntry(name));
        z.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The text of an entry of the package, or null.
     */
    public static String read(File ofd, String entry) throws IOException {
        ZipFile z = new ZipFile(ofd);
        try {
            ZipEntry e = z.getEntry(entry);
            // A missing entry gives null instead of throwing; the stream is read fully before the
            // zip is closed.
            return e == null ? null : IOUtils.toString(z.getInputStream(e), StandardCharsets.UTF_8);
        } finally {
            z.close();
        }
    }
}
