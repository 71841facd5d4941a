package com.obroro.apphostredirect.service;

import java.util.Set;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JScheduleService {

	private static final Logger LOGGER = LoggerFactory.getLogger(JScheduleService.class);
	
	@Autowired private Scheduler scheduler;

	/**
	 * @param jb
	 * @param set
	 * @throws SchedulerException
	 */
	public void start(JobDetail jb, Set<Trigger> set) throws SchedulerException {
		LOGGER.info("Starting schedule");
		// With replace false, a job or trigger key that is already stored makes this throw instead
		// of overwriting it.
		this.scheduler.scheduleJob(jb, set, false);
	}

	/**
	 * @throws SchedulerException 
	 */
	public void clear() throws SchedulerException {
		LOGGER.info("Stopping schedule");
		// Removes every job, trigger and calendar in the scheduler, not only the module sync job.
		this.scheduler.clear();
	}

}
