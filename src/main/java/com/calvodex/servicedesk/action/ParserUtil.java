/*
 * Turns the server's rotating output logs into an HTML debug page, and turns a fresh thread dump
 * into an HTML summary of running and blocked threads. serverLogParser builds paths relative to
 * the parent of the user directory, feeds each of ten fixed log names through
 * getParsedLogFileContents, and writes the returned chunks to serverOutLog.html under
 * webapps/ROOT/debug. getParsedLogFileContents groups each stack-trace run with the two plain
 * lines before it, HTML-encoding every line. threadumpParser triggers the dumps, then reads
 * threaddump0.txt into BlockedThreads.html. A static flag shared by all instances makes
 * serverLogParser return false while a run is marked in progress.
 */
package com.calvodex.servicedesk.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.servlet.PerformanceDebug;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;
import java.util.Vector;

public class ParserUtil {


    /**
     * Set at the start of a run and cleared in the finally block, so a failed run does not leave
     * it set.
     */
    private static boolean mutex = false;

    /**
     * Returns false without writing anything when the flag is already set; otherwise returns true,
     * even when an exception was caught and printed inside the try.
     */
    public boolean serverLogParser() throws Exception {

        if (!mutex) {

            synchronized (this) {

                mutex = true;
                //Declaration and Initialization
                String userDir = ResourcesUtil.getUserDir() + File.separator;
                userDir = userDir + ".." + File.separator;
                String logDir = userDir + File.separator + "logs" + File.separator;

                String fileName = null;
                String[] logFileNames = {"serverout0.txt", "serverout1.txt", "serverout2.txt", "serverout3.txt", "serverout4.txt", "serverout5.txt", "serverout6.txt", "serverout7.txt", "serverout8.txt", "serverout9.txt"};

                File WriteFileObj = null;
                FileWriter Writer = null;
                try {
                    // mkdir creates only the final debug level, so the webapps/ROOT part must
                    // already exist.
                    File files = new File(userDir + "webapps" + File.separator + "ROOT" + File.separator + "debug");
                    if (files.exists()) {
                        WriteFileObj = new File(files + File.separator + "serverOutLog.html");
                    } else {
                        files.mkdir();
                        WriteFileObj = new File(files + File.separator + "serverOutLog.html");
                    }
                    Writer = new FileWriter(WriteFileObj);

                    for (int i = 0; i < logFileNames.length; i++) {
                        fileName = logDir + logFileNames[i];
                        Vector ffff = getParsedLogFileContents(fileName, logFileNames[i]);
                        Writer.write(ffff.get(0).toString());
                        // Element 0 holds the page and file heading, so it is written first. The
                        // remaining blocks follow in reverse order: for a vector [header, A, B]
                        // the output is header, B, A.
                        for (int j = ffff.size() - 1; j > 0; j--) {
                            Writer.write(ffff.get(j).toString() + "\n\n");
                        }
                    }
                    Writer.write("</body></html>");
                    Writer.flush();
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    if (Writer != null) {
                        Writer.close();
                    }
                    mutex = false;
                }

            }
        } else {
            return false;
        }
        return true;
    }

