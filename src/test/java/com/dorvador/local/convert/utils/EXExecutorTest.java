package com.dorvador.local.convert.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class EXExecutorTest {

    @Test
    void returnsExitCodeAndStopsOnExitWithError() throws Throwable {
        EXExecutor sh = new EXExecutor(new File("/bin/sh"));
        assertEquals(3, sh.execute("-c", "echo error; exit 3"));
        long start = System.currentTimeMillis();
        assertNotEquals(0, sh.execute("-c", "echo 'Exit with error'; sleep 20; exit 0"));
        assertTrue(System.currentTimeMillis() - start < 10000);
    }
}
