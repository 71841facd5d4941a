package com.obroro.apphostredirect.entity;

import java.nio.file.Path;

/**
 * A shell command and the optional working directory it runs in.
 */
public class JCommand {

    private final String command;

    private final Path directory;

    public JCommand(String command) {
        this(command, null);
    }

    public JCommand(String command, Path directory) {
        this.command = command;
        this.directory = directory;
    }

    public String getCommand() {
        return command;
    }

    public Path getDirectory() {
        return directory;
    }
}
