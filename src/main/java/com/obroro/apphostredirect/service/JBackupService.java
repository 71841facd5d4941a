/*
 * Manages backup archives and their settings. Each setting is a named property in a repository,
 * and every read assembles them into a JBackupDTO, using each property's default value when one is
 * missing. Listing, fetching, deleting and uploading work on backup_*.tar.gz files inside the
 * configured backup folder. Backup, restore and upload run asynchronously, and each is tracked by
 * an entry that is added to the process service when it starts and removed when it completes.
 * Saving settings merges the request with the stored values, writes the properties, then rebuilds
 * the Quartz schedule and remounts the remote share, in that order. Remote SHARE targets are
 * mounted with shell mount and umount commands on fixed folders under the user's home, and
 * validation tests reachability on a separate .tmpbkp folder.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.dto.JBackupDTO;
import com.obroro.apphostredirect.dto.JFileDTO;
import com.obroro.apphostredirect.dto.JProcessDTO;
import com.obroro.apphostredirect.entity.JBackupProcess;
import com.obroro.apphostredirect.entity.JCommand;
import com.obroro.apphostredirect.entity.JProperty;
import com.obroro.apphostredirect.enumeration.EPropertyName;
import com.obroro.apphostredirect.job.JBackupJob;
import com.obroro.apphostredirect.service.repository.IPropertyRepository;
import com.obroro.apphostredirect.util.JCronUtil;
import com.obroro.apphostredirect.util.JShellUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class JBackupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JBackupService.class);
    /**
     * Suffix that getAll uses to select archives and that upload uses to name new ones.
     */
    private static final String COMPACT_TYPE = ".tar.gz";

    /**
     * Holds each backup setting as a row found by its EPropertyName; findByName covers the case
     * where a row is absent.
     */
    @Autowired
    private IPropertyRepository propertyRepository;
    @Autowired
    private JScheduleService scheduleService;
    /**
     * Holds the list of running operations; backup, restore and upload add an entry when they
     * start and remove it when their future completes.
     */
    @Autowired
    private JProcessService processService;
    /**
     * Runs backup and restore off the calling thread and returns futures, which doBackup and
     * doRestore finish with whenComplete.
     */
    @Autowired
    private JAsyncBackupService backupService;
    @Autowired
    private JAsyncFileService fileService;

    /**
     * Runs once after injection so that the configured backup folder exists before any listing or
     * upload; a failure to create it is only logged, and startup continues.
     */
    @PostConstruct
    private void postConstruct() {
        try {
            final Path BACKUP_DIR = Paths.get(this.getBackupDTO().getBackupPath());
            if (!Files.exists(BACKUP_DIR)) {
                Files.createDirectories(BACKUP_DIR);
            }
        } catch (IOException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Returns the backup_*.tar.gz files of the backup folder, newest creation time first, or null
     * when the folder can't be listed.
     */
    public List<Path> getAll() {
        final Path BACKUP_DIR = Paths.get(this.getBackupDTO().getBackupPath());
        try {
            LOGGER.info("Getting all backup files in " + BACKUP_DIR);
            try (Stream<Path> list = Files.list(BACKUP_DIR)) {
                return list
                    .filter((Path path) -> path.toFile().getName().contains("backup_") && path.toFile().getName().endsWith(COMPACT_TYPE))
                    .sorted((Path file1, Path file2) -> {
                        try {
                            BasicFileAttributes attr1 = Files.readAttributes(file1, BasicFileAttributes.class);
                            BasicFileAttributes attr2 = Files.readAttributes(file2, BasicFileAttributes.class);

                            // diff is positive when file2 is newer, and returning 1 then places
                            // file1 after it; for example, creation times 100 and 200 put the 200
                            // file first, and equal times give 0.
                            long diff = attr2.creationTime().toMillis() - attr1.creationTime().toMillis();
                            if (diff > 0) {
                                return 1;
                            } else if (diff >= 0) {
                                return 0;
                            }
                        } catch (IOException ex) {
                            // A file whose attributes can't be read compares as equal to the
                            // other, so one unreadable file does not fail the whole listing.
                            return 0;
                        }
                        return -1;
                    })
                    .collect(Collectors.toList());
            }
        } catch (IOException ex) {
            LOGGER.error("Error getting all backup files in " + BACKUP_DIR);
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
        // Reached only after an IOException, so callers get null here rather than an empty list.
        return null;
    }

    public Optional<Path> getByFilename(String fileName) {
        final Path BACKUP_DIR = Paths.get(this.getBackupDTO().getBackupPath());
        try {
            LOGGER.info("Getting backup file " + fileName + " in " + BACKUP_DIR);
            // Only a file inside the backup folder is found.
            Path path = Paths.get(BACKUP_DIR + "/" + fileName).normalize();
            // normalize removes .. segments before the startsWith check, so a name such as ../x
            // that resolves outside the folder fails the check and gives an empty Optional, as
            // does a missing file or a directory.
            if (path.startsWith(BACKUP_DIR.normalize()) && Files.exists(path) && Files.isRegularFile(path)) {
                return Optional.of(path);
            } else {
                throw new IOException("File not found");
            }
        } catch (IOException ex) {
            LOGGER.error("Error getting backup file " + fileName + " in " + BACKUP_DIR);
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
        return Optional.empty();
    }

    /**
     * Builds the cron trigger from the stored settings, not from an argument, so save must persist
     * the settings before calling this.
     */
    public void startBackupSchedule() throws SchedulerException {
        try {
            // This trigger fires at midnight every day (Quartz order: second, minute, hour) and is
            // kept for any backup type other than the three known ones.
            Set<Trigger> cron = Collections.singleton(TriggerBuilder.newTrigger()
                    .withSchedule(CronScheduleBuilder.cronSchedule("0 0 0 * * ?"))
                    .build());

            JBackupDTO backup = this.getBackupDTO();
            String minute = backup.getMinute();
            String hour = backup.getHour();
            String day = backup.getDay();
            String dayOfWeek = backup.getDayOfWeek();
            switch (backup.getAutomaticBackupType()) {
                case "daily":
                    // Integer.valueOf throws NumberFormatException on a null or non-numeric field;
                    // only SchedulerException is caught here, so that exception reaches the
                    // caller.
                    cron = JCronUtil.daily(Integer.valueOf(minute), Integer.valueOf(hour));
                    break;
                case "weekly":
                    cron = JCronUtil.weekly(Integer.valueOf(minute), Integer.valueOf(hour), Integer.valueOf(dayOfWeek));
                    break;
                case "monthly":
                    cron = JCronUtil.monthly(Integer.valueOf(minute), Integer.valueOf(hour), Integer.valueOf(day));
                    break;
                default:

            }

            JobDetail job = JobBuilder.newJob(JBackupJob.class).build();

            // A new JobDetail is built on each call; save calls clearBackupSchedule just before
            // this.
            scheduleService.start(job, cron);
        } catch (SchedulerException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            // Rethrown after logging so that save can catch it and return null.
            throw ex;
        }
    }

    public void clearBackupSchedule() throws SchedulerException {
        try {
            scheduleService.clear();
        } catch (SchedulerException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            throw ex;
        }
    }

    /**
     * Builds a fresh DTO with one repository lookup per setting on every call, so each caller sees
     * the current stored values; Boolean.valueOf turns any text other than true (ignoring case)
     * into false and never yields null.
     */
    public JBackupDTO getBackupDTO() {
        LOGGER.info("Getting backup configuration");
        JBackupDTO backup = new JBackupDTO();
        backup.setRemoteBackup(Boolean.valueOf(this.findByName(EPropertyName.REMOTE_BACKUP).getValue()));
        backup.setBackupPath(this.findByName(EPropertyName.BACKUP_PATH).getValue());
        backup.setServerConnectionType(this.findByName(EPropertyName.BACKUP_SERVER_CONNECTION_TYPE).getValue());
        backup.setServerHost(this.findByName(EPropertyName.BACKUP_SERVER_HOST).getValue());
        backup.setServerPassword(this.findByName(EPropertyName.BACKUP_SERVER_PASSWORD).getValue());
        backup.setServerPath(this.findByName(EPropertyName.BACKUP_SERVER_PATH).getValue());
        backup.setServerPort(this.findByName(EPropertyName.BACKUP_SERVER_PORT).getValue());
        backup.setServerUser(this.findByName(EPropertyName.BACKUP_SERVER_USER).getValue());
        backup.setAutomaticBackup(Boolean.valueOf(this.findByName(EPropertyName.AUTOMATIC_BACKUP).getValue()));
        backup.setAutomaticBackupType(this.findByName(EPropertyName.AUTOMATIC_BACKUP_TYPE).getValue());
        backup.setMinute(this.findByName(EPropertyName.AUTOMATIC_BACKUP_MINUTE).getValue());
        backup.setHour(this.findByName(EPropertyName.AUTOMATIC_BACKUP_HOUR).getValue());
        backup.setDay(this.findByName(EPropertyName.AUTOMATIC_BACKUP_DAY).getValue());
        backup.setDayOfWeek(this.findByName(EPropertyName.AUTOMATIC_BACKUP_DAY_OF_WEEK).getValue());
        backup.setGeneralBackup(Boolean.valueOf(this.findByName(EPropertyName.GENERAL_BACKUP).getValue()));
        backup.setReportBackup(Boolean.valueOf(this.findByName(EPropertyName.REPORT_BACKUP).getValue()));
        return backup;
    }

    /**
     * An absent property gives an unsaved JProperty holding the enum's default value, so callers
     * always receive an object but nothing is written to the repository.
     */
    public JProperty findByName(EPropertyName propertie) {
        LOGGER.trace("Buscando valor da propriedade: {}", propertie);
        Optional<JProperty> found = propertyRepository.findByName(propertie);
        if (!found.isPresent()) {
            return new JProperty(propertie, propertie.getDefaultValue());
        }
        return found.get();
    }

    /**
     * When no stored property exists, prop.get() throws NoSuchElementException and the catch saves
     * a new property instead; the method returns true on every path that does not throw.
     */
    public boolean setGeneralBackup(Boolean general) {
        LOGGER.info("Setting backup configuration general");
        Optional<JProperty> prop = propertyRepository.findByName(EPropertyName.GENERAL_BACKUP);
        if (prop != null) {
            try {
                JProperty property = prop.get();
                property.setValue(general.toString());
                propertyRepository.save(property);
            } catch (Exception e) {
                propertyRepository.save(new JProperty(EPropertyName.GENERAL_BACKUP, general.toString()));
            }
        } else {
            propertyRepository.save(new JProperty(EPropertyName.GENERAL_BACKUP, general.toString()));
        }
        return true;
    }

    /**
     * Same update-or-create steps as setGeneralBackup, applied to the report flag.
     */
    public boolean setReportBackup(Boolean report) {
        LOGGER.info("Setting backup configuration report");
        Optional<JProperty> prop = propertyRepository.findByName(EPropertyName.REPORT_BACKUP);
        if (prop != null) {
            try {
                JProperty property = prop.get();
                property.setValue(report.toString());
                propertyRepository.save(property);
            } catch (Exception e) {
                propertyRepository.save(new JProperty(EPropertyName.REPORT_BACKUP, report.toString()));
            }
        } else {
            propertyRepository.save(new JProperty(EPropertyName.REPORT_BACKUP, report.toString()));
        }
        return true;
    }

    /**
     * Merges the request with the stored settings, persists them, then rebuilds the schedule and
     * remounts. It returns the merged DTO, or null after a reflection or scheduler error, while an
     * IOException from creating the folder reaches the caller.
     */
    @Transactional
    public JBackupDTO save(JBackupDTO backup) throws IOException {
        try {
            LOGGER.info("Setting backup configuration");
            // Fields left null in the request take the stored value; for example, a request
            // carrying only hour 3 keeps every other setting. Afterwards remoteBackup and
            // automaticBackup are non-null, because getBackupDTO fills them with Boolean.valueOf.
            this.fillNullAttributes(backup, this.getBackupDTO());
            // The general and report flags are not written here; setGeneralBackup and
            // setReportBackup store those.
            List<JProperty> save = new ArrayList<>();
            if (backup.isRemoteBackup() != null) {
                save.add(new JProperty(EPropertyName.REMOTE_BACKUP, backup.isRemoteBackup().toString()));
            }
            if (backup.getBackupPath() != null) {
                final Path BACKUP_DIR = Paths.get(backup.getBackupPath());
                // The folder is created before its property is queued, so a path that can't be
                // created aborts the save with an IOException.
                Files.createDirectories(BACKUP_DIR);
                save.add(new JProperty(EPropertyName.BACKUP_PATH, backup.getBackupPath()));
            }
            if (backup.getServerConnectionType() != null) {
                save.add(new JProperty(EPropertyName.BACKUP_SERVER_CONNECTION_TYPE, backup.getServerConnectionType()));
            }
            if (backup.getServerHost() != null) {
                save.add(new JProperty(EPropertyName.BACKUP_SERVER_HOST, backup.getServerHost()));
            }
            if (backup.getServerPort() != null) {
                save.add(new JProperty(EPropertyName.BACKUP_SERVER_PORT, backup.getServerPort()));
            }
            if (backup.getServerUser() != null) {
                save.add(new JProperty(EPropertyName.BACKUP_SERVER_USER, backup.getServerUser()));
            }
            if (backup.getServerPassword() != null) {
                save.add(new JProperty(EPropertyName.BACKUP_SERVER_PASSWORD, backup.getServerPassword()));
            }
            if (backup.getServerPath() != null) {
                save.add(new JProperty(EPropertyName.BACKUP_SERVER_PATH, backup.getServerPath()));
            }
            if (backup.isAutomaticBackup() != null) {
                save.add(new JProperty(EPropertyName.AUTOMATIC_BACKUP, Boolean.toString(backup.isAutomaticBackup())));
            }
            if (backup.getAutomaticBackupType() != null) {
                save.add(new JProperty(EPropertyName.AUTOMATIC_BACKUP_TYPE, backup.getAutomaticBackupType()));
            }
            if (backup.getMinute() != null) {
                save.add(new JProperty(EPropertyName.AUTOMATIC_BACKUP_MINUTE, backup.getMinute()));
            }
            if (backup.getHour() != null) {
                save.add(new JProperty(EPropertyName.AUTOMATIC_BACKUP_HOUR, backup.getHour()));
            }
            if (backup.getDay() != null) {
                save.add(new JProperty(EPropertyName.AUTOMATIC_BACKUP_DAY, backup.getDay()));
            }
            if (backup.getDayOfWeek() != null) {
                save.add(new JProperty(EPropertyName.AUTOMATIC_BACKUP_DAY_OF_WEEK, backup.getDayOfWeek()));
            }

            // Reuse the ids of already stored properties so they are updated instead of duplicated
            propertyRepository.findAll().forEach(prop -> {
                // indexOf matches through JProperty.equals, so an entry in save receives the
                // stored id only when equals treats the two objects as the same property.
                int i = save.indexOf(prop);
                if (i > -1) {
                    save.get(i).setId(prop.getId());
                }
            });

            propertyRepository.saveAll(save);

            // The schedule is always cleared first, so turning automatic backup off leaves no job,
            // and turning it on starts one built from the settings just saved.
            this.clearBackupSchedule();
            if (backup.isAutomaticBackup()) {
                this.startBackupSchedule();
            }

            // Any earlier share mount on the fixed folder is dropped before a new one is made, so
            // a changed host or changed credentials take effect; nothing is remounted unless the
            // merged settings say remote SHARE.
            this.umount();
            if (backup.isRemoteBackup()
                    && backup.getServerConnectionType().equals("SHARE")) {
                this.mountServer(backup);
            }

            return backup;
        } catch (IllegalAccessException | NoSuchFieldException | SchedulerException ex) {
            LOGGER.error("Error setting backup configuration");
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
        return null;
    }

    /**
     * Uses reflection to copy each declared field of other into the same-named field of current
     * wherever current holds null. Both arguments are JBackupDTO here, so getDeclaredField finds
     * every name. A primitive field, if any, reads as a boxed non-null value and is never copied.
     */
    private void fillNullAttributes(JBackupDTO current, JBackupDTO other) throws
            NoSuchFieldException,
            IllegalAccessException {
        for (Field s : other.getClass().getDeclaredFields()) {
            Field field = current.getClass().getDeclaredField(s.getName());
            // setAccessible lets the private DTO fields be read and written directly.
            field.setAccessible(true);
            if (field.get(current) == null) {
                field.set(current, field.get(other));
            }
        }
    }

    /**
     * Returns a map from field name to message, and an empty map means the settings may be saved.
     * Checks run in this order: running backup or restore, schedule fields, remote fields, then a
     * live mount test.
     */
    public Map<String, String> verifyBackup(JBackupDTO backup) {
        List<JProcessDTO> processes = processService.getProcessList()
                .stream()
                .map((info) -> new JProcessDTO(info))
                .collect(Collectors.toList());

        Map<String, String> errors = new HashMap<>();
        Predicate<JProcessDTO> isBackup = (JProcessDTO e) -> e.getType().equals("BACKUP_PROCESS");
        Predicate<JProcessDTO> isDoingBackup = (JProcessDTO e) -> e.getStatus().equals("SAVING");
        Predicate<JProcessDTO> isDoingRestore = (JProcessDTO e) -> e.getStatus().equals("RESTORING");

        // A non-empty joined list of ids means some backup process has status SAVING.
        if (!processes.stream()
                .filter(isDoingBackup.and(isBackup))
                .map((e) -> e.getId().toString())
                .collect(Collectors.joining(","))
                .isEmpty()) {
            errors.put("backupRunning", "Backup routine is running");
        }

        if (!processes.stream()
                .filter(isDoingRestore.and(isBackup))
                .map((e) -> e.getId().toString())
                .collect(Collectors.joining(","))
                .isEmpty()) {
            errors.put("restoreRunning", "Restore routine is running");
        }
        // Schedule fields are checked only when automatic backup is requested; the switch is
        // reached only for the three accepted types, so it needs no default case.
        if (backup.isAutomaticBackup() != null && backup.isAutomaticBackup()) {
            if (backup.getAutomaticBackupType() == null) {
                errors.put("automaticBackupType", "Field required");
            } else if (!backup.getAutomaticBackupType().equals("daily")
                    && !backup.getAutomaticBackupType().equals("monthly")
                    && !backup.getAutomaticBackupType().equals("weekly")) {

                errors.put("automaticBackupType", "Field Invalid!");
            } else {
                switch (backup.getAutomaticBackupType()) {
                    case "daily":
                        // Only presence is checked here, and an empty string counts as missing.
                        if (backup.getMinute() == null || backup.getMinute().isEmpty()) {
                            errors.put("minute", "Field required");
                        }
                        if (backup.getHour() == null || backup.getHour().isEmpty()) {
                            errors.put("hour", "Field required");
                        }
                        break;
                    case "weekly":
                        if (backup.getMinute() == null || backup.getMinute().isEmpty()) {
                            errors.put("minute", "Field required");
                        }
                        if (backup.getHour() == null || backup.getHour().isEmpty()) {
                            errors.put("hour", "Field required");
                        }
                        if (backup.getDayOfWeek() == null || backup.getDayOfWeek().isEmpty()) {
                            errors.put("dayOfWeek", "Field required");
                        }
                        break;
                    case "monthly":
                        if (backup.getMinute() == null || backup.getMinute().isEmpty()) {
                            errors.put("minute", "Field required");
                        }
                        if (backup.getHour() == null || backup.getHour().isEmpty()) {
                            errors.put("hour", "Field required");
                        }
                        if (backup.getDay() == null || backup.getDay().isEmpty()) {
                            errors.put("day", "Field required");
                        }
                        break;
                }
            }
        }

        if (backup.isRemoteBackup() != null && backup.isRemoteBackup()) {
            if (backup.getServerConnectionType() == null) {
                errors.put("serverConnectionType", "Field required");
            } else if (!backup.getServerConnectionType().equals("FTP")
                    && !backup.getServerConnectionType().equals("SSH")
                    && !backup.getServerConnectionType().equals("SHARE")) {
                errors.put("serverConnectionType", "Field Invalid!");
            }
            if (backup.getServerHost() == null || backup.getServerHost().isEmpty()) {
                errors.put("serverHost", "Field required");
            }
            // A port is required for FTP and SSH but not for SHARE, whose mount command takes no
            // port; a null connection type also requires a port.
            if (backup.getServerPort() == null && !"SHARE".equals(backup.getServerConnectionType())) {
                errors.put("serverPort", "Field required");
            }
            if (backup.getServerUser() == null || backup.getServerUser().isEmpty()) {
                errors.put("serverUser", "Field required");
            }
            if (backup.getServerPassword() == null || backup.getServerPassword().isEmpty()) {
                errors.put("serverPassword", "Field required");
            }
            if (backup.getServerPath() == null || backup.getServerPath().isEmpty()) {
                errors.put("serverPath", "Field required");
            }
            // The mount test runs only when every earlier check passed, including the
            // running-process checks, so an incomplete request or a busy system never triggers a
            // mount.
            if ("SHARE".equals(backup.getServerConnectionType()) && errors.isEmpty()) {
                if (!this.validateServerPath(backup)) {
                    errors.put("serverMountError", "Can't reach path");
                }
            }
        }

        return errors;
    }

    /**
     * Returns true only when the normalized path stays inside the backup folder and File.delete
     * succeeds; a missing file gives false, and the && stops before delete when the path lies
     * outside.
     */
    public boolean delete(String filename) {
        boolean result = false;
        final Path BACKUP_DIR = Paths.get(this.getBackupDTO().getBackupPath());
        try {
            LOGGER.info("Deleting backup file " + BACKUP_DIR + File.separator + filename);
            // Only a file inside the backup folder is deleted.
            Path path = BACKUP_DIR.resolve(filename).normalize();
            result = path.startsWith(BACKUP_DIR.normalize()) && path.toFile().delete();
            LOGGER.info("Backup file " + BACKUP_DIR + File.separator + filename + " deleted successfully");
        } catch (Exception ex) {
            LOGGER.error("Error deleting backup file " + BACKUP_DIR + File.separator + filename);
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
        return result;
    }

    /**
     * Stores the upload under a new name, backup_ followed by the current time as yyyyMMdd_HHmmss,
     * so two uploads in the same second target the same name. The method returns while the copy is
     * still running, so the returned JFileDTO can point to a file that is not yet complete.
     */
    public JFileDTO upload(MultipartFile multipart) {
        final Path BACKUP_DIR = Paths.get(this.getBackupDTO().getBackupPath());
        LOGGER.error("Saving backup file " + multipart.getOriginalFilename() + " in " + BACKUP_DIR);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String filename = "backup_" + sdf.format(new Date()) + COMPACT_TYPE;
        // The UPLOADING entry carries the filename and stays in the process list until the copy
        // future completes, whether the copy succeeds or fails.
        JBackupProcess backupProcess = new JBackupProcess("UPLOADING", filename);
        processService.addProcess(backupProcess);
        fileService.copy(multipart, BACKUP_DIR.resolve(filename))
                .whenComplete((result, ex) -> {
                    if (ex != null) {
                        // A failure is reported as a separate ERROR entry holding the stack trace;
                        // the UPLOADING entry is still removed afterwards.
                        processService.addProcess(new JBackupProcess("ERROR", ExceptionUtils.getStackTrace(ex)));
                    }
                    processService.removeProcess(backupProcess);
                });

        LOGGER.error("Backup file " + filename + " saved in " + BACKUP_DIR);
        return new JFileDTO(BACKUP_DIR.resolve(filename), new Date());
    }

    /**
     * Runs only when general or report backup is enabled; both flags come from Boolean.valueOf, so
     * they are never null here.
     */
    public void doBackup() {
        LOGGER.error("doBackup");
        JBackupDTO backupDTO = this.getBackupDTO();
        if (backupDTO.getGeneralBackup() || backupDTO.getReportBackup()) {
            JBackupProcess backupProcess = new JBackupProcess("SAVING");
            processService.addProcess(backupProcess);
            // getBackupDTO is read again here, so the async backup receives the settings as they
            // stand at this moment.
            backupService.doBackup(this.getBackupDTO())
                    .whenComplete((result, ex) -> {
                        // The first ERROR entry left by an earlier run is removed first, so a
                        // success clears that entry and a failure replaces it with the new error.
                        processService.removeProcess(this.getProcessByStatus("ERROR"));
                        if (ex != null) {
                            processService.addProcess(new JBackupProcess("ERROR", ExceptionUtils.getStackTrace(ex)));
                        }
                        processService.removeProcess(backupProcess);
                    });
        }
    }

    /**
     * Only sets a flag on the async service; it doesn't wait for the running backup to stop and
     * doesn't touch the process list.
     */
    public void cancelBackup() {
        this.backupService.setCancelled(true);
    }

    /**
     * Starts a restore of the named file under a RESTORING entry, the status that verifyBackup
     * looks for; the completion handling matches doBackup.
     */
    public void doRestore(String fileName) {
        JBackupProcess backupProcess = new JBackupProcess("RESTORING");
        processService.addProcess(backupProcess);
        backupService.doRestore(fileName, this.getBackupDTO())
                .whenComplete((result, ex) -> {
                    processService.removeProcess(this.getProcessByStatus("ERROR"));
                    if (ex != null) {
                        processService.addProcess(new JBackupProcess("ERROR", ExceptionUtils.getStackTrace(ex)));
                    }
                    processService.removeProcess(backupProcess);
                });
    }

    /**
     * Mounts //host+serverPath on the fixed ~/.obroro/backup folder, not on the configured backup
     * path. A result of true means only that the command ran without an IOException or
     * InterruptedException, whatever it printed.
     */
    public boolean mountServer(JBackupDTO backup) {
        final Path BACKUP_DIR = Paths.get(System.getProperty("user.home") + "/.obroro/backup");
        try {
            String host = backup.getServerHost();
            String user = backup.getServerUser();
            String password = backup.getServerPassword();
            String serverPath = backup.getServerPath();

            // Each argument is single-quoted, so spaces or shell characters in the host, path,
            // user or password stay inside one argument; vers=2.0 fixes the SMB protocol version.
            LOGGER.info(JShellUtil.executeCommand(new JCommand(String.format("mount %1$s -o %2$s %3$s",
                    quoteArgument("//" + host + serverPath),
                    quoteArgument("username=" + user + ",password=" + password + ",vers=2.0"),
                    quoteArgument(BACKUP_DIR.toString())))));
            return true;
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
        return false;
    }

    /**
     * Lazy unmount (-l) detaches the folder even while files in it are busy; errors are only
     * logged.
     */
    public void umount() {
        // The share is mounted on this folder by mountServer.
        final Path BACKUP_DIR = Paths.get(System.getProperty("user.home") + "/.obroro/backup");
        try {
            LOGGER.info(JShellUtil.executeCommand(new JCommand(String.format("umount -l %1$s", quoteArgument(BACKUP_DIR.toString())))));
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Wraps value in single quotes and turns each inner ' into '\'' (close quote, escaped quote,
     * reopen quote); for example, a'b becomes 'a'\''b'.
     */
    private static String quoteArgument(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Unchecked cast that treats every entry of type BACKUP_PROCESS as a JBackupProcess.
     */
    private List<JBackupProcess> getProcessList() {
        return (List) this.processService.getProcessListByType("BACKUP_PROCESS");
    }

    /**
     * First backup process with the given status, or null when none has it.
     */
    private JBackupProcess getProcessByStatus(String status) {
        return this.getProcessList().stream()
                .filter(p -> p.getStatus().equals(status))
                .findFirst()
                .orElse(null);
    }

    /**
     * For a remote SHARE setup, returns true when mountpoint reports the fixed folder as a mount
     * point within 5 seconds (exit code 0; a timeout gives a non-zero code). Otherwise returns
     * true when the configured backup path is a directory, and false after a command error.
     */
    public Boolean statusMountServer() {
        JBackupDTO backupDTO = this.getBackupDTO();
        if (backupDTO.isRemoteBackup() && backupDTO.getServerConnectionType().equals("SHARE")) {
            final Path BACKUP_DIR = Paths.get(System.getProperty("user.home") + "/.obroro/backup");
            try {
                Integer exitValue = JShellUtil.executeCommandExitValue(new JCommand(String.format("timeout 5s mountpoint %1$s;", BACKUP_DIR)));
                System.out.println("execute command " + exitValue);
                LOGGER.info(exitValue.toString());
                return exitValue == 0;
            } catch (IOException | InterruptedException ex) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
            }
        } else {
            return new File(backupDTO.getBackupPath()).isDirectory();
        }
        return false;
    }

    /**
     * Checks that the share can be mounted, using a scratch .tmpbkp folder so the real backup
     * mount is untouched. A leftover test mount is dropped first, then a trial mount is made and
     * removed, and the folder is deleted.
     */
    public boolean validateServerPath(JBackupDTO backup) {
        final Path BACKUP_DIR = Paths.get(System.getProperty("user.home") + "/.obroro/.tmpbkp");
        if (!BACKUP_DIR.toFile().exists()) {
            // mkdir creates only the last path level, so this step needs ~/.obroro to exist.
            BACKUP_DIR.toFile().mkdir();
        }
        if (this.statusMountServerTest(backup)) {
            this.umountTest();
        }
        if (this.mountServerTest(backup)) {
            this.umountTest();
            // File.delete removes a directory only when it is empty.
            BACKUP_DIR.toFile().delete();
            return true;
        }
        BACKUP_DIR.toFile().delete();
        return false;

    }

    /**
     * Same command as mountServer but on the scratch .tmpbkp folder; its boolean result has the
     * same meaning.
     */
    public boolean mountServerTest(JBackupDTO backup) {
        final Path BACKUP_DIR = Paths.get(System.getProperty("user.home") + "/.obroro/.tmpbkp");
        try {
            String host = backup.getServerHost();
            String user = backup.getServerUser();
            String password = backup.getServerPassword();
            String serverPath = backup.getServerPath();

            LOGGER.info(JShellUtil.executeCommand(new JCommand(String.format("mount %1$s -o %2$s %3$s",
                    quoteArgument("//" + host + serverPath),
                    quoteArgument("username=" + user + ",password=" + password + ",vers=2.0"),
                    quoteArgument(BACKUP_DIR.toString())))));
            return true;
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
        return false;
    }

    /**
     * Lazily unmounts the scratch folder used by validateServerPath.
     */
    public void umountTest() {
        final Path BACKUP_DIR = Paths.get(System.getProperty("user.home") + "/.obroro/.tmpbkp");
        try {
            LOGGER.info(JShellUtil.executeCommand(new JCommand(String.format("umount -l %1$s", BACKUP_DIR))));
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Same test as statusMountServer, but on the scratch folder and for the DTO passed in, so
     * validateServerPath can check a candidate configuration before it is saved.
     */
    public Boolean statusMountServerTest(JBackupDTO backupDTO) {
        if (backupDTO.isRemoteBackup() && backupDTO.getServerConnectionType().equals("SHARE")) {
            final Path BACKUP_DIR = Paths.get(System.getProperty("user.home") + "/.obroro/.tmpbkp");
            try {
                Integer exitValue = JShellUtil.executeCommandExitValue(new JCommand(String.format("timeout 5s mountpoint %1$s;", BACKUP_DIR)));
                System.out.println("execute command " + exitValue);
                LOGGER.info(exitValue.toString());
                return exitValue == 0;
            } catch (IOException | InterruptedException ex) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
            }
        } else {
            return new File(backupDTO.getBackupPath()).isDirectory();
        }
        return false;
    }
}
