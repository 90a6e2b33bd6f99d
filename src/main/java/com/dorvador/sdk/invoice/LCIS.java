/*
 * Subclasses get the opened file in f and a hook that close runs once the stream is shut.
 */
package com.dorvador.sdk.invoice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 文件输入流，关闭后回调 afterClose（如删除文件）
 */
public abstract class LCIS extends FileInputStream {
    protected File f;

    public LCIS(File file) throws FileNotFoundException {
        super(file);
        this.f = file;
    }

    @Override
    public void close() throws IOException {
        // If this throws, afterClose is skipped; each later close call runs afterClose again.
        super.close();
        afterClose();
    }

    /**
     * 流关闭后调用
     */
    protected abstract void afterClose();
}
