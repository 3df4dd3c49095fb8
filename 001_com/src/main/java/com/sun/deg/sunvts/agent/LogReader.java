/*
 * Returns the last lines of a named log file. The name "messages" is read from /var/adm, and any
 * other name is read from /var/sunvts/logs, but only after checking that it resolves inside that
 * folder.
 */
package com.sun.deg.sunvts.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LogReader {

    private static final String UNIX_MSGS_LOG = "messages";

    private static String getFilePath(String logName) throws IOException {
        if (logName == null)
            return null;

        if (UNIX_MSGS_LOG.equals(logName))
            return "/var/adm/" + logName;

        File logDir = new File("/var/sunvts/logs").getCanonicalFile();
        // Canonical paths resolve ".." and links, so a name like "../x" lands outside the folder
        // and is refused with null.
        File logFile = new File(logDir, logName).getCanonicalFile();
        if (! logFile.getPath().startsWith(logDir.getPath() + File.separator))
            return null;

        return "/var/sunvts/logs/" + logName;
    }

    static String getLogContents(String logName, int noOfLines) throws Exception {
        String logFilePath = getFilePath(logName);

        if (logName == null)
            throw new Exception("Invalid log name: null");

        if (logFilePath == null)
            throw new Exception("Invalid log name: " + logName);

        if (noOfLines <= 0)
            return "";

        BufferedReader reader = new BufferedReader(new FileReader(logFilePath));
        StringBuffer logBuffer = new StringBuffer(5242880); // 5MB
        // A ring of line start offsets with one slot per wanted line, capped at the file size plus
        // one, since each line takes at least one character.
        int[] bufferLength = new int[(int) Math.min(noOfLines, new File(logFilePath).length() + 1)]; // no more lines than characters

        int lineCount = 0;
        try {
            for(String line = reader.readLine(); line != null; line = reader.readLine()) {
                bufferLength[lineCount++] = logBuffer.length();
                // Wrapping leaves lineCount pointing at the oldest kept offset. For example, with
                // 2 slots and lines a, b, c, the slots end as 4 and 2 and lineCount is 1, giving
                // offset 2 and so "b\nc".
                if (lineCount == bufferLength.length) lineCount = 0;
                logBuffer.append(line);
                logBuffer.append("\n");
            }
        } finally {
            reader.close();
        }

        if (logBuffer.length() > 0)
            logBuffer.deleteCharAt(logBuffer.length() - 1); // remove last newline

        String logString = logBuffer.toString();
        if (logString == null) logString = "";

        System.out.println("Log " + logFilePath + " is of size " + logString.length());
        // When the log has no more lines than slots, lineCount lands on a slot holding 0, so the
        // whole log is returned; an empty file gives "".
        logString = logString.substring(bufferLength[lineCount]);
        System.out.print("Returning " + noOfLines);
        System.out.println(" lines of size " + logString.length());
        return logString;
    }
}
