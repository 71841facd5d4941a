package com.obroro.apphostredirect;

import static org.assertj.core.api.Assertions.fail;

import com.obroro.apphostredirect.service.JDiskInfoService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.web.client.RestClientException;

/**
 * Base of the API tests: all share one application context, started against MariaDB with the
 * stand-ins of stubs/bin first on PATH (surefire's environment).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AApiTest {

    protected static final Path STUBS_STATE = Paths.get(System.getenv("STUBS_STATE"));

    @Autowired
    protected TestRestTemplate rest;

    @LocalServerPort
    private int port;

    @Autowired
    protected Scheduler scheduler;

    /** Spied so that a test can give the disk check a reading of its own. */
    @SpyBean
    protected JDiskInfoService diskInfoService;

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("condition not met in 30 s");
    }

    /** Runs a command in this machine's shell, as the host's admin would. */
    protected static void shell(String command) throws IOException, InterruptedException {
        new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
    }

    /**
     * Subscribes to an SSE stream, runs the action once the stream is open, and gives the data of
     * the first event that arrives.
     */
    protected String firstEvent(String path, Runnable action) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setReadTimeout(30000);
        CompletableFuture<String> event = CompletableFuture.supplyAsync(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line = reader.readLine();
                while (line != null && !line.startsWith("data:")) {
                    line = reader.readLine();
                }
                return line == null ? null : line.substring(5);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
        Thread.sleep(500);
        action.run();
        try {
            return event.get(30, TimeUnit.SECONDS);
        } finally {
            connection.disconnect();
        }
    }

    /** The Quartz job of the given class, or null where none is scheduled. */
    protected JobKey job(Class<?> jobClass) throws SchedulerException {
        for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
            if (scheduler.getJobDetail(key).getJobClass() == jobClass) {
                return key;
            }
        }
        return null;
    }

    /** The running processes, or null where the list changed while it was read. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> processes() {
        try {
            return rest.getForObject("/api/v1/processes", List.class);
        } catch (RestClientException ex) {
            return null;
        }
    }

    protected boolean hasProcess(String type, String status) {
        List<Map<String, Object>> list = processes();
        return list != null && list.stream().anyMatch(p -> type.equals(p.get("type")) && status.equals(p.get("status")));
    }

    protected void awaitNoProcess(String type) throws InterruptedException {
        await(() -> {
            List<Map<String, Object>> list = processes();
            return list != null && list.stream().noneMatch(p -> type.equals(p.get("type")));
        });
    }
}
