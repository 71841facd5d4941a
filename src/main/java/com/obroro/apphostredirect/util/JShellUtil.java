/*
 * Runs shell commands through sh -c, with an optional working directory and extra environment
 * variables, and collects stdout and stderr line by line. executeCommand returns the stdout lines
 * joined together, and executeCommandExitValue returns the exit value. Both throw an IOException
 * built from stderr when their failure rules are met. Before those rules apply, stderr lines
 * containing any listed notice phrase (case-insensitive) are filtered out. readErrorLines drains
 * stderr on its own thread, and that thread is joined before its lines are read.
 */
package com.obroro.apphostredirect.util;

import com.obroro.apphostredirect.entity.JCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JShellUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(JShellUtil.class);

    public static String executeCommand(JCommand command) throws IOException, InterruptedException {
        LOGGER.debug("Running command " + command.getCommand());
        // Passing the whole string to sh -c lets the shell interpret pipes and quoting, as in a
        // free | grep | awk pipeline.
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", command.getCommand());
        if (command.getDirectory() != null) {
            pb.directory(command.getDirectory().toFile());
        }
        // These entries are added to the environment copied from this JVM and replace any
        // variables with the same names.
        pb.environment().putAll(command.getEnvironment());
        Process p = pb.start();

        // Stderr is read on a thread of its own while stdout is read here, so neither pipe fills up.
        List<String> errorLines = new ArrayList<>();
        Thread errorReader = readErrorLines(p, errorLines);

        List<String> message = new ArrayList<>();
        try (BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line = buf.readLine();
            while (line != null) {
                LOGGER.trace(line);
                message.add(line);
                line = buf.readLine();
            }
        }

        // Joining first ensures the reader thread has finished adding to the unsynchronized list,
        // and it makes those additions visible here.
        errorReader.join();
        List<String> error = new ArrayList<>();
        boolean warned = false;
        for (String line : errorLines) {
            LOGGER.trace(line);
            // The listed phrases are lowercase, so lowercasing the line makes the match
            // case-insensitive.
            String compare = line.toLowerCase();
            // Warnings and harmless notices on stderr are not treated as errors
            if (
                compare.contains("waiting for it to exit...") ||
                compare.contains("nada a ser feito.") ||
                compare.contains("ignorando.") ||
                compare.contains("aviso") ||
                compare.contains("warning")
            ) {
                // A matching line is skipped; the other stderr lines are kept.
                warned = true;
                continue;
            }
            error.add(line);
        }

        // waitFor must come before exitValue, which throws IllegalThreadStateException while the
        // process is still running.
        p.waitFor();
        p.destroy();

        // The remaining stderr lines decide failure; after a warning, only with a nonzero exit value.
        // List.toString formats the message, so stderr lines "a" and "b" give "[a, b]".
        if (!error.isEmpty() && (!warned || p.exitValue() != 0)) {
            throw new IOException(error.toString());
        }

        // readLine strips line endings, so stdout lines "a" and "b" give "ab", and no output gives
        // an empty string.
        return message.stream().collect(Collectors.joining());
    }

    /**
     * Only the exit value is returned; stdout is read just to trace it. Leftover stderr lines
     * cause an exception only together with a nonzero adjusted exit value. A nonzero exit value
     * with no leftover stderr lines is returned rather than thrown.
     */
    public static Integer executeCommandExitValue(JCommand command) throws IOException, InterruptedException {
        LOGGER.debug("Running command " + command.getCommand());
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", command.getCommand());
        if (command.getDirectory() != null) {
            pb.directory(command.getDirectory().toFile());
        }
        pb.environment().putAll(command.getEnvironment());

        Process p = pb.start();

        List<String> errorLines = new ArrayList<>();
        Thread errorReader = readErrorLines(p, errorLines);

        List<String> message = new ArrayList<>();
        try (BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line = buf.readLine();
            while (line != null) {
                LOGGER.trace(line);
                message.add(line);
                line = buf.readLine();
            }
        }

        errorReader.join();
        List<String> error = new ArrayList<>();
        for (String line : errorLines) {
            LOGGER.trace(line);
            String compare = line.toLowerCase();
            if (
                compare.contains("waiting for it to exit...") ||
                compare.contains("nada a ser feito.") ||
                compare.contains("ignorando.") ||
                compare.contains("aviso") ||
                compare.contains("warning")
            ) {
                continue;
            }
            error.add(line);
        }

        p.waitFor();

        // tar exit value 1 is treated as success
        int exitvalue = command.getCommand().startsWith("tar ") && p.exitValue() == 1 ? 0 : p.exitValue();
        p.destroy();

        // For "tar -czf b.tgz dir" exiting with 1 and printing stderr lines, exitvalue becomes 0,
        // so nothing is thrown and 0 is returned.
        if (!error.isEmpty() && exitvalue != 0) {
            throw new IOException(error.toString());
        }

        return exitvalue;
    }

    /**
     * Starts a thread that adds each stderr line of the process to lines.
     */
    private static Thread readErrorLines(Process p, List<String> lines) {
        Thread reader = new Thread(() -> {
            try (BufferedReader buf = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                // BufferedReader.lines wraps read errors in UncheckedIOException, so both
                // exception types are caught. After a failure, the list keeps the lines read so
                // far and the thread ends.
                buf.lines().forEach(lines::add);
            } catch (IOException | UncheckedIOException ex) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
            }
        });
        reader.start();
        return reader;
    }

}
