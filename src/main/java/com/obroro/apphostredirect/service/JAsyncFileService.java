/*
 * Writes an uploaded multipart file to a path, creating the parent folders when the path does not
 * exist yet. The returned future is already settled: it holds the number of bytes written, or
 * fails with the IOException, which is logged first. No @Async is present, so the copy runs on the
 * caller's thread.
 */
package com.obroro.apphostredirect.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class JAsyncFileService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JAsyncFileService.class);

    public CompletableFuture<Long> copy(final MultipartFile multipartFile, final Path path) {
        final CompletableFuture<Long> future = new CompletableFuture<>();
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
            }
            try (InputStream in = multipartFile.getInputStream()) {
                // REPLACE_EXISTING overwrites a file of the same name; the stream is closed by the
                // try block even when the copy fails.
                final long i = Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
                future.complete(i);
            }
        } catch (final IOException ex) {
            LOGGER.error("Error saving backup file in " + path, ex);
            future.completeExceptionally(ex);
        }
        return future;
    }

}
