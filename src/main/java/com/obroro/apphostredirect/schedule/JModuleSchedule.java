/*
 * Spring component whose single method asks JModuleService to start module synchronisation,
 * passing on any SchedulerException it throws.
 */
package com.obroro.apphostredirect.schedule;

import com.obroro.apphostredirect.service.JModuleService;

import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class JModuleSchedule {

    @Autowired
    private JModuleService moduleService;

    @Bean
    public void startSyncModules() throws SchedulerException {
        this.moduleService.startSyncModules();
    }

}
