/*
 * Carries the outcome of invoiceConvertForm: a code that is CODE_OK (0) on success or 1 on
 * failure, the failure message, and on success the default seal placements.
 */
package com.dorvador.sdk.invoice;

import java.util.Arrays;

public class Result {

    int returnCode;
    String returnMsg;
    SealSignParam[] sealSignParam;

    public int getReturnCode() {
        return returnCode;
    }

    public String getReturnMsg() {
        return returnMsg;
    }

    public SealSignParam[] getSealSignParam() {
        return sealSignParam;
    }

    @Override
    public String toString() {
        return "Result{" +
                "returnCode=" + returnCode +
                ", returnMsg='" + returnMsg + '\'' +
                ", sealSignParam=" + Arrays.toString(sealSignParam) +
                '}';
    }
}
