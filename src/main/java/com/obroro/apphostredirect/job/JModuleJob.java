/*
 * Quartz job that replaces the module list kept by JModuleService with the result of an
 * asynchronous lookup. execute returns at once, and the list changes only if the lookup completes
 * without an exception.
 */
package com.obroro.apphostredirect.job;

import com.obroro.apphostredirect.service.JAsyncModuleService;
import com.obroro.apphostredirect.service.JModuleService;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

public class JModuleJob implements Job {

    @Autowired
    private JModuleService moduleService;
    @Autowired
    private JAsyncModuleService asyncModuleService;

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        // The lookup's future is not awaited, so two runs close together may settle in either
        // order and the later one sets the list.
        this.asyncModuleService.findAll().whenComplete((result, ex) -> {
            // A failed lookup keeps the modules known so far.
            if (ex == null) {
                this.moduleService.setModuleList(result);
            }
        });
    }

}
