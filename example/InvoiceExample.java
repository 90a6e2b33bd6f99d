import com.dorvador.sdk.invoice.LocalHelper;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Converts the sample invoice data (invoice.xml) with the sample template folder (templates/: the
 * template 026.ofd and an invoice.properties) into an OFD, and prints where it went. Run it from
 * the project folder with the README's command.
 */
public class InvoiceExample {

    public static void main(String[] args) throws Exception {
        // Paths are relative to the working directory, so this only finds example/ when started
        // from the project folder.
        File here = new File("example");
        LocalHelper.init(new File(here, "templates"));
        String data = FileUtils.readFileToString(new File(here, "invoice.xml"), "UTF-8");
        File out = new File("target/example/invoice.ofd");
        // Creates target/example first so the output file has an existing parent folder.
        out.getParentFile().mkdirs();
        LocalHelper.convertForm(data, "026", "3300", out);
        System.out.println("OFD written to " + out.getAbsolutePath());
        LocalHelper.shutdown();
    }
}
