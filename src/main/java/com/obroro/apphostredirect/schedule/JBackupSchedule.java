/*
 * Reads the stored backup settings and, through JBackupService, starts the backup schedule when
 * automatic backup is on or clears it otherwise. Both branches can throw SchedulerException, which
 * is passed on unchanged.
 */
package com.obroro.apphostredirect.schedule;

import com.obroro.apphostredirect.dto.JBackupDTO;
import com.obroro.apphostredirect.service.JBackupService;

import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class JBackupSchedule {

    @Autowired
    private JBackupService backupService;

    @Bean
    public void startBackupSchedule() throws SchedulerException {
        final JBackupDTO backup = this.backupService.getBackupDTO();
        if (backup.isAutomaticBackup()) {
            this.backupService.startBackupSchedule();
        } else {
            this.backupService.clearBackupSchedule();
        }
    }
}
