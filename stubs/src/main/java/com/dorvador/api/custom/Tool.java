package com.dorvador.api.custom;

import com.dorvador.api.API;
import com.dorvador.api.ApiException;
import com.dorvador.api.opt.Common;
import com.dorvador.api.opt.DOM;

import java.io.File;

/**
 * Stand-in for the licensed OFD engine's conversion tool.
 */
public class Tool {

    /**
     * Opens the file and exports it as PDF with the given font strategy.
     */
    public static void toPDF(File ofd, DOM.Export.Input.EmbedFontType type, File pdf) throws ApiException, NotStartException {
        API api = ApiFactory.make(ofd);
        try {
            DOM.Export.Input in = new DOM.Export.Input(pdf);
            in.setDestType(Common.ExportType.PDF);
            DOM.Export.Input.ConvertOptions options = new DOM.Export.Input.ConvertOptions();
            options.setEmbedFontStrategy(type);
            in.setConvertOptions(options);
            api.call(DOM.Export, in);
        } finally {
            api.close();
        }
    }
}
