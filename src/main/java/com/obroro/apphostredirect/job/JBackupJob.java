/*
 * Quartz job that starts a backup when the stored backup settings select general or report data.
 * It first checks the mount server status and, if that fails, mails the administrator and stops.
 * Otherwise it hands the settings to the asynchronous backup service and returns without waiting.
 * The administrator is mailed again only if the returned future completes exceptionally.
 */
package com.obroro.apphostredirect.job;

import com.obroro.apphostredirect.dto.JBackupDTO;
import com.obroro.apphostredirect.service.JAsyncBackupService;
import com.obroro.apphostredirect.service.JBackupService;
import com.obroro.apphostredirect.service.JEmailAlertService;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class JBackupJob implements Job {

    private static final Logger LOGGER = LoggerFactory.getLogger(JBackupJob.class);

    @Autowired
    private JBackupService backupService;
    @Autowired
    private JAsyncBackupService asyncBackupService;
    @Autowired
    private JEmailAlertService emailService;

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        final JBackupDTO backupDTO = this.backupService.getBackupDTO();
        // With neither flag set there is nothing to back up, so the job ends without logging or
        // mailing.
        if (backupDTO.getGeneralBackup() || backupDTO.getReportBackup()) {
            LOGGER.error("Schedule passo 1");
            if (!this.backupService.statusMountServer()) {
                LOGGER.error("Schedule passo 2");
                this.emailService.sendErrorBackupToAdmin();
                return;
            }
            LOGGER.error("Schedule passo 3");
            // The callback runs when the backup future settles, usually on another thread; a
            // backup that completes normally, even with false, sends no mail.
            this.asyncBackupService.doBackup(backupDTO).whenComplete((result, ex) -> {
                LOGGER.error("Schedule passo 4");
                if (ex != null) {
                    LOGGER.error("Schedule passo 5");
                    this.emailService.sendErrorBackupToAdmin();
                }
            });
        }
    }
}
