/*
 * Exercises sign-in, token refresh, licences and power control through the HTTP API, in the
 * application context that AApiTest sets up. Each test checks status codes and response bodies,
 * and for power control the lines the host command records in the state folder.
 */
package com.obroro.apphostredirect.api.v1;

import static org.assertj.core.api.Assertions.assertThat;

import com.obroro.apphostredirect.AApiTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Sign-in and token refresh through the sign-in stand-in, licences through the licence stand-in,
 * and shutdown and restart through the power-control stand-in.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class JAuthAndSystemControllersTest extends AApiTest {

    // Posts the credentials as a JSON object and keeps the body as a raw map, so a test can check
    // both the status and the nested user and token objects.
    private ResponseEntity<Map> login(String username, String password) {
        return rest.postForEntity("/api/v1/login", Map.of("username", username, "password", password), Map.class);
    }

    @Test
    void loginGivesUserAndTokenAndRefusesOthers() {
        ResponseEntity<Map> admin = login("admin", "admin");
        assertThat(admin.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The user object must not carry the password, even though login received it.
        assertThat((Map<String, Object>) admin.getBody().get("user")).containsEntry("username", "admin")
                .containsEntry("email", "admin@localhost").doesNotContainKey("password");
        assertThat((Map<String, Object>) admin.getBody().get("token")).containsKey("token");

        // The guest account is answered 403 and a wrong admin password 401, so refusal of an
        // account and refusal of a password stay distinct codes.
        assertThat(login("guest", "guest").getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(login("admin", "wrong").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void refreshTokenEchoesTheTokenOfALogin() {
        String token = (String) ((Map<String, Object>) login("admin", "admin").getBody().get("token")).get("token");
        // The token goes as the raw request body, not inside JSON. The answer must carry the same
        // token back together with the user it belongs to.
        ResponseEntity<Map> refreshed = rest.postForEntity("/api/v1/refresh-token", token, Map.class);
        assertThat(refreshed.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat((Map<String, Object>) refreshed.getBody().get("token")).containsEntry("token", token);
        assertThat((Map<String, Object>) refreshed.getBody().get("user")).containsEntry("username", "admin");

        // A token that no login issued is refused with 401.
        assertThat(rest.postForEntity("/api/v1/refresh-token", "unknown-token", Map.class).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void licencesGiveTheSerialAndTheRefusal() throws Exception {
        Map<String, Object> licences = rest.getForObject("/api/v1/licenses", Map.class);
        // The serial must equal this machine's trimmed /etc/machine-id. A refused licence check
        // shows up as an error key with no licenses list at all.
        assertThat(licences).containsEntry("serial", Files.readString(Paths.get("/etc/machine-id")).trim())
                .containsEntry("error", "SERVER_REFUSED").doesNotContainKey("licenses");
    }

    @Test
    void shutdownAndRestartRunTheHostCommand() throws Exception {
        // Each power command appends its arguments as one line to this file. Deleting it first
        // lets the check see only this test's two calls in order: now for shutdown, then -r now
        // for restart.
        Path requests = STUBS_STATE.resolve("shutdown");
        Files.deleteIfExists(requests);
        ResponseEntity<Boolean> shutdown = rest.postForEntity("/api/v1/system/shutdown", null, Boolean.class);
        assertThat(shutdown.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(shutdown.getBody()).isTrue();
        assertThat(rest.postForObject("/api/v1/system/restart", null, Boolean.class)).isTrue();
        assertThat(Files.readAllLines(requests)).containsExactly("now", "-r now");
    }
}
