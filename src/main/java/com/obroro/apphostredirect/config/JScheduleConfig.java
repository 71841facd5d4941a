/*
 * Puts the schedules in line with stored settings: the backup schedule is started when the saved
 * backup settings ask for automatic backups and cleared otherwise, and module syncing is started
 * separately through the module service.
 */
package com.obroro.apphostredirect.config;

import com.obroro.apphostredirect.dto.JBackupDTO;
import com.obroro.apphostredirect.service.JBackupService;
import com.obroro.apphostredirect.service.JModuleService;

import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class JScheduleConfig {

    @Autowired
    private JBackupService backupService;

    @Autowired
    private JModuleService moduleService;

    @Bean
    public void startBackupSchedule() throws SchedulerException {

        JBackupDTO backupDTO = backupService.getBackupDTO();

        // Clearing in the other branch keeps a backup schedule from staying active after automatic
        // backup has been turned off.
        if (backupDTO.isAutomaticBackup()) {
            backupService.startBackupSchedule();
        } else {
            backupService.clearBackupSchedule();
        }
    }

    @Bean
    public void startSyncModules() throws SchedulerException {
        moduleService.startSyncModules();
    }
}
