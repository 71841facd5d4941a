/*
 * Exposes SSL settings: whether the secure mode is on and, only in that case, the bare file names
 * of the key, certificate and CA bundle.
 */
package com.obroro.apphostredirect.dto;

import com.obroro.apphostredirect.entity.JSSLConfig;

public class JSSLConfigDTO {

    private final boolean apacheSecure;

    private String keyFile;

    private String crtFile;

    private String caBundleFile;

    public JSSLConfigDTO(JSSLConfig config) {
        this.apacheSecure = config.isApacheSecure();

        // When secure, each of the three paths must be set, and only its last element is kept. For
        // example, /etc/ssl/site.key gives site.key. Otherwise all three names stay null.
        if (this.apacheSecure) {
            this.keyFile = config.getKeyFile().getFileName().toString();
            this.crtFile = config.getCrtFile().getFileName().toString();
            this.caBundleFile = config.getCaBundleFile().getFileName().toString();
        }
    }


    public boolean isApacheSecure() {
        return apacheSecure;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public String getCrtFile() {
        return crtFile;
    }

    public String getCaBundleFile() {
        return caBundleFile;
    }
}
