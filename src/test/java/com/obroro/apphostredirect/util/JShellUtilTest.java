package com.obroro.apphostredirect.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.obroro.apphostredirect.entity.JCommand;

import java.io.IOException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class JShellUtilTest {

    /** More than a pipe buffer holds on stderr, before stdout closes. */
    private static final String LOUD = "head -c 300000 /dev/zero | tr '\\0' 'x' | fold -w 100 >&2; echo out";

    @Test
    void muchStderrDoesNotHangEitherCall() {
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            assertThatThrownBy(() -> JShellUtil.executeCommand(new JCommand(LOUD))).isInstanceOf(IOException.class);
            assertThat(JShellUtil.executeCommandExitValue(new JCommand(LOUD))).isZero();
        });
    }

    @Test
    void aWarningExcusesStderrOnlyWhenTheCommandSucceeds() throws Exception {
        assertThat(JShellUtil.executeCommand(new JCommand("echo note >&2; echo warning: old key >&2; echo out"))).isEqualTo("out");
        assertThatThrownBy(() -> JShellUtil.executeCommand(new JCommand("echo real error >&2; echo warning: x >&2; exit 1")))
                .hasMessage("[real error]");
        assertThatThrownBy(() -> JShellUtil.executeCommandExitValue(new JCommand("echo aviso >&2; echo real error >&2; exit 2")))
                .hasMessage("[real error]");
    }
}
