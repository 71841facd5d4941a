package com.obroro.apphostredirect.entity;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

/**
 * A shell command, the optional working directory it runs in and the variables added to its
 * environment, which keep secrets off the command line.
 */
public class JCommand {

    private final String command;

    private final Path directory;

    private final Map<String, String> environment;

    public JCommand(String command) {
        this(command, (Path) null);
    }

    public JCommand(String command, Path directory) {
        this.command = command;
        this.directory = directory;
        this.environment = Collections.emptyMap();
    }

    public JCommand(String command, Map<String, String> environment) {
        this.command = command;
        this.directory = null;
        this.environment = environment;
    }

    public String getCommand() {
        return command;
    }

    public Path getDirectory() {
        return directory;
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }
}
