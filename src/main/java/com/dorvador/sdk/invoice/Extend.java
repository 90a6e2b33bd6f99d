/*
 * Holds extra invoice options: electronic seals to apply, a hasNext string and the image formats
 * that exports accept. Setters return this so calls can be chained.
 */
package com.dorvador.sdk.invoice;

import java.util.ArrayList;
import java.util.List;

public class Extend {

    private List<EleSeal> eleSeals;
    private String hasNext;

    public List<EleSeal> getEleSeals() {
        return eleSeals;
    }

    /**
     * Appends rather than replaces. The list is created on the first call, so getEleSeals returns
     * null until then.
     */
    public Extend setEleSeals(EleSeal es) {
        if (eleSeals == null) eleSeals = new ArrayList<>();
        this.eleSeals.add(es);
        return this;
    }

    public String getHasNext() {
        return hasNext;
    }

    public Extend setHasNext(String hasNext) {
        this.hasNext = hasNext;
        return this;
    }

    /**
     * Constant names must match Operate.FormatType names, because LocalHelper maps them with
     * valueOf(name()).
     */
    public static enum ImageType {
        jpg,
        png,
        tif
    }

    /**
     * LocalHelper.convertForm passes sealID and password to SealInfo and name to PacketMain.seal.
     */
    public static class EleSeal {
        private String name;
        private String sealID;
        private String password;


        public String getName() {
            return name;
        }

        public EleSeal setName(String name) {
            this.name = name;
            return this;
        }

        public String getSealID() {
            return sealID;
        }

        public EleSeal setSealID(String sealID) {
            this.sealID = sealID;
            return this;
        }

        public String getPassword() {
            return password;
        }

        public EleSeal setPassword(String password) {
            this.password = password;
            return this;
        }
    }


}
