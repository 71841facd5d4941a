/*
 * Mutable SSL settings: a flag for the secure mode and paths to the key, certificate and CA bundle
 * files.
 */
package com.obroro.apphostredirect.entity;

import java.nio.file.Path;

public class JSSLConfig {

    /**
     * When this is false, JSSLConfigDTO never reads the three paths, so they may stay null. When
     * it is true, all three must be set.
     */
    private boolean apacheSecure;

    private Path keyFile;

    private Path crtFile;

    private Path caBundleFile;

    public boolean isApacheSecure() {
        return apacheSecure;
    }

    public void setApacheSecure(boolean apacheSecure) {
        this.apacheSecure = apacheSecure;
    }

    public Path getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(Path keyFile) {
        this.keyFile = keyFile;
    }

    public Path getCrtFile() {
        return crtFile;
    }

    public void setCrtFile(Path crtFile) {
        this.crtFile = crtFile;
    }

    public Path getCaBundleFile() {
        return caBundleFile;
    }

    public void setCaBundleFile(Path caBundleFile) {
        this.caBundleFile = caBundleFile;
    }
}
