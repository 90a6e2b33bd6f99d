package com.dorvador.api.custom;

import com.dorvador.api.API;
import com.dorvador.api.ApiException;
import com.dorvador.api.Doc;

import java.io.File;

/**
 * Stand-in for the licensed OFD engine's factory. No licence can be checked here, so
 * {@link #start} refuses every one; tests begin behind that check with {@link #started}.
 */
public class ApiFactory {
    private static boolean started;

    /**
     * Refuses the licence: the licence check of the engine can't be had here.
     */
    public static void start(File programDir, File license, String productName) throws ApiException {
        throw new ApiException("licence " + license + " refused: this engine stand-in checks no licence");
    }

    /**
     * What start does once a licence is accepted. For tests and tries only: nothing in the library
     * calls it.
     */
    public static void started(File programDir, String productName) {
        started = true;
    }

    /**
     * Opens a file: OFD, PDF, or any other file as one blank page.
     */
    public static API make(File file) throws ApiException, NotStartException {
        check();
        return new API(Doc.open(file));
    }

    /**
     * Gives an empty document.
     */
    public static API make() throws NotStartException {
        check();
        return new API(new Doc());
    }

    private static void check() throws NotStartException {
        if (!started) {
            throw new NotStartException("the engine has not started");
        }
    }
}
