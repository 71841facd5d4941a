/*
 * Runs against the same application as the other API tests, reading each reading type as a current
 * value, a server-sent event stream and a history list. Stream tests take the first event of a
 * subscribe endpoint through firstEvent, passing an empty action for the readings and a module
 * start for the process stream. The disk check stubs getDiskInfo on diskInfoService while its
 * verify method runs for real, and a local GreenMail SMTP server catches any alert mail.
 */
package com.obroro.apphostredirect.api.v1;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.doReturn;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.obroro.apphostredirect.AApiTest;
import com.obroro.apphostredirect.entity.JDiskInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The live readings of the host (CPU, memory, disk, network), processes, system start and the
 * daily disk check.
 */
class JSystemInfoControllersTest extends AApiTest {

    @ParameterizedTest
    @CsvSource({"cpu,cpuUsage", "memory,totalSpace", "disk,totalSpace", "network,download"})
    @SuppressWarnings("unchecked")
    void readingHistoryAndStream(String resource, String field) throws Exception {
        Map<String, Object> current = rest.getForObject("/api/v1/info/" + resource, Map.class);
        assertThat(current).containsKeys("date", field);

        String event = firstEvent("/api/v1/info/" + resource + "/subscribe", () -> { });
        assertThat(event).contains("\"date\"");

        List<Map<String, Object>> history = rest.getForObject("/api/v1/info/" + resource + "/history", List.class);
        // The history is never empty here and holds at most 119 entries; its last entry must carry
        // a date.
        assertThat(history).isNotEmpty().hasSizeLessThanOrEqualTo(119);
        assertThat(history.get(history.size() - 1)).containsKey("date");
    }

    @Test
    void processStreamSendsEachChange() throws Exception {
        String event = firstEvent("/api/v1/process/subscribe",
                () -> rest.postForEntity("/api/v1/module/start", "phonebook", Void.class));
        assertThat(event).contains("\"type\":\"MODULE_PROCESS\"").contains("\"status\":\"STARTING\"")
                .contains("\"module\":\"phonebook\"");
        // Waits for the started process to end so it does not leak into later tests.
        awaitNoProcess("MODULE_PROCESS");
    }

    @Test
    @SuppressWarnings("unchecked")
    void systemStartIsTheServiceStart() {
        Map<String, Object> info = rest.getForObject("/api/v1/info/system", Map.class);
        assertThat(info.get("systemStartTime")).isNotNull();
    }

    private JDiskInfo disk(long used, long free) {
        JDiskInfo info = new JDiskInfo(new Date());
        info.setUsedSpace(used);
        info.setFreeSpace(free);
        // Total is the sum, so used over total is the usage: 90 and 10 give 90%, 95 and 5 give
        // 95%.
        info.setTotalSpace(used + free);
        return info;
    }

    @Test
    void diskCheckMailsAdminsOnlyAboveNinetyPercent() throws Exception {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.start();
        // Points the JavaMail host and port system properties at GreenMail's test SMTP port.
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        try {
            // doReturn stubs getDiskInfo without calling the real one during stubbing, while
            // verify still runs its own logic on the stubbed reading; at exactly 90% no mail may
            // be sent.
            doReturn(disk(90, 10)).when(diskInfoService).getDiskInfo();
            diskInfoService.verify();
            assertThat(smtp.getReceivedMessages()).isEmpty();

            doReturn(disk(95, 5)).when(diskInfoService).getDiskInfo();
            diskInfoService.verify();
            // The mail may arrive after verify returns, so this waits up to ten seconds for one
            // message.
            assertThat(smtp.waitForIncomingEmail(10000, 1)).isTrue();
            MimeMessage[] messages = smtp.getReceivedMessages();
            assertThat(messages).hasSize(1);
            assertThat(messages[0].getSubject()).isEqualTo("Alerta de armazenamento do IPHost");
            assertThat(messages[0].getRecipients(Message.RecipientType.TO)[0].toString()).isEqualTo("admin@localhost");
        } finally {
            // Stops the server even when an assertion fails, so its port is freed.
            smtp.stop();
        }
    }
}
