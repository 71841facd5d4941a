/*
 * Thin wrapper over the Quartz scheduler: one method registers a job with a set of triggers, and
 * the other deletes every job whose class is JBackupJob, in any group.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.job.JBackupJob;

import java.util.Set;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.matchers.GroupMatcher;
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
		// With replace false, Quartz throws ObjectAlreadyExistsException if a job with the same
		// key is already stored.
		this.scheduler.scheduleJob(jb, set, false);
	}

	/**
	 * @throws SchedulerException 
	 */
	public void clear() throws SchedulerException {
		LOGGER.info("Stopping schedule");
		// Removes the backup jobs with their triggers; the module sync job stays.
		for (JobKey key : this.scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
			// The class is compared exactly, so subclasses of JBackupJob would be kept.
			if (this.scheduler.getJobDetail(key).getJobClass() == JBackupJob.class) {
				this.scheduler.deleteJob(key);
			}
		}
	}

}
