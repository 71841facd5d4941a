/*
 * Checks certificate upload and web server config rendering through the certs and reload
 * endpoints. Uploads are sent as multipart forms whose file parts are in-memory resources, and the
 * stored files are read back from the directory bound to iphost.server.ssl.dir. reload asks the
 * application to reload the web server, checks that the stub systemctl state records httpd as
 * active, and returns a rendered file from the conf.d folder. A test therefore posts certificates
 * first and then reads what reload wrote.
 */
package com.obroro.apphostredirect.api.v1;

import static org.assertj.core.api.Assertions.assertThat;

import com.obroro.apphostredirect.AApiTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class JSSLControllerTest extends AApiTest {

    /**
     * Absolute path where reload writes iphost.conf and ssl.conf, so it must exist before any test
     * runs.
     */
    private static final Path CONF_D = Paths.get("/etc/httpd/conf.d");

    @Value("${iphost.server.ssl.dir}")
    private Path sslDir;

    @BeforeAll
    static void hostConfigFolder() throws Exception {
        Files.createDirectories(CONF_D);
    }

    private static ByteArrayResource file(String name) {
        // ByteArrayResource has no filename by default; overriding getFilename makes Spring's form
        // writer send each part as a file upload with that name, and the body, such as "content of
        // host.key", is what the stored-file check compares.
        return new ByteArrayResource(("content of " + name).getBytes()) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    private HttpStatus postCerts(boolean secure) {
        // Default base name host gives host.key, host.crt and host.ca-bundle.
        return postCerts(secure, "host");
    }

    private HttpStatus postCerts(boolean secure, String name) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("apacheSecure", String.valueOf(secure));
        // With HTTPS off only the flag is sent, with no file parts.
        if (secure) {
            form.add("keyFile", file(name + ".key"));
            form.add("crtFile", file(name + ".crt"));
            form.add("caBundleFile", file(name + ".ca-bundle"));
        }
        HttpHeaders headers = new HttpHeaders();
        // Multipart content type so the map is encoded as form parts rather than JSON.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.postForEntity("/api/v1/certs", new HttpEntity<>(form, headers), Void.class).getStatusCode();
    }

    private String reload(String file) throws Exception {
        assertThat(rest.getForEntity("/api/v1/reload-apache", Void.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        // The systemctl stub records the httpd unit state in this file; reading active shows the
        // reload reached the service.
        assertThat(Files.readString(STUBS_STATE.resolve("systemctl/httpd")).trim()).isEqualTo("active");
        return Files.readString(CONF_D.resolve(file));
    }

    @Test
    void uploadedCertificatesTurnHttpsOnAndAreRead() throws Exception {
        // The first upload uses the base name earlier so the second can be shown to replace it.
        assertThat(postCerts(true, "earlier")).isEqualTo(HttpStatus.OK);
        assertThat(postCerts(true)).isEqualTo(HttpStatus.OK);
        // The set uploaded before is gone, so no stale key or certificate can be picked.
        assertThat(sslDir.toFile().list()).containsExactlyInAnyOrder("host.key", "host.crt", "host.ca-bundle");
        assertThat(Files.readString(sslDir.resolve("host.key"))).isEqualTo("content of host.key");
        assertThat(rest.getForObject("/api/v1/certs", Map.class)).containsEntry("apacheSecure", true)
                .containsEntry("keyFile", "host.key").containsEntry("crtFile", "host.crt")
                .containsEntry("caBundleFile", "host.ca-bundle");
    }

    @Test
    void reloadRendersTheSecureConfig() throws Exception {
        postCerts(true);
        // Removing the recorded state first means the active check inside reload can only pass if
        // this reload wrote it again.
        Files.deleteIfExists(STUBS_STATE.resolve("systemctl/httpd"));
        assertThat(reload("iphost.conf")).contains("<VirtualHost *:80>").contains("https://");
        assertThat(Files.readString(CONF_D.resolve("ssl.conf"))).contains("<VirtualHost _default_:443>")
                .contains("SSLCertificateKeyFile " + sslDir.resolve("host.key"))
                .contains("SSLCertificateFile " + sslDir.resolve("host.crt"))
                .contains("SSLCertificateChainFile " + sslDir.resolve("host.ca-bundle"));
    }

    @Test
    void httpsOffReadsAndRendersTheUnsecureConfig() throws Exception {
        assertThat(postCerts(false)).isEqualTo(HttpStatus.OK);
        assertThat(rest.getForObject("/api/v1/certs", Map.class)).containsEntry("apacheSecure", false)
                .containsEntry("keyFile", null);
        assertThat(reload("iphost.conf")).contains("<VirtualHost *:80>").doesNotContain("https://");
        // With HTTPS off, ssl.conf keeps no virtual host and no SSLEngine directive.
        assertThat(Files.readString(CONF_D.resolve("ssl.conf"))).doesNotContain("VirtualHost").doesNotContain("SSLEngine");
    }
}
