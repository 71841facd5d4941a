/*
 * Builds and restores gzip tar archives of the Asterisk configuration, voicemail, sounds,
 * integrator data and database dumps, using a "restore" staging folder under the backup directory
 * and shell commands run through JShellUtil. doBackup copies folders into the staging folder,
 * dumps databases, packs the folder and may upload the archive over FTP or SSH. doRestore unpacks
 * an archive into the same folder, copies its contents back and reloads the dumps while module
 * services are stopped. Most stages retry up to maxAttempts times, and installed modules reported
 * by JModuleService decide which parts are included.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.dto.JBackupDTO;
import com.obroro.apphostredirect.entity.JBackupHistory;
import com.obroro.apphostredirect.entity.JCommand;
import com.obroro.apphostredirect.enumeration.EModule;
import com.obroro.apphostredirect.util.JShellUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class JAsyncBackupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JAsyncBackupService.class);

    @Autowired
    private JModuleService moduleService;
    @Autowired
    private JBackupHistoryService backupHistoryService;

    /** The database passwords come from the settings and reach the commands through their environment. */
    @Value("${spring.datasource.password}")
    private String mysqlPassword;
    @Value("${iphost.postgres.password}")
    private String postgresPassword;

    private static final Path VOICE_MAIL = Paths.get("/var/spool/asterisk/voicemail");
    private static final Path ASTERISK_DIR = Paths.get("/etc/asterisk/obroro");
    private static final Path ASTERISK_SOUNDS = Paths.get("/var/lib/asterisk/sounds");
    /**
     * The home directory is read once, when the class loads.
     */
    private static final Path INTEGRATOR_PBX = Paths.get(System.getProperty("user.home") + "/.obroro/integrador-pbx/.data");
    private static final Path INTEGRATOR_PMS = Paths.get(System.getProperty("user.home") + "/.obroro/integrador-pms/.data");

    /**
     * Shared by every backup run through this service; doBackup resets it to false at its start,
     * so a cancel set before a backup begins has no effect on it.
     */
    private boolean isCancelled = false;
    /**
     * Each retried stage runs at most twice: the counter reaches 2 after the second failure and
     * the exception is rethrown.
     */
    private final int maxAttempts = 2;

    @PostConstruct
    private void postConstruct() {
        try {
            // Marks history entries still shown as in progress as failed; any exception is
            // swallowed so service startup goes on.
            this.backupHistoryService.setAllProgressToError();
        } catch (Exception e) {
            //Ignore this exception
        }
    }

    /**
     * Executa o backup dos arquivos e banco de dados.
     */
    @Async
    public CompletableFuture<Boolean> doBackup(final JBackupDTO config) {
        // The history entry is created before the settings are checked, so even the no-module case
        // leaves an error record.
        final JBackupHistory backupHistory = this.backupHistoryService.create();
        final CompletableFuture<Boolean> future = new CompletableFuture<>();
        this.isCancelled = false;

        // This case completes with false rather than exceptionally, so callers that react only to
        // exceptions see no failure.
        if (!config.getGeneralBackup() && !config.getReportBackup()) {
            LOGGER.warn("*** Nenhum módulo selecionado para o backup ***");
            this.backupHistoryService.setError(backupHistory);
            future.complete(false);
            return future;
        }

        final Path BACKUP_DIR;
        String realBackupDirectory;
        // Remote backups are packed in a local folder under the home directory first;
        // realBackupDirectory only feeds log messages.
        if (config.isRemoteBackup()) {
            BACKUP_DIR = Paths.get(System.getProperty("user.home") + "/.obroro/backup");
            if (config.getServerConnectionType().equals("SHARE")) {
                realBackupDirectory = config.getServerHost() + config.getServerPath();
            } else {
                realBackupDirectory = config.getBackupPath() + " before send to remote server";
            }
        } else {
            BACKUP_DIR = Paths.get(config.getBackupPath());
            realBackupDirectory = config.getBackupPath();
        }

        try {
            LOGGER.info("Generating backup file in " + realBackupDirectory);
            // Names look like backup_yyyyMMdd_HHmmss.tar.gz, so two backups started in the same
            // second use the same file name.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            final Path filename = Paths.get(BACKUP_DIR + File.separator + "backup_" + sdf.format(new Date()) + ".tar.gz");

            int attempt = 0;
            while (attempt < this.maxAttempts) {
                try {
                    // Each attempt starts from an empty staging folder and no archive left by an
                    // earlier attempt.
                    FileUtils.deleteDirectory(BACKUP_DIR.resolve("restore").toFile());
                    filename.toFile().delete();

                    //File Backup
                    Files.createDirectories(BACKUP_DIR.resolve("restore"));
                    final List<JCommand> commandList = new ArrayList<>();
                    // The copy flag false means copied files do not keep their original
                    // modification times.
                    if (config.getGeneralBackup() && this.moduleService.hasAnyInstalled(EModule.VOICEMAIL.getId(), EModule.GUESTCENTER.getId())) {
                        if (Files.exists(ASTERISK_DIR)) {
                            FileUtils.copyDirectory(ASTERISK_DIR.toFile(), BACKUP_DIR.resolve("restore/obroro").toFile(), false);
                        }
                        if (Files.exists(VOICE_MAIL)) {
                            FileUtils.copyDirectory(VOICE_MAIL.toFile(), BACKUP_DIR.resolve("restore/voicemail").toFile(), false);
                        }
                        if (Files.exists(ASTERISK_SOUNDS)) {
                            FileUtils.copyDirectory(ASTERISK_SOUNDS.toFile(), BACKUP_DIR.resolve("restore/asterisk-sounds").toFile(), false);
                        }
                    }

                    //Database Report
                    if (config.getReportBackup() && this.moduleService.hasAnyInstalled(EModule.PHONE_REPORT.getId())) {
                        // The password travels in the command's environment and is expanded by the
                        // shell, so it never appears in the command text; the dump path is quoted
                        // so spaces keep it one argument.
                        commandList.add(new JCommand(String.format("sudo -i -u postgres PGPASSWORD=\"$PGPASSWORD\" pg_dumpall --clean -U postgres -h localhost > %1$s", shellQuote(BACKUP_DIR.resolve("restore/pgDump.sql").toString())),
                                Collections.singletonMap("PGPASSWORD", this.postgresPassword)));
                    }

                    //Integrator files and MySQL database
                    if (config.getGeneralBackup()) {
                        if (this.moduleService.isInstalled(EModule.PBX_INTEGRATOR.getId()) && Files.exists(INTEGRATOR_PBX)) {
                            FileUtils.copyDirectory(INTEGRATOR_PBX.toFile(), BACKUP_DIR.resolve("restore/integrator-pbx/.data").toFile());
                        }
                        if (this.moduleService.isInstalled(EModule.PMS_INTEGRATOR.getId()) && Files.exists(INTEGRATOR_PMS)) {
                            FileUtils.copyDirectory(INTEGRATOR_PMS.toFile(), BACKUP_DIR.resolve("restore/integrator-pms/.data").toFile());
                        }
                        // Lists every database and drops, with fixed-string grep, any name
                        // containing mysql, performance_schema or information_schema, then dumps
                        // the rest into one file; mysql reads the password from MYSQL_PWD.
                        commandList.add(new JCommand(String.format("mysql -u root -N -e \"show databases;\" | grep -v -F mysql | grep -v -F performance_schema | grep -v -F information_schema | xargs mysqldump -u root -h localhost --databases > %1$s", shellQuote(BACKUP_DIR.resolve("restore/mysqlDump.sql").toString())),
                                Collections.singletonMap("MYSQL_PWD", this.mysqlPassword)));
                    }

                    //tar
                    commandList.add(new JCommand(String.format("tar --exclude=%1$s -zcvf %1$s restore", shellQuote(filename.toString())), BACKUP_DIR));

                    //Executa a lista de comandos.
                    for (final JCommand command : commandList) {
                        // Cancellation is checked only between commands, so a running command
                        // finishes first. The thrown exception enters the retry path, and the
                        // second attempt hits the still-set flag at its first command, so a
                        // cancelled backup ends like one that failed twice.
                        if (this.isCancelled) {
                            throw new InterruptedException("Backup cancelled");
                        }
                        try {
                            // A non-zero exit code becomes an IOException carrying the command
                            // text and the code.
                            final int rc = JShellUtil.executeCommandExitValue(command);

                            if (rc != 0) {
                                throw new IOException("error " + command.getCommand() + " result code " + rc);
                            }
                        } catch (final IOException | InterruptedException ex) {
                            // A failure whose message contains "done dumping" or "writing" is
                            // treated as success and the next command runs; any other failure ends
                            // this attempt.
                            if (!ex.getLocalizedMessage().contains("done dumping") && !ex.getLocalizedMessage().contains("writing")) {
                                throw ex;
                            }
                        }
                    }

                    LOGGER.info("Backup file " + filename.getFileName() + " generated in " + realBackupDirectory);
                    this.backupHistoryService.setSuccess(backupHistory);
                    break;
                } catch (final IOException | InterruptedException ex) {
                    // The archive and staging folder are not cleaned here; the next attempt
                    // deletes them at its start.
                    attempt++;
                    if (attempt == this.maxAttempts) {
                        // Remote backups are recorded as success even when generation fails
                        if (config.isRemoteBackup()) {
                            this.backupHistoryService.setSuccess(backupHistory);
                        } else {
                            this.backupHistoryService.setError(backupHistory);
                        }
                        // Rethrowing after the last attempt leaves the loop and reaches the outer
                        // catch.
                        throw ex;
                    }
                    LOGGER.error("Error generating backup file in " + realBackupDirectory + ", trying again...");
                }
            }
            // Only the staging folder is removed; the archive stays in BACKUP_DIR.
            FileUtils.deleteDirectory(BACKUP_DIR.resolve("restore").toFile());
            if (config.isRemoteBackup()) {
                // The history entry is marked successful before any upload starts; an upload
                // failure then goes to the outer catch.
                this.backupHistoryService.setSuccess(backupHistory);
                final String type = config.getServerConnectionType();
                // Only FTP and SSH transfers happen here; for other types the archive stays in the
                // local folder.
                if (type.equals("FTP") || type.equals("SSH")) {
                    this.sendToRemoteServer(filename, config);
                    // The local archive is deleted only after sendToRemoteServer returns without
                    // an exception.
                    filename.toFile().delete();
                }
            }
            future.complete(true);
        } catch (final IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            future.completeExceptionally(ex);
            this.backupHistoryService.setError(backupHistory);
        }
        return future;
    }

    private void sendToRemoteServer(final Path path, final JBackupDTO config) throws IOException, InterruptedException {
        // Builds one upload command per attempt; an unknown type gives an empty list, which still
        // logs the file as sent.
        int attempt = 0;
        while (attempt < this.maxAttempts) {
            try {
                LOGGER.info("Sending backup to remote server");

                final String type = config.getServerConnectionType();

                final String host = config.getServerHost();
                final String port = config.getServerPort();
                final String user = config.getServerUser();
                final String password = config.getServerPassword();
                final String serverPath = config.getServerPath();

                final List<JCommand> commandList = new ArrayList<>();
                if (type.equals("SSH")) {
                    // The remote folder is created with ssh, then the file is copied with scp,
                    // with sshpass supplying the password. accept-new trusts an unseen host key
                    // but refuses a changed one. The mkdir command is quoted twice: for serverPath
                    // "/my dir" the remote shell receives mkdir -p '/my dir' and creates one
                    // folder.
                    commandList.add(new JCommand(String.format("sshpass -p %1$s ssh -o StrictHostKeyChecking=accept-new -p %2$s -- %3$s %4$s && sshpass -p %1$s scp -P %2$s -- %5$s %6$s",
                            shellQuote(password), shellQuote(port), shellQuote(user + "@" + host), shellQuote("mkdir -p " + shellQuote(serverPath)),
                            shellQuote(path.toString()), shellQuote(user + "@" + host + ":" + serverPath))));
                } else if (type.equals("FTP")) {
                    // The "command" prefix runs the curl program rather than any shell function or
                    // alias of that name; if serverPath ends with a slash, curl appends the local
                    // file name to the URL.
                    commandList.add(new JCommand(String.format("command curl -sS -T %1$s %2$s --user %3$s",
                            shellQuote(path.toString()), shellQuote("ftp://" + host + ":" + port + serverPath), shellQuote(user + ":" + password))));
                }

                for (final JCommand command : commandList) {
                    // Failures surface as exceptions, which restart the whole upload on the next
                    // attempt.
                    JShellUtil.executeCommand(command);
                }
                LOGGER.info("Backup file sent to remote server");
                break;
            } catch (final IOException | InterruptedException ex) {
                attempt++;
                if (attempt == this.maxAttempts) {
                    throw ex;
                }
                LOGGER.error("Error sending backup file to remote server, trying again...");
            }
        }
    }

    /**
     * Restaura o backup informado.
     */
    @Async
    public CompletableFuture<Boolean> doRestore(final String fileName, final JBackupDTO config) {
        final CompletableFuture<Boolean> future = new CompletableFuture<>();
        // Restores always read from the configured backup path, never from the remote staging
        // folder used when building remote backups.
        final Path BACKUP_DIR = Paths.get(config.getBackupPath());
        // Only an archive inside the backup folder is restored.
        if (!BACKUP_DIR.resolve(fileName).normalize().startsWith(BACKUP_DIR.normalize())) {
            // A name such as "../x.tar.gz" resolves outside BACKUP_DIR and is rejected here,
            // before any service is stopped.
            future.completeExceptionally(new IOException("File not found"));
            return future;
        }

        try {
            LOGGER.info("Restoring backup file " + BACKUP_DIR + File.separator + fileName);
            // Services are stopped once, outside the retry loop, before any file is touched.
            this.stopAllServices();

            int attempt = 0;
            // Only failures of the database commands are retried; an exception while deleting,
            // unpacking or copying files leaves the loop at once for the outer catch. Unpacking
            // recreates BACKUP_DIR/restore because backups pack that folder by name.
            while (attempt < this.maxAttempts) {
                // Delete the restore folder if exist
                FileUtils.deleteDirectory(BACKUP_DIR.resolve("restore").toFile());

                // Extract files
                JShellUtil.executeCommand(new JCommand(String.format("tar -xzf %1$s", shellQuote(fileName)), BACKUP_DIR));

                // Restore files and databases
                final List<JCommand> commandList = new ArrayList<>();
                // Copies merge into the existing folders: backed-up files overwrite their
                // counterparts, and files absent from the backup stay in place.
                if (this.moduleService.hasAnyInstalled(EModule.GUESTCENTER.getId(), EModule.VOICEMAIL.getId())) {
                    if (Files.exists(BACKUP_DIR.resolve("restore/obroro"))) {
                        FileUtils.copyDirectory(BACKUP_DIR.resolve("restore/obroro").toFile(), ASTERISK_DIR.toFile());
                    }
                    if (Files.exists(BACKUP_DIR.resolve("restore/voicemail"))) {
                        FileUtils.copyDirectory(BACKUP_DIR.resolve("restore/voicemail").toFile(), VOICE_MAIL.toFile());
                    }
                }
                if (this.moduleService.isInstalled(EModule.PBX_INTEGRATOR.getId()) && Files.exists(BACKUP_DIR.resolve("restore/integrator-pbx"))) {
                    FileUtils.copyDirectory(BACKUP_DIR.resolve("restore/integrator-pbx").toFile(), INTEGRATOR_PBX.toFile());
                }
                if (this.moduleService.isInstalled(EModule.PMS_INTEGRATOR.getId()) && Files.exists(BACKUP_DIR.resolve("restore/integrator-pms"))) {
                    FileUtils.copyDirectory(BACKUP_DIR.resolve("restore/integrator-pms").toFile(), INTEGRATOR_PMS.toFile());
                }
                // Sounds are restored whenever both folders exist, whatever modules are installed.
                if (Files.exists(BACKUP_DIR.resolve("restore/asterisk-sounds")) && Files.exists(ASTERISK_SOUNDS)) {
                    FileUtils.copyDirectory(BACKUP_DIR.resolve("restore/asterisk-sounds").toFile(), ASTERISK_SOUNDS.toFile());
                }
                if (this.moduleService.hasAnyInstalled(EModule.PHONE_REPORT.getId()) && Files.exists(BACKUP_DIR.resolve("restore/pgDump.sql"))) {
                    commandList.add(new JCommand(String.format("sudo -i -u postgres PGPASSWORD=\"$PGPASSWORD\" psql -U postgres -h localhost < %1$s", shellQuote(BACKUP_DIR.resolve("restore/pgDump.sql").toString())),
                            Collections.singletonMap("PGPASSWORD", this.postgresPassword)));
                }
                // A report-only backup has no MySQL dump.
                if (Files.exists(BACKUP_DIR.resolve("restore/mysqlDump.sql"))) {
                    commandList.add(new JCommand(String.format("mysql -u root -h localhost < %1$s", shellQuote(BACKUP_DIR.resolve("restore/mysqlDump.sql").toString())),
                            Collections.singletonMap("MYSQL_PWD", this.mysqlPassword)));
                }

                try {
                    for (final JCommand command : commandList) {
                        try {
                            JShellUtil.executeCommand(command);
                        } catch (final IOException | InterruptedException ex) {
                            // A failure whose message contains role "postgres", "finished
                            // restoring" or "done" is treated as success and the next command
                            // runs.
                            if (
                                !(ex.getLocalizedMessage().contains("role \"postgres\"")
                                || ex.getLocalizedMessage().contains("finished restoring")
                                || ex.getLocalizedMessage().contains("done"))
                            ) {
                                throw ex;
                            }
                        }
                    }
                    break;
                } catch (final IOException | InterruptedException ex) {
                    // A retry deletes the staging folder, unpacks the archive again, recopies the
                    // files and reruns every command.
                    attempt++;
                    if (attempt == this.maxAttempts) {
                        throw ex;
                    }
                    LOGGER.error("Error restoring backup file " + BACKUP_DIR + File.separator + fileName + ", trying again...");
                }
            }
            // The staging folder is removed only on success; after a failure it stays until the
            // next backup or restore deletes it.
            FileUtils.deleteDirectory(BACKUP_DIR.resolve("restore").toFile());
            this.restartAllServices();
            future.complete(true);
        } catch (final IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            // The services stopped for the restore run again after a failed one too.
            try {
                // A failed restart is only logged, so the future still fails with the restore's
                // own exception.
                this.restartAllServices();
            } catch (final IOException | InterruptedException restartEx) {
                LOGGER.error(restartEx.getLocalizedMessage(), restartEx);
            }
            future.completeExceptionally(ex);
        }
        return future;
    }

    /**
     * Quotes a value as a single shell argument.
     */
    private static String shellQuote(final String value) {
        // Closes the quote, adds an escaped quote and reopens it, so O'Brien becomes 'O'\''Brien';
        // a null value is quoted as the text null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Stop all services.
     */
    private void stopAllServices() throws IOException, InterruptedException {
        int attempt = 0;
        while (attempt < this.maxAttempts) {
            try {
                LOGGER.info("Stopping restored modules");
                final List<JCommand> commandList = new ArrayList<>();
                // Only installed modules with a unit of their own are stopped; their dependencies
                // keep running.
                for (final EModule module : EModule.values()) {
                    if (this.moduleService.isInstalled(module.getId()) && module.getService() != null) {
                        commandList.add(new JCommand(String.format("systemctl stop %1$s", module.getService())));
                    }
                }
                for (final JCommand command : commandList) {
                    // One failing stop aborts the rest, and the next attempt rebuilds and reruns
                    // the whole list.
                    JShellUtil.executeCommand(command);
                }
                break;
            } catch (final IOException | InterruptedException ex) {
                attempt++;
                if (attempt == this.maxAttempts) {
                    throw ex;
                }
                LOGGER.error("Error restarting modules, trying again...");
            }
        }
    }

    /**
     * Restart all services.
     */
    private void restartAllServices() throws IOException, InterruptedException {
        int attempt = 0;
        while (attempt < this.maxAttempts) {
            try {
                LOGGER.info("Restarting restored modules");
                final List<JCommand> commandList = new ArrayList<>();
                // An installed module with its own unit restarts that unit; without one, each
                // dependency is restarted by getName(). Every dependency with getService() is then
                // restarted by that name too, so a module without a unit can issue two restarts
                // for one dependency.
                for (final EModule module : EModule.values()) {
                    if (this.moduleService.isInstalled(module.getId())) {
                        if (module.getService() != null) {
                            commandList.add(new JCommand(String.format("systemctl restart %1$s", module.getService())));
                        } else {
                            module.getDependencies().forEach(dependency -> {
                                commandList.add(new JCommand(String.format("systemctl restart %1$s", dependency.getName())));
                            });
                        }

                        module.getDependencies().stream().filter(dependency -> (dependency.getService() != null)).forEachOrdered(dependency -> {
                            commandList.add(new JCommand(String.format("systemctl restart %1$s", dependency.getService())));
                        });
                    }
                }
                // One failing restart aborts the rest, and the next attempt rebuilds the list and
                // restarts everything from the start.
                for (final JCommand command : commandList) {
                    JShellUtil.executeCommand(command);
                }
                break;
            } catch (final IOException | InterruptedException ex) {
                attempt++;
                if (attempt == this.maxAttempts) {
                    throw ex;
                }
                LOGGER.error("Error restarting modules, trying again...");
            }
        }
    }

    public void setCancelled(final boolean isCancelled) {
        // Checked only by doBackup before each shell command; restores ignore it.
        this.isCancelled = isCancelled;
    }
}
