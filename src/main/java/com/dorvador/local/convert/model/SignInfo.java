/*
 * Carries what one signature needs: a certificate ID and password, either text (TextInfo) or an
 * image file with its type, where to place it, and printable/visible flags. Every constructor
 * chains to the two-argument one, so the credentials are always assigned. Text and image come from
 * separate overloads, and the kind not given stays null. printable and visible stay false unless
 * the six- or seven-argument constructor is used.
 */
package com.dorvador.local.convert.model;

import java.io.File;

/**
 * 签名信息
 * 支持传入文本或者图片
 *
 */
public class SignInfo {
    //sign certificate ID
    private String certID;
    //sign certificate pwd
    private String password;
    //sign info
    private TextInfo textInfo;
    //sign image
    private File image;
    //image type
    private String type;
    //sign position
    private MarkPosition position;
    //printable
    private boolean printable;
    //visible
    private boolean visible;

    /**
     * Credentials only: text, image, type and position stay null and both flags false.
     */
    public SignInfo(String certID, String password) {
        this.certID = certID;
        this.password = password;
    }

    public SignInfo(String certID, String password, TextInfo textInfo, MarkPosition position) {
        this(certID, password);
        this.textInfo = textInfo;
        this.position = position;
    }

    public SignInfo(String certID, String password, TextInfo textInfo, MarkPosition position, boolean printable, boolean visible) {
        this(certID, password, textInfo, position);
        this.printable = printable;
        this.visible = visible;
    }

    /**
     * Image variant: textInfo stays null, and type is stored as given without being checked
     * against the file.
     */
    public SignInfo(String certID, String password, File image, MarkPosition position, String type) {
        this(certID, password);
        this.image = image;
        this.position = position;
        this.type = type;
    }

    public SignInfo(String certID, String password, File image, MarkPosition position, String type, boolean printable, boolean visible) {
        this(certID, password, image, position, type);
        this.printable = printable;
        this.visible = visible;
    }

    public String getCertID() {
        return certID;
    }

    public String getPassword() {
        return password;
    }

    public TextInfo getTextInfo() {
        return textInfo;
    }

    public MarkPosition getPosition() {
        return position;
    }

    public boolean isPrintable() {
        return printable;
    }

    public boolean isVisible() {
        return visible;
    }

    public File getImage() {
        return image;
    }

    public String getType() {
        return type;
    }
}
