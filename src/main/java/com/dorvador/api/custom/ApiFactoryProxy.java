/*
 * Exposes ApiFactory's static start and make methods by direct delegation; callers start the
 * factory once, then obtain an API either for a given file or without one.
 */
package com.dorvador.api.custom;

import com.dorvador.api.API;
import com.dorvador.api.ApiException;

import java.io.File;

public class ApiFactoryProxy {

    public static void start(File programDir, File license, String productName) throws ApiException {
        ApiFactory.start(programDir, license, productName);
    }

    public static API creatAPI(File file) throws ApiException, NotStartException {
        return ApiFactory.make(file);
    }

    public static API creatAPI() throws ApiException, NotStartException {
        return ApiFactory.make();
    }
}
