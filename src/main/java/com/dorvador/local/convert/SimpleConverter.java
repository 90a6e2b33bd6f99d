/*
 * Offers two one-call conversions: OFD to PDF through Tool.toPDF keeping the original fonts, and
 * PDF to OFD by opening the PDF as an Operate and saving it.
 */
package com.dorvador.local.convert;

import com.dorvador.api.ApiException;
import com.dorvador.api.custom.NotStartException;
import com.dorvador.api.custom.Tool;
import com.dorvador.api.opt.DOM;

import java.io.File;
import java.io.IOException;

public class SimpleConverter {

    public static void ofd2pdf(File ofd, File pdf) throws NotStartException, IOException, ApiException {
        Tool.toPDF(ofd, DOM.Export.Input.EmbedFontType.keeporiginal, pdf);
    }

    public static void pdf2ofd(File pdf,File ofd)throws NotStartException, IOException, ApiException{
        Operate o = Operate.createAPIOperate(pdf);
        try{
            o.saveTo(ofd);
        }finally {
            // Closing in finally releases the API handle even when saving fails.
            o.close();
        }
    }
}