    public Vector getParsedLogFileContents(String Location, String FileName) {

        //Declartion and intiatsl of Reader and LogTrace
        Scanner Reader = null;
        StringBuilder LogTrace = new StringBuilder();
        File TraceFile = null;
        String CurrentLine = "";
        String nextLine = "";
        String nextnextLine = "";
        // Starts with room for 10 entries and grows by 5 at a time.
        Vector LogTaceByAtMarker = new Vector(10, 5);
        LogTrace.append(("<html><head></head><body>"));

        try {
            TraceFile = new File(Location);
            if (TraceFile.exists()) {
                Reader = new Scanner(TraceFile);


                LogTrace.append("<b>LogTrace of file " + FileName + "</b><br><br>");

                while (Reader.hasNextLine()) {

                    nextnextLine = Reader.nextLine();
                    // A trace line begins with a tab followed by "at", e.g. "\tat
                    // com.x.Y.z(Y.java:10)", or contains "Exception" anywhere.
                    if ((nextnextLine.startsWith("\t") && nextnextLine.indexOf("at") == 1) || nextnextLine.indexOf("Exception") != -1) {
                        // The two context lines are emitted only once per block, because both are
                        // reset to empty right after.
                        if (CurrentLine != "" || nextLine != "") {
                            LogTrace.append(XSSEncoder.getInstance().encodeHTML(CurrentLine) + "<br>" + XSSEncoder.getInstance().encodeHTML(nextLine) + "<br>");
                        }
                        CurrentLine = "";
                        nextLine = "";
                        LogTrace.append("&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp" + XSSEncoder.getInstance().encodeHTML(nextnextLine) + "<br>");
                    } else {
                        // A plain line closes the open block with a separator and stores it.
                        // Tracing "a", "b", "\tat X", "c": at "a" the header becomes element 0;
                        // "b" only shifts the window; "\tat X" appends "a", "b" and the indented
                        // trace; "c" stores that block as element 1. A block still open at end of
                        // file is never stored.
                        if (LogTrace.length() != 0) {
                            LogTrace.append("*************************************************************************************************************************");
                            LogTaceByAtMarker.add(LogTrace);
                            LogTrace = new StringBuilder();
                        }
                        // Keeps a two-line sliding window of plain lines as the context for the
                        // next trace.
                        CurrentLine = nextLine;
                        nextLine = nextnextLine;
                    }
                }
            }// no else block
        } catch (Exception e) {
            // On a read error the blocks stored so far are still returned.
            e.printStackTrace();
        }
        return LogTaceByAtMarker;
    }

    /**
     * For each line containing BLOCKED or RUNNABLE, writes that line, then one optional line that
     * does not start with "at", then every following line whose trimmed text starts with "at". If
     * the file ends in the middle of a thread, nextLine throws NoSuchElementException, which
     * propagates to the caller.
     */
    public void threadumpParser() throws Exception {
        PerformanceDebug.generateThreeThreadDumps();
        String ThreadDumpLocation = ResourcesUtil.getUserDir() + File.separator;
        ThreadDumpLocation = ThreadDumpLocation + ".." + File.separator;
        ThreadDumpLocation = ThreadDumpLocation + File.separator + "logs" + File.separator + "threaddump0.txt";


        File ThreadDumpFileObj = new File(ThreadDumpLocation);
        Scanner ThreadDumpFileReader = new Scanner(ThreadDumpFileObj);

        File WriteFileObj = new File(ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "debug" + File.separator + "BlockedThreads.html");
        // The FileWriter replaces any earlier BlockedThreads.html.
        FileWriter Writer = new FileWriter(WriteFileObj);

        StringBuilder OutputBuilder = new StringBuilder();
        OutputBuilder.append("<h3>Running and Blocked Threads</h3>"); //No need to Xss

        String ThreadName;
        String nextLine;
        while (ThreadDumpFileReader.hasNextLine()) {
            ThreadName = ThreadDumpFileReader.nextLine();
            if (ThreadName.indexOf("BLOCKED") != -1 || ThreadName.indexOf("RUNNABLE") != -1) {
                OutputBuilder.append("<br>" + XSSEncoder.getInstance().encodeHTML(ThreadName));
                nextLine = ThreadDumpFileReader.nextLine();
                if (!nextLine.trim().startsWith("at")) {
                    OutputBuilder.append(XSSEncoder.getInstance().encodeHTML(nextLine) + "<br><br>");
                    nextLine = ThreadDumpFileReader.nextLine();
                }
                while (nextLine.trim().startsWith("at")) {
                    OutputBuilder.append(XSSEncoder.getInstance().encodeHTML(nextLine) + "<br>");
                    nextLine = ThreadDumpFileReader.nextLine();
                }
            }
        }
        Writer.write(OutputBuilder.toString());
        Writer.flush();

    }
}
