package com.zennora.scan.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Keeps one long-lived sh process with stderr merged into stdout. Commands go to its stdin, and
 * output is read back up to a "finish" marker line.
 */
public final class RootShell {

    private Process process = null;

    private DataOutputStream writer = null;

    private DataInputStream reader = null;

    private static RootShell instance = null;

    private RootShell() {
        ensureShellStarted();
    }


    /**
     * Returns an instance of a shell ready to use
     *
     * @return an Rootshell instance
     */
    public static RootShell getInstance() {
        // Creation happens under the class lock, so only one shell process is started.
        synchronized (RootShell.class) {
            synchronized (RootShell.class) {
                if (instance == null) {
                    instance = new RootShell();
                }
            }
        }

        return instance;
    }

    /**
     * Starts the sh process if it is not running and waits until it answers
     */
    private synchronized void ensureShellStarted() {
        try {
            if (writer == null || reader == null) {
                // The echo makes startup wait until the shell answers; any output before "finish"
                // is discarded. If the process cannot start, writer stays null and exec returns an
                // empty result.
                process = new ProcessBuilder().command("sh").redirectErrorStream(true).start();
                writer = new DataOutputStream(process.getOutputStream());
                reader = new DataInputStream(process.getInputStream());
                writer.writeBytes("echo finish\n");
                writer.flush();
                BufferedReader rdr = new BufferedReader(new InputStreamReader(reader));
                while (true) {
                    String line = rdr.readLine();
                    if (line == null) {
                        break;
                    }
                    if (line.equals("finish")) {
                        break;
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Runs the first given command in the shell.
     *
     * @param cmds the commands, of which only the first is executed
     * @return the output of the command
     */
    public final synchronized StringBuffer exec(String... cmds) {
        StringBuffer res = new StringBuffer();
        ensureShellStarted();
        if (writer != null) {
            int i = 0;
            while (i <= 0) {
                try {
                    // Counted before the write, so a failed write (a dead shell, no command) is
                    // not retried for ever.
                    i++;
                    writer.writeBytes(cmds[0] + "\n");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // Output is read line by line until a line equal to "finish". A command that
                // prints such a line itself cuts its result short.
                writer.writeBytes("echo finish\n");
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            BufferedReader rdr = new BufferedReader(new InputStreamReader(reader));
            while (true) {
                String line = null;
                try {
                    line = rdr.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Null means the shell's output has ended, for example because the process exited.
                if (line == null) {
                    break;
                }
                if (line.equals("finish")) {
                    break;
                }

                res.append(line).append("\n");
            }
        }
        return res;
    }
}
