/*
 * Checks that the engine stays unstarted: creating the API, initialising with a licence file, and
 * opening a document after LocalHelper.init all fail.
 */
package com.dorvador.local.convert;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvador.Ofd;
import com.dorvador.api.ApiException;
import com.dorvador.api.custom.ApiFactoryProxy;
import com.dorvador.api.custom.NotStartException;
import com.dorvador.sdk.invoice.LocalHelper;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceTest {

    @Test
    void engineRefusesEveryLicence(@TempDir File dir) throws Exception {
        File ofd = Ofd.make(new File(dir, "a.ofd"), 1, 100, 100);
        assertThrows(NotStartException.class, () -> ApiFactoryProxy.creatAPI());
        // api.lic is never created in dir; the test only needs the message to name that file.
        ApiException e = assertThrows(ApiException.class, () -> Operate.init(dir, new File(dir, "api.lic"), "test"));
        assertTrue(e.getMessage().contains("api.lic"));
        LocalHelper.init(dir);
        assertThrows(NotStartException.class, () -> Operate.createAPIOperate(ofd));
    }
}
