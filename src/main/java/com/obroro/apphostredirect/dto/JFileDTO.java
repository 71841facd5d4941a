/*
 * Describes one file for listing: its last path element as the name, a formatted date supplied by
 * the caller, and its current size.
 */
package com.obroro.apphostredirect.dto;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JFileDTO {

    private final String name;

    private final String date;

    private final Long size;

    public JFileDTO(Path file, Date date) {
        // The pattern puts the day first and uses a 24-hour clock without seconds, in the JVM
        // default time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        this.name = file.getFileName().toString();
        this.date = format.format(date);
        // File.length() reads the size on disk at this moment and yields 0 when the file does not
        // exist.
        this.size = file.toFile().length();
    }

    public String getName() {
        return this.name;
    }

    public String getDate() {
        return this.date;
    }

    public Long getSize() {
        return this.size;
    }

}
