/*
 * Tests LogReader.getLogContents on a five-line file that setUp writes under /var/sunvts/logs and
 * tearDown deletes, so the run needs write access to that directory.
 */
package com.sun.deg.sunvts.agent;

import java.io.File;
import java.io.FileWriter;

import junit.framework.TestCase;

public class LogReaderTest extends TestCase {

    private File log = new File("/var/sunvts/logs/logreader_test");

    protected void setUp() throws Exception {
        log.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(log);
        writer.write("one\ntwo\nthree\nfour\nfive\n");
        writer.close();
    }

    protected void tearDown() {
        log.delete();
    }

    public void testLastLinesWindow() throws Exception {
        // The second argument counts lines from the end: 2 gives the last two, 5 or 9 give the
        // whole file, and 0 gives an empty string. The lines are joined by newlines with no
        // trailing one.
        assertEquals("four\nfive", LogReader.getLogContents("logreader_test", 2));
        assertEquals("one\ntwo\nthree\nfour\nfive", LogReader.getLogContents("logreader_test", 5));
        assertEquals("one\ntwo\nthree\nfour\nfive", LogReader.getLogContents("logreader_test", 9));
        assertEquals("", LogReader.getLogContents("logreader_test", 0));
    }

    public void testLogNameMustStayInLogDirectory() throws Exception {
        assertInvalid(null, "Invalid log name: null");
        assertInvalid("../x", "Invalid log name: ../x");
        // A name whose path leaves the directory is refused even if it climbs back into logs
        // later.
        assertInvalid("a/../../logs/../x", "Invalid log name: a/../../logs/../x");
    }

    private void assertInvalid(String logName, String message) {
        try {
            LogReader.getLogContents(logName, 1);
            fail(logName + " was read");
        } catch (Exception expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
