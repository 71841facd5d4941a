/*
 * Exercises the module endpoints end to end against a stubbed package manager whose state lives
 * under STUBS_STATE, with the repository listing one package and version per line. Each test
 * reaches the application through the inherited rest client. Actions that change a module are
 * posted and then run in the background as a MODULE_PROCESS, so most tests go through run, which
 * waits for that process to end before reading the module back. The hourly sync job is fired
 * directly through the Quartz scheduler instead of waiting for its schedule. Repository edits made
 * by one test are undone before the next by resetRepository.
 */
package com.obroro.apphostredirect.api.v1;

import static org.assertj.core.api.Assertions.assertThat;

import com.obroro.apphostredirect.AApiTest;
import com.obroro.apphostredirect.job.JModuleJob;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.springframework.http.HttpStatus;

class JModuleControllerTest extends AApiTest {

    /**
     * Stub repository listing that sed edits in some tests and resetRepository restores.
     */
    private static final String REPOSITORY = STUBS_STATE + "/yum/repository";

    @BeforeEach
    void resetRepository() throws Exception {
        // Restores the listing from the stub copy and deletes any delay file, so a version bumped,
        // a line removed or an install slowed by one test cannot leak into the next.
        shell("mkdir -p " + STUBS_STATE + "/yum && cp stubs/yum-repository.txt " + REPOSITORY
                + " && rm -f " + STUBS_STATE + "/yum/delay");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> module(String id) {
        return rest.getForObject("/api/v1/module?module=" + id, Map.class);
    }

    /**
     * Returns the status instead of asserting it, so callers can also check refusals such as
     * NOT_ACCEPTABLE.
     */
    private HttpStatus post(String action, String module) {
        return rest.postForEntity("/api/v1/module/" + action, module, Void.class).getStatusCode();
    }

    /**
     * The post answers OK before the work is done; waiting until no MODULE_PROCESS remains is what
     * lets the caller assert the final module state right after.
     */
    private void run(String action, String module) throws InterruptedException {
        assertThat(post(action, module)).isEqualTo(HttpStatus.OK);
        awaitNoProcess("MODULE_PROCESS");
    }

    /** Fires the hourly module sync job now, through Quartz. */
    private JobKey triggerModuleSync() throws Exception {
        // The key names the JModuleJob registration, which also holds its cron trigger.
        JobKey key = job(JModuleJob.class);
        // triggerJob only schedules an immediate run, so callers must wait or poll for its effect.
        scheduler.triggerJob(key);
        return key;
    }

    @Test
    @SuppressWarnings("unchecked")
    void listsModulesWithDependenciesButNotTodoHotel() {
        List<Map<String, Object>> modules = rest.getForObject("/api/v1/modules", List.class);
        List<Object> ids = modules.stream().map(m -> m.get("id")).collect(Collectors.toList());
        assertThat(ids).contains("phonebook", "guestcenter", "iphost").doesNotContain("todohotel");
        List<Map<String, Object>> dependencies = (List<Map<String, Object>>) module("guestcenter").get("dependencies");
        assertThat(dependencies).extracting(d -> d.get("id")).containsExactly("guestcenter-asterisk");
    }

    @Test
    void installRunsInBackgroundThenShowsVersion() throws Exception {
        // The delay file slows the stub install so the INSTALLING state lasts long enough to be
        // polled before it disappears.
        shell("yum remove -y alarm-center && echo 1 > " + STUBS_STATE + "/yum/delay");
        assertThat(post("install", "alarm-center")).isEqualTo(HttpStatus.OK);
        await(() -> hasProcess("MODULE_PROCESS", "INSTALLING"));
        awaitNoProcess("MODULE_PROCESS");
        Map<String, Object> module = module("alarm-center");
        assertThat(module).containsEntry("isInstalled", true).containsEntry("version", "1.1.0-1")
                .containsEntry("errors", null);
    }

    @Test
    void updateIsFoundOnlyWhenVersionsDifferThenInstalled() throws Exception {
        run("install", "phonebook");
        triggerModuleSync();
        // This sync leaves the module as it was, so there is no change to poll for; the fixed
        // pause gives the job time to finish before asserting.
        Thread.sleep(1000);
        assertThat(module("phonebook")).containsEntry("hasUpdate", false).containsEntry("lastVersion", null);

        // Rewrites the phonebook line to a newer version than the installed 1.2.0-1, which the
        // next sync must report as lastVersion with hasUpdate true.
        shell("sed -i 's/^phonebook .*/phonebook 1.3.0-1/' " + REPOSITORY);
        triggerModuleSync();
        await(() -> Boolean.TRUE.equals(module("phonebook").get("hasUpdate")));
        assertThat(module("phonebook")).containsEntry("lastVersion", "1.3.0-1").containsEntry("version", "1.2.0-1");

        run("update", "phonebook");
        assertThat(module("phonebook")).containsEntry("version", "1.3.0-1").containsEntry("hasUpdate", false);
    }

    @Test
    @SuppressWarnings("unchecked")
    void uninstallRemovesModuleAndItsAsteriskPackage() throws Exception {
        run("install", "voicemail");
        assertThat(module("voicemail")).containsEntry("isInstalled", true);
        run("uninstall", "voicemail");
        Map<String, Object> module = module("voicemail");
        assertThat(module).containsEntry("isInstalled", false);
        // After uninstall every dependency reports a null version, so none of them stays
        // installed.
        assertThat((List<Map<String, Object>>) module.get("dependencies")).allMatch(d -> d.get("version") == null);
    }

    @Test
    void startStopAndRestartChangeTheUnitState() throws Exception {
        shell("yum install -y phone-analytics");
        run("start", "phone-analytics");
        assertThat(module("phone-analytics")).containsEntry("status", "active");
        // The plain status endpoint returns the same unit state as text.
        assertThat(rest.getForObject("/api/v1/module/status?module=phone-analytics", String.class)).isEqualTo("active");
        run("stop", "phone-analytics");
        assertThat(module("phone-analytics")).containsEntry("status", "inactive");
        run("restart", "phone-analytics");
        assertThat(module("phone-analytics")).containsEntry("status", "active");
    }

    @Test
    void iphostIsRefused() {
        for (String action : new String[] {"install", "uninstall", "start", "restart", "stop"}) {
            // as(action) labels a failure with the action that was not refused.
            assertThat(post(action, "iphost")).as(action).isEqualTo(HttpStatus.NOT_ACCEPTABLE);
        }
    }

    @Test
    void failedInstallLeavesItsErrorsOnTheModule() throws Exception {
        // Removing the package and deleting its repository line makes the install fail; run still
        // sees the process end, and the error text from the stub stays on the module.
        shell("yum remove -y messenger && sed -i '/^messenger /d' " + REPOSITORY);
        run("install", "messenger");
        Map<String, Object> module = module("messenger");
        assertThat(module).containsEntry("isInstalled", false);
        assertThat((String) module.get("errors")).contains("Nenhum pacote messenger");
    }

    @Test
    void repositoryIsReadFromTheRepoFile() throws Exception {
        Path repo = Paths.get("/etc/yum.repos.d/iphost.repo");
        Files.createDirectories(repo.getParent());
        // Only the baseurl matters here; the endpoint derives the answer TEST from it.
        Files.writeString(repo, "[iphost]\nname=IPHost\n"
                + "baseurl=http://rpm-test.vendor.example/134/iphost-script/noarch/\nenabled=1\ngpgcheck=0\n");
        assertThat(rest.getForObject("/api/v1/repository", String.class)).isEqualTo("TEST");
    }

    @Test
    void checkUpdatesReloadsTheModuleList() throws Exception {
        shell("yum install -y pbx-integrator");
        // The body names the channel to check; the reload runs in the background, so the installed
        // flag is polled and the process awaited so it cannot run into the next test.
        assertThat(rest.postForEntity("/api/v1/check-updates", "STABLE", Void.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        await(() -> Boolean.TRUE.equals(module("pbx-integrator").get("isInstalled")));
        awaitNoProcess("MODULE_PROCESS");
    }

    @Test
    void hourlySyncRefreshesTheList() throws Exception {
        shell("yum remove -y recording-api");
        // The package is removed outside the application, so only the sync can flip isInstalled to
        // false.
        JobKey key = triggerModuleSync();
        await(() -> Boolean.FALSE.equals(module("recording-api").get("isInstalled")));
        shell("yum install -y recording-api");
        // Quartz cron fields start with seconds, so this fires at second 0, minute 0 of every
        // hour; get(0) relies on the job having at least one trigger.
        assertThat(((CronTrigger) scheduler.getTriggersOfJob(key).get(0)).getCronExpression()).isEqualTo("0 0 0/1 * * ?");
        triggerModuleSync();
        await(() -> Boolean.TRUE.equals(module("recording-api").get("isInstalled")));
    }
}
