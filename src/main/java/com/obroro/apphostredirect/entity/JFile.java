/*
 * Pairs an uploaded multipart file with the path chosen for it, so the code that writes the bytes
 * gets both in one value.
 */
package com.obroro.apphostredirect.entity;

import java.nio.file.Path;

import org.springframework.web.multipart.MultipartFile;

/**
 * An uploaded file and the path it is saved to.
 */
public class JFile {

    private final Path path;

    private final MultipartFile multipartFile;

    public JFile(Path path, MultipartFile multipartFile) {
        this.path = path;
        this.multipartFile = multipartFile;
    }

    public Path getPath() {
        return path;
    }

    public MultipartFile getMultipartFile() {
        return multipartFile;
    }
}
