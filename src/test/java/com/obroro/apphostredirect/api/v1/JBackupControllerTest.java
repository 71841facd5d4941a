/*
 * Drives the backup feature end to end over HTTP. It covers settings validation, the general and
 * report selection, manual and cancelled backups, and upload, download and delete of archives. It
 * also covers restore into MariaDB and PostgreSQL, remote upload over FTP, and the Quartz schedule
 * with its alert mail. Each test starts from an emptied target/backups folder, set as the local
 * target with both data sets selected and no backup process listed, and ends with automatic backup
 * off and no save or restore running. Outcomes are read back through the history, file list and
 * process list endpoints, polling with await wherever the work runs asynchronously.
 */
package com.obroro.apphostredirect.api.v1;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.obroro.apphostredirect.AApiTest;
import com.obroro.apphostredirect.job.JBackupJob;
import com.obroro.apphostredirect.job.JModuleJob;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class JBackupControllerTest extends AApiTest {

    /**
     * Absolute, so the backupPath saved for the server names the same folder whatever the server's
     * working directory.
     */
    private static final Path BACKUP_DIR = Paths.get("target/backups").toAbsolutePath();

    /**
     * The application's own MariaDB pool, used to hold table locks and to write rows that a backup
     * must capture.
     */
    @Autowired
    private DataSource dataSource;

    /**
     * Deleting the folder leaves no archives from earlier tests, and selecting general and report
     * restores what some tests switch off. awaitNoProcess needs no BACKUP_PROCESS of any status,
     * which is why tests that leave an ERROR entry end with a fresh backup that clears it.
     */
    @BeforeEach
    void backupToTemporaryFolder() throws Exception {
        FileUtils.deleteDirectory(BACKUP_DIR.toFile());
        Map<String, Object> settings = new HashMap<>();
        settings.put("backupPath", BACKUP_DIR.toString());
        settings.put("automaticBackup", false);
        settings.put("remoteBackup", false);
        assertThat(saveSettings(settings).getStatusCode()).isEqualTo(HttpStatus.OK);
        // The selection travels as a query parameter, not as a body.
        rest.postForEntity("/api/v1/config/backup/general?general=true", null, String.class);
        rest.postForEntity("/api/v1/config/backup/report?report=true", null, String.class);
        awaitNoProcess("BACKUP_PROCESS");
    }

    /**
     * Turning automatic backup off removes the scheduled job, so no trigger can start a backup
     * during the next test. An ERROR entry may remain, since only SAVING and RESTORING are
     * awaited.
     */
    @AfterEach
    void automaticBackupOffAndNoBackupRunning() throws InterruptedException {
        saveSettings(Map.of("automaticBackup", false));
        await(() -> !hasProcess("BACKUP_PROCESS", "SAVING") && !hasProcess("BACKUP_PROCESS", "RESTORING"));
    }

    /**
     * Sends only the given keys, and fields left out keep their stored values. A rejected save
     * answers a map from field name to message.
     */
    @SuppressWarnings("rawtypes")
    private ResponseEntity<Map> saveSettings(Map<String, Object> settings) {
        return rest.postForEntity("/api/v1/config/backup", settings, Map.class);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> settings() {
        return rest.getForObject("/api/v1/config/backup", Map.class);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> history() {
        // The history endpoint answers a page object whose content list holds the runs. The tests
        // take index 0 as the latest run.
        return (List<Map<String, Object>>) rest.getForObject("/api/v1/backup/history", Map.class).get("content");
    }

    @SuppressWarnings("unchecked")
    private List<String> backupFiles() {
        // Keeps only the names, in the order the endpoint lists them.
        List<Map<String, Object>> files = rest.getForObject("/api/v1/backup", List.class);
        return files.stream().map(f -> (String) f.get("name")).collect(Collectors.toList());
    }

    /**
     * The POST only starts the backup. The wait ends once no SAVING process is listed, which is
     * also true after a failure, so callers check the history for the outcome.
     */
    private void backupAndWait() throws InterruptedException {
        assertThat(rest.postForEntity("/api/v1/backup", null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        await(() -> !hasProcess("BACKUP_PROCESS", "SAVING"));
    }

    /** The file names in the given backup archive. */
    private static String archiveEntries(String file) throws Exception {
        // tzf lists the entries of a gzip tar without extracting it, and reading its output to the
        // end collects the whole listing.
        Process tar = new ProcessBuilder("tar", "tzf", BACKUP_DIR.resolve(file).toString()).start();
        return new String(tar.getInputStream().readAllBytes());
    }

    private void restoreAndWait(String file) throws InterruptedException {
        // The file name goes as the raw body. As with backup, the call answers before the restore
        // has finished.
        assertThat(rest.postForEntity("/api/v1/restore", file, Void.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        await(() -> !hasProcess("BACKUP_PROCESS", "RESTORING"));
    }

    /**
     * Reads the first column of the first row as an int, and fails the test when the query yields
     * no row.
     */
    private static int firstValue(Connection connection, String query) throws Exception {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
            assertThat(rs.next()).isTrue();
            return rs.getInt(1);
        }
    }

    /** A connection to this machine's PostgreSQL, which stands for the host's. */
    private static Connection postgres(String database) throws Exception {
        // Connects as postgres on the default port to the named database. Every caller closes the
        // connection with try-with-resources.
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + database, "postgres", "");
    }

    /**
     * Runs the statements in order on one Statement of the given connection, so a LOCK TABLES
     * taken here belongs to that connection until it unlocks or closes.
     */
    private static void sql(Connection connection, String... statements) throws Exception {
        try (Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Sends fourteen fields and expects sixteen back. The two selection flags, set true before
     * each test, come with the settings although they are saved through their own endpoints.
     * Automatic and remote backup stay off, and the monthly schedule and SSH server values are
     * still stored as given.
     */
    @Test
    void settingsAreSavedAndReadWithAllSixteenFields() {
        Map<String, Object> sent = new HashMap<>();
        sent.put("backupPath", BACKUP_DIR.toString());
        sent.put("remoteBackup", false);
        sent.put("serverConnectionType", "SSH");
        sent.put("serverHost", "backup.localdomain");
        sent.put("serverPort", "22");
        sent.put("serverUser", "iphost");
        sent.put("serverPassword", "secret");
        sent.put("serverPath", "/srv/backup");
        sent.put("automaticBackup", false);
        sent.put("automaticBackupType", "monthly");
        sent.put("minute", "15");
        sent.put("hour", "3");
        sent.put("day", "30");
        sent.put("dayOfWeek", "2");
        assertThat(saveSettings(sent).getStatusCode()).isEqualTo(HttpStatus.OK);

        Map<String, Object> read = settings();
        assertThat(read).hasSize(16).containsAllEntriesOf(sent).containsEntry("generalBackup", true)
                .containsEntry("reportBackup", true);
    }

    /**
     * Walks the validation rules in turn. Automatic backup needs a type among daily, weekly and
     * monthly; daily needs minute and hour; weekly also needs dayOfWeek and monthly also needs
     * day. Each answer names only the fields still missing. The last check proves that no rejected
     * request changed the stored settings.
     */
    @Test
    void invalidSettingsAnswerFieldErrorsAndSaveNothing() {
        Map<String, Object> before = settings();

        assertThat(saveSettings(Map.of("automaticBackup", true)).getBody())
                .isEqualTo(Map.of("automaticBackupType", "Field required"));
        assertThat(saveSettings(Map.of("automaticBackup", true, "automaticBackupType", "hourly")).getBody())
                .isEqualTo(Map.of("automaticBackupType", "Field Invalid!"));
        assertThat(saveSettings(Map.of("automaticBackup", true, "automaticBackupType", "daily")).getBody())
                .isEqualTo(Map.of("minute", "Field required", "hour", "Field required"));
        assertThat(saveSettings(Map.of("automaticBackup", true, "automaticBackupType", "weekly", "minute", "0", "hour", "1"))
                .getBody()).isEqualTo(Map.of("dayOfWeek", "Field required"));
        assertThat(saveSettings(Map.of("automaticBackup", true, "automaticBackupType", "monthly", "minute", "0", "hour", "1"))
                .getBody()).isEqualTo(Map.of("day", "Field required"));

        // SHARE needs host, user, password and path but no port, while the unknown type SCP is
        // invalid and additionally asks for the port.
        ResponseEntity<Map> remote = saveSettings(Map.of("remoteBackup", true, "serverConnectionType", "SHARE"));
        assertThat(remote.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(remote.getBody()).containsOnlyKeys("serverHost", "serverUser", "serverPassword", "serverPath");
        assertThat(saveSettings(Map.of("remoteBackup", true, "serverConnectionType", "SCP")).getBody())
                .containsEntry("serverConnectionType", "Field Invalid!").containsEntry("serverPort", "Field required");

        assertThat(settings()).isEqualTo(before);
    }

    /**
     * With both sets deselected a manual backup is refused with 400, and the selection reads back
     * as the string false. With a set selected again but the folder deleted, the status endpoint
     * answers false and the backup is refused as well.
     */
    @Test
    void generalAndReportSelectionAndFolderStatus() {
        assertThat(rest.getForObject("/api/v1/config/backup/status", Boolean.class)).isTrue();
        rest.postForEntity("/api/v1/config/backup/general?general=false", null, String.class);
        rest.postForEntity("/api/v1/config/backup/report?report=false", null, String.class);
        assertThat(rest.getForObject("/api/v1/config/backup/general", String.class)).isEqualTo("false");
        assertThat(rest.getForObject("/api/v1/config/backup/report", String.class)).isEqualTo("false");
        assertThat(rest.postForEntity("/api/v1/backup", null, String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        rest.postForEntity("/api/v1/config/backup/report?report=true", null, String.class);
        assertThat(rest.getForObject("/api/v1/config/backup/report", String.class)).isEqualTo("true");
        FileUtils.deleteQuietly(BACKUP_DIR.toFile());
        assertThat(rest.getForObject("/api/v1/config/backup/status", Boolean.class)).isFalse();
        assertThat(rest.postForEntity("/api/v1/backup", null, String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    /**
     * One backup yields exactly one archive named backup_, eight digits, an underscore, six digits
     * and .tar.gz. With general selected it contains restore/mysqlDump.sql.
     */
    @Test
    void backupMakesAnArchiveAndRecordsSuccess() throws Exception {
        backupAndWait();
        List<String> files = backupFiles();
        assertThat(files).hasSize(1);
        assertThat(files.get(0)).matches("backup_\\d{8}_\\d{6}\\.tar\\.gz");
        assertThat(history().get(0)).containsEntry("status", "success");
        assertThat(archiveEntries(files.get(0))).contains("restore/mysqlDump.sql");
    }

    @Test
    void cancelStopsTheRunningBackupAsAnError() throws Exception {
        // Try-with-resources closes this connection, and its lock with it, even when an assertion
        // fails, so a failure here cannot leave later backups blocked.
        try (Connection hold = dataSource.getConnection()) {
            // mysqldump waits for this lock, which keeps the backup running.
            sql(hold, "CREATE DATABASE IF NOT EXISTS apphostredirect_hold",
                    "CREATE TABLE IF NOT EXISTS apphostredirect_hold.hold (v INT)",
                    "LOCK TABLES apphostredirect_hold.hold WRITE");
            assertThat(rest.postForEntity("/api/v1/backup", null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(hasProcess("BACKUP_PROCESS", "SAVING")).isTrue();
            // The pause lets the dump start and block on the lock before the cancel arrives.
            Thread.sleep(1000);
            assertThat(rest.postForEntity("/api/v1/backup/cancel", null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
            // Released only after the cancel has answered, so the backup cannot complete on its
            // own first.
            sql(hold, "UNLOCK TABLES");
        }
        await(() -> !hasProcess("BACKUP_PROCESS", "SAVING"));
        // A cancelled run is recorded as error, leaves no archive, and stays listed as an ERROR
        // process until the next backup.
        assertThat(history().get(0)).containsEntry("status", "error");
        assertThat(backupFiles()).isEmpty();
        assertThat(hasProcess("BACKUP_PROCESS", "ERROR")).isTrue();

        // The next backup runs again, and clears the error of the one before.
        backupAndWait();
        assertThat(history().get(0)).containsEntry("status", "success");
        assertThat(hasProcess("BACKUP_PROCESS", "ERROR")).isFalse();
    }

    @Test
    void uploadListDownloadAndDelete() throws Exception {
        byte[] archive = "not really an archive".getBytes();
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The anonymous subclass gives the resource a file name. Without one the part would not be
        // sent as a file upload.
        form.add("file", new ByteArrayResource(archive) {
            @Override
            public String getFilename() {
                return "old.tar.gz";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        Map<?, ?> uploaded = rest.postForObject("/api/v1/upload/backup", new HttpEntity<>(form, headers), Map.class);
        // The stored name is taken from the answer rather than assumed to be old.tar.gz, and it
        // must be the only file listed.
        String name = (String) uploaded.get("name");
        assertThat(backupFiles()).containsExactly(name);

        ResponseEntity<byte[]> download = rest.getForEntity("/api/v1/download/backup?filename=" + name, byte[].class);
        assertThat(download.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(download.getBody()).isEqualTo(archive);
        // A name that matches no file answers 404.
        assertThat(rest.getForEntity("/api/v1/download/backup?filename=backup_none.tar.gz", byte[].class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);

        rest.delete("/api/v1/backup?filename=" + name);
        assertThat(backupFiles()).isEmpty();

        // A file whose type can't be probed still downloads.
        Files.write(BACKUP_DIR.resolve("backup_notes"), archive);
        ResponseEntity<byte[]> untyped = rest.getForEntity("/api/v1/download/backup?filename=backup_notes", byte[].class);
        assertThat(untyped.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The fallback content type for such a file is application/octet-stream.
        assertThat(untyped.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_OCTET_STREAM);

        // Names that lead out of the backup folder are neither downloaded nor deleted.
        Path outside = Files.write(BACKUP_DIR.resolveSibling("outside.tar.gz"), archive);
        assertThat(rest.getForEntity("/api/v1/download/backup?filename=../outside.tar.gz", byte[].class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
        // Both a relative ../ name and the absolute path of the outside file are tried, and the
        // file must survive both.
        rest.delete("/api/v1/backup?filename=../outside.tar.gz");
        rest.delete("/api/v1/backup?filename=" + outside);
        assertThat(outside).exists();
        // A restore of the same outside name does not reach it either. It ends as an ERROR process
        // whose content says File not found, which the backup after it clears for the next test's
        // setup.
        restoreAndWait("../outside.tar.gz");
        assertThat(processes()).anyMatch(p -> "ERROR".equals(p.get("status")) && p.get("content").toString().contains("File not found"));
        backupAndWait();
    }

    @Test
    void restoreBringsBackTheDatabaseAndRestartsTheModules() throws Exception {
        // Installing and then stopping phonebook leaves its service inactive. Its state file
        // reading active after the restore therefore shows that the restore started the modules
        // again.
        shell("yum install -y phonebook");
        rest.postForEntity("/api/v1/module/stop", "phonebook", Void.class);
        awaitNoProcess("MODULE_PROCESS");
        try (Connection connection = dataSource.getConnection()) {
            // CREATE OR REPLACE resets the table left by earlier runs. The row is 1 in the backup
            // and 2 after it, so reading 1 proves the dump was loaded back.
            sql(connection, "CREATE DATABASE IF NOT EXISTS apphostredirect_hold",
                    "CREATE OR REPLACE TABLE apphostredirect_hold.restored (v INT)",
                    "INSERT INTO apphostredirect_hold.restored VALUES (1)");
            backupAndWait();
            sql(connection, "UPDATE apphostredirect_hold.restored SET v = 2");

            restoreAndWait(backupFiles().get(0));
            assertThat(firstValue(connection, "SELECT v FROM apphostredirect_hold.restored")).isEqualTo(1);
        }
        assertThat(Files.readString(STUBS_STATE.resolve("systemctl/phonebook-api")).trim()).isEqualTo("active");
        assertThat(hasProcess("BACKUP_PROCESS", "ERROR")).isFalse();
    }

    @Test
    void aFailedRestoreStillRestartsTheModules() throws Exception {
        shell("yum install -y phonebook");
        rest.postForEntity("/api/v1/module/stop", "phonebook", Void.class);
        awaitNoProcess("MODULE_PROCESS");
        Files.createDirectories(BACKUP_DIR.resolve("restore"));
        Files.writeString(BACKUP_DIR.resolve("restore/mysqlDump.sql"), "not sql;");
        shell("cd " + BACKUP_DIR + " && tar -zcf backup_broken.tar.gz restore && rm -r restore");

        restoreAndWait("backup_broken.tar.gz");
        // The restore fails, yet the service is active again afterwards, so the modules are
        // restarted after a failure too.
        assertThat(hasProcess("BACKUP_PROCESS", "ERROR")).isTrue();
        assertThat(Files.readString(STUBS_STATE.resolve("systemctl/phonebook-api")).trim()).isEqualTo("active");
        // The next backup clears the error.
        backupAndWait();
    }

    @Test
    void phoneReportGetsItsDatabaseAndTheReportBackupRestoresPostgreSql() throws Exception {
        // Dropping lcdr and recreating the report database gives a known start. The install
        // through the API must create lcdr again, which the count then checks.
        try (Connection connection = postgres("postgres")) {
            sql(connection, "DROP DATABASE IF EXISTS lcdr", "DROP DATABASE IF EXISTS apphostredirect_report",
                    "CREATE DATABASE apphostredirect_report");
        }
        // Removing the package first means the install through the API starts from an uninstalled
        // package.
        shell("yum remove -y phone-report");
        assertThat(rest.postForEntity("/api/v1/module/install", "phone-report", Void.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        awaitNoProcess("MODULE_PROCESS");
        try (Connection connection = postgres("postgres")) {
            assertThat(firstValue(connection, "SELECT count(*) FROM pg_database WHERE datname = 'lcdr'")).isEqualTo(1);
        }
        // The row holds 1 in the backup and 2 afterwards, so its value tells whether the report
        // database came back from the dump.
        try (Connection report = postgres("apphostredirect_report")) {
            sql(report, "CREATE TABLE restored (v INT)", "INSERT INTO restored VALUES (1)");
        }
        // The report alone: the archive has no MySQL dump.
        rest.postForEntity("/api/v1/config/backup/general?general=false", null, String.class);
        backupAndWait();
        assertThat(archiveEntries(backupFiles().get(0))).contains("restore/pgDump.sql").doesNotContain("mysqlDump.sql");
        try (Connection report = postgres("apphostredirect_report")) {
            sql(report, "UPDATE restored SET v = 2");
        }

        // The restore drops and creates the database again: no connection to it stays open.
        restoreAndWait(backupFiles().get(0));
        try (Connection report = postgres("apphostredirect_report")) {
            assertThat(firstValue(report, "SELECT v FROM restored")).isEqualTo(1);
        }
        assertThat(hasProcess("BACKUP_PROCESS", "ERROR")).isFalse();
        // Uninstalling at the end leaves the package removed for the tests that follow.
        rest.postForEntity("/api/v1/module/uninstall", "phone-report", Void.class);
        awaitNoProcess("MODULE_PROCESS");
    }

    @Test
    void ftpRemoteBackupLandsOnTheServerAndKeepsNoLocalArchive() throws Exception {
        FakeFtpServer ftp = new FakeFtpServer();
        // Port 0 lets the server pick a free port, which is read back after start to fill in the
        // settings.
        ftp.setServerControlPort(0);
        ftp.addUserAccount(new UserAccount("iphost", "secret", "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        // The target folder must exist in the FTP server's file system before the upload.
        files.add(new DirectoryEntry("/srv/backup"));
        ftp.setFileSystem(files);
        ftp.start();
        try {
            Map<String, Object> remote = new HashMap<>();
            remote.put("remoteBackup", true);
            remote.put("serverConnectionType", "FTP");
            remote.put("serverHost", "localhost");
            remote.put("serverPort", String.valueOf(ftp.getServerControlPort()));
            remote.put("serverUser", "iphost");
            remote.put("serverPassword", "secret");
            // The path is given with a trailing slash, and the archive must still land in
            // /srv/backup. The next test's setup turns remote backup off again.
            remote.put("serverPath", "/srv/backup/");
            assertThat(saveSettings(remote).getStatusCode()).isEqualTo(HttpStatus.OK);
            backupAndWait();

            assertThat(files.listNames("/srv/backup")).hasSize(1).allMatch(name -> ((String) name).matches("backup_\\d{8}_\\d{6}\\.tar\\.gz"));
            assertThat(history().get(0)).containsEntry("status", "success");
            assertThat(hasProcess("BACKUP_PROCESS", "ERROR")).isFalse();
            // After the upload, the folder under the user's home must hold no .tar.gz file.
            assertThat(Paths.get(System.getProperty("user.home"), ".obroro/backup").toFile().list((dir, name) -> name.endsWith(".tar.gz")))
                    .isEmpty();
        } finally {
            ftp.stop();
        }
    }

    @Test
    void automaticBackupIsScheduledAndRuns() throws Exception {
        // Daily at hour 2, minute 30 becomes the Quartz cron 0 30 2 * * ?: second 0, minute 30,
        // hour 2, any day of the month, day of week unspecified.
        assertThat(saveSettings(Map.of("automaticBackup", true, "automaticBackupType", "daily", "minute", "30", "hour", "2"))
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        JobKey key = job(JBackupJob.class);
        assertThat(((CronTrigger) scheduler.getTriggersOfJob(key).get(0)).getCronExpression()).isEqualTo("0 30 2 * * ?");

        // The id of the latest run before the trigger, or null when there is no history, lets the
        // wait tell a new successful run from an old one.
        Object before = history().isEmpty() ? null : history().get(0).get("id");
        // triggerJob runs the job at once instead of waiting for the scheduled time.
        scheduler.triggerJob(key);
        await(() -> {
            List<Map<String, Object>> history = history();
            return !history.isEmpty() && !history.get(0).get("id").equals(before) && "success".equals(history.get(0).get("status"));
        });
        assertThat(backupFiles()).hasSize(1);

        saveSettings(Map.of("automaticBackup", false));
        // job returns null once no job of that class remains, so turning automatic backup off must
        // unschedule it.
        assertThat(job(JBackupJob.class)).isNull();
        // Only the backup schedule goes: the hourly module sync stays.
        assertThat(job(JModuleJob.class)).isNotNull();
    }

    @Test
    void automaticBackupMailsAdminsWhenTheFolderCantBeReached() throws Exception {
        // The weekly schedule is saved first and the folder deleted afterwards. The save therefore
        // succeeds, but the triggered run cannot reach the folder and sends mail instead.
        saveSettings(Map.of("automaticBackup", true, "automaticBackupType", "weekly", "minute", "0", "hour", "8", "dayOfWeek", "2"));
        FileUtils.deleteDirectory(BACKUP_DIR.toFile());
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.start();
        // These system properties are not cleared afterwards, so they stay set for later tests in
        // the same JVM.
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        try {
            scheduler.triggerJob(job(JBackupJob.class));
            // Waits up to ten seconds for one message before checking its subject.
            assertThat(smtp.waitForIncomingEmail(10000, 1)).isTrue();
            assertThat(smtp.getReceivedMessages()[0].getSubject()).isEqualTo("Alerta de backup do IPHost");
        } finally {
            smtp.stop();
        }
    }
}
