/*
 * Runs an executable file as a child process with the given arguments and returns its exit code.
 * The constructor records the file's absolute path. execute builds the command, merges stderr into
 * stdout, and reads the output line by line, decoding it as GBK on Windows and UTF-8 elsewhere.
 * processLine logs each line and checks it, and a line naming both exit and error ends the process
 * early. Any failure is logged and rethrown to the caller.
 */
package com.dorvador.local.convert.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EXExecutor {
    private static Logger log = LoggerFactory.getLogger(EXExecutor.class);

    /**
     * Evaluated once when the class loads; it selects the charset used to read the child's output.
     */
    private static final boolean isWin = System.getProperty("os.name").toLowerCase().contains("windows");

    private String exe;

    /**
     * exe is set only when the file exists and is readable; otherwise it stays null and nothing is
     * reported here.
     */
    public EXExecutor(File exe) {
        if (exe.exists() && exe.canRead()) {
            log.debug("exe location > " + exe.getAbsolutePath());
            this.exe = exe.getAbsolutePath();
        }
    }

    public int execute(String... cmd) throws Throwable {
        int ret = -10;
        log.debug("Execute command...");
        ArrayList<String> c = new ArrayList<>();
        c.add(exe);
        if (cmd != null && cmd.length > 0) {
            Collections.addAll(c, cmd);
        }
        // Merging stderr into stdout lets one reader drain both streams. The child then can't
        // stall on a full error pipe, and error lines reach processLine too.
        ProcessBuilder pb = new ProcessBuilder(c).redirectErrorStream(true);
        if (log.isDebugEnabled()) {
            log.debug("Command : " + pb.command());
        }
        final Process process = pb.start();
        InputStream pin = process.getInputStream();
        try {
            //windows 系统 编码为gbk ; 其他 utf-8
            final BufferedReader out = new BufferedReader(new InputStreamReader(pin, isWin ? "gbk" : "utf-8"));
            try {
                String line;
                while (process != null && (line = out.readLine()) != null) {
                    String meg = line.trim();
                    if (!processLine(meg)) {
                        process.destroy();
                        break;
                    }
                }
                // Waiting before exitValue matters: exitValue throws IllegalThreadStateException
                // while the process is still running, including just after destroy.
                process.waitFor();
            } finally {
                out.close();
            }
            ret = process.exitValue();
        } catch (Throwable e) {
            log.warn("执行完毕 异常退出！", e);
            throw e;
        }
        return ret;
    }

    /**
     * Returns false only when both "exit" and "error" appear anywhere in the line,
     * case-insensitive; for example "Exit with error" stops, "error" alone does not.
     */
    private boolean processLine(String line) {
        if (log.isDebugEnabled()) {
            log.debug("> " + line);
        }
        //在出现任务结束 并且出现 Error 字样才认为执行错误
        return !(line.toLowerCase().indexOf("exit") >= 0 && line.toLowerCase().indexOf("error") >= 0);
    }

}
