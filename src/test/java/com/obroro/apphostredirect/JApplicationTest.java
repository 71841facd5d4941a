/*
 * Checks that the status endpoint answers 200 with the version and build set for the test run and
 * with a dateTime key, without checking the time itself.
 */
package com.obroro.apphostredirect;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class JApplicationTest extends AApiTest {

    @Test
    void statusAnswersWithVersionAndBuild() {
        ResponseEntity<Map> response = rest.getForEntity("/api/v1/status", Map.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).containsEntry("version", "1.0.0").containsEntry("build", "1")
                .containsKey("dateTime");
    }
}
