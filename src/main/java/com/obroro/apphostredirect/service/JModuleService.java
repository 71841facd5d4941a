/*
 * Keeps an in-memory list of modules, filled at startup from the async module service, and runs
 * install, update, uninstall and update checks one at a time behind a shared atomic flag. Each
 * operation records a process in the process service: WAITING while it is queued, then the active
 * status. It then hands the work to the async module service and, on completion, copies the
 * returned module into the matching list entry or stores the error's stack trace, removes the
 * process and releases the flag. Start, restart and stop use the same completion path without the
 * flag. It also schedules an hourly Quartz job through the schedule service.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.entity.JModule;
import com.obroro.apphostredirect.entity.JModuleProcess;
import com.obroro.apphostredirect.enumeration.EModule;
import com.obroro.apphostredirect.enumeration.ERepository;
import com.obroro.apphostredirect.job.JModuleJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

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

@Service
public class JModuleService {

	private static final Logger LOGGER = LoggerFactory.getLogger(JModuleService.class);

	/* ATRIBUTES ================================= */
	private final List<JModule> moduleList;
	/**
	 * Shared by install, update, uninstall and checkUpdates. It is set by compareAndSet when one
	 * starts and cleared only in that operation's completion callback, so the flag stays held
	 * until the async work ends, not merely until the method returns.
	 */
	private final AtomicBoolean isRunning = new AtomicBoolean(false);
	
	/* SERVICES ================================ */
	@Autowired private JAsyncModuleService moduleService;
	@Autowired private JProcessService processService;
	@Autowired private JScheduleService scheduleService;

	public JModuleService() {
		// A copy-on-write list lets callers stream a snapshot while setModuleList replaces the
		// contents from a completion callback on another thread.
		this.moduleList = new CopyOnWriteArrayList<>();
	}
	
	@PostConstruct
	private void postConstruct() {
		try {
			// Blocks until the first list arrives; on interruption or failure the error is only
			// logged and the list starts empty.
			this.moduleList.addAll(moduleService.findAll().get());
		} catch (InterruptedException | ExecutionException ex) {
			LOGGER.error(ex.getLocalizedMessage(), ex);
		}
	}
	
	/**
	 * @param moduleList
	 */
	public void setModuleList(List<JModule> moduleList) {
		// The contents are replaced rather than the field, because the field is final and the same
		// list object is read by every other method.
		this.moduleList.clear();
		this.moduleList.addAll(moduleList);
		LOGGER.info("Module list updated");
	}

	/**
	 * @param name
	 * @return
	 */
	public boolean isInstalled(String name) {
		// A module counts as installed only when its id matches exactly and its version is neither
		// null nor empty.
		return this.moduleList.stream().filter(m -> m.getId().equals(name) && m.getVersion() != null && !m.getVersion().isEmpty()).findFirst().orElse(null) != null;
	}
	
	/**
	 * @param names
	 * @return
	 */
	public boolean hasAnyInstalled(String... names) {
		List<String> list = new ArrayList<>(Arrays.asList(names));
		// Same rule as isInstalled, applied to any of the given ids; with no names the result is
		// false.
		return this.moduleList.stream().filter(m -> list.contains(m.getId()) && m.getVersion() != null && !m.getVersion().isEmpty()).findFirst().orElse(null) != null;
	}

	/**
	 * @param name
	 * @return
	 */
	public String getModuleStatus(String name) {
		return this.moduleService.getModuleStatus(EModule.getEnum(name).getService());
	}
	
	/**
	 * @return
	 */
	public ERepository getCurrentRepo() {
		return this.moduleService.getCurrentRepo();
	}
	
	/**
	 * @return
	 */
	public List<JModule> findAll() {
		LOGGER.info("Find all modules");
		return this.moduleList.stream().filter(module -> !module.getId().equals(EModule.TODOHOTEL.getId())).collect(Collectors.toList());
	}

	/**
	 * @param name
	 * @return
	 */
	public JModule findByName(String name) {
		LOGGER.info("Find module by name " + name);
		// Returns null when no visible module has that id.
		return this.findAll().stream().filter(module -> module.getId().equals(name)).findFirst().orElse(null);
	}

	/**
	 * @param module
	 * @throws InterruptedException
	 */
	public void install(String module) throws InterruptedException {
		// The caller that wins compareAndSet proceeds. The method returns as soon as the async
		// install is started, and the flag is released only in whenComplete.
		if (this.isRunning.compareAndSet(false, true)) {
			// A WAITING entry left by an earlier blocked call for this module is reused. Because
			// addProcess replaces by id, the entry changes to INSTALLING instead of a second
			// process being added.
			JModuleProcess process = this.getProcessByStatusAndModule("WAITING", module);
			if (process == null) {
				this.processService.addProcess(new JModuleProcess("INSTALLING", module));
			} else {
				process.setStatus("INSTALLING");
				this.processService.addProcess(process);
			}
			this.moduleService.install(module)
					.whenComplete((result, ex) -> {
						if (ex != null) {
							// On failure the stack trace is stored on every list entry whose id
							// equals the module name, and the entry's other fields are left
							// unchanged.
							this.setErrors(module, ExceptionUtils.getStackTrace(ex));
						} else {
							this.syncModule(result);
						}
						// The entry is looked up again by status and module, and only the first
						// INSTALLING match for this module is removed.
						this.processService.removeProcess(getProcessByStatusAndModule("INSTALLING", module));
						this.isRunning.set(false);
					});
		} else {
			// Blocked path: a WAITING process is recorded once, the calling thread sleeps 5
			// seconds, and the method calls itself until it gets the flag. An interrupt during the
			// sleep ends the wait with InterruptedException.
			if (this.getProcessByStatusAndModule("WAITING", module) == null) {
				this.processService.addProcess(new JModuleProcess("WAITING", module));
			}
			Thread.sleep(5000L);
			this.install(module);
		}
	}
	
	/**
	 * @param module
	 * @throws InterruptedException
	 */
	public void update(String module) throws InterruptedException {
		// Same queueing and release scheme as install, with UPDATING as the active status.
		if (this.isRunning.compareAndSet(false, true)) {
			JModuleProcess process = this.getProcessByStatusAndModule("WAITING", module);
			if (process == null) {
				this.processService.addProcess(new JModuleProcess("UPDATING", module));
			} else {
				process.setStatus("UPDATING");
				this.processService.addProcess(process);
			}
			this.moduleService.update(module)
					.whenComplete((result, ex) -> {
						if (ex != null) {
							this.setErrors(module, ExceptionUtils.getStackTrace(ex));
						} else {
							this.syncModule(result);
						}
						this.processService.removeProcess(getProcessByStatusAndModule("UPDATING", module));
						this.isRunning.set(false);
					});
		} else {
			if (this.getProcessByStatusAndModule("WAITING", module) == null) {
				this.processService.addProcess(new JModuleProcess("WAITING", module));
			}
			Thread.sleep(5000L);
			this.update(module);
		}
	}
	
	/**
	 * @param module
	 * @throws InterruptedException
	 */
	public void uninstall(String module) throws InterruptedException {
		// Same queueing and release scheme as install, with UPDATING replaced by UNINSTALLING.
		if (this.isRunning.compareAndSet(false, true)) {
			JModuleProcess process = this.getProcessByStatusAndModule("WAITING", module);
			if (process == null) {
				this.processService.addProcess(new JModuleProcess("UNINSTALLING", module));
			} else {
				process.setStatus("UNINSTALLING");
				this.processService.addProcess(process);
			}
			this.moduleService.uninstall(module)
					.whenComplete((result, ex) -> {
						if (ex != null) {
							this.setErrors(module, ExceptionUtils.getStackTrace(ex));
						} else {
							this.syncModule(result);
						}
						this.processService.removeProcess(getProcessByStatusAndModule("UNINSTALLING", module));
						this.isRunning.set(false);
					});
		} else {
			if (this.getProcessByStatusAndModule("WAITING", module) == null) {
				this.processService.addProcess(new JModuleProcess("WAITING", module));
			}
			Thread.sleep(5000L);
			this.uninstall(module);
		}
	}

	/**
	 * @param module
	 */
	private void syncModule(JModule module) {
		// Entries are matched with JModule.equals and changed in place, so objects already
		// returned by findAll see the new values.
		this.moduleList.stream().filter(m -> m.equals(module)).forEach(m -> {
			m.setId(module.getId());
			m.setName(module.getName());
			m.setStatus(module.getStatus());
			m.setVersion(module.getVersion());
			m.setLastVersion(module.getLastVersion());
			// Only dependencies the entry already has are refreshed, matched by id. Dependencies
			// present only in the result are not added, and ones absent from it stay unchanged.
			m.getDependencies().forEach(d -> {
				module.getDependencies().stream().filter(auxD -> auxD.getId().equals(d.getId())).forEach(auxD -> {
					d.setId(auxD.getId());
					d.setName(auxD.getName());
					d.setStatus(auxD.getStatus());
					d.setVersion(auxD.getVersion());
					d.setLastVersion(auxD.getLastVersion());
				});
			});
			// A successful result clears any error stored by an earlier failed operation.
			m.setErrors(null);
		});
	}

	/**
	 * @param module
	 * @param errors
	 */
	private void setErrors(String module, String errors) {
		// Unlike syncModule, entries are matched here by id against the module name.
		this.moduleList.stream().filter(m -> m.getId().equals(module)).forEach(m -> m.setErrors(errors));
	}

	/**
	 * Start, restart and stop do not take isRunning, so they can overlap each other and the
	 * guarded operations. The process object is kept so the callback removes exactly this entry.
	 */
	public void start(String module) {
		JModuleProcess moduleProcess = new JModuleProcess("STARTING", module);
		this.processService.addProcess(moduleProcess);
		
		this.moduleService.start(module)
				.whenComplete((result, ex) -> {
					if (ex != null) {
						this.setErrors(module, ExceptionUtils.getStackTrace(ex));
					} else {
						this.syncModule(result);
					}
					this.processService.removeProcess(moduleProcess);
				});
	}

	public void restart(String module) {
		JModuleProcess moduleProcess = new JModuleProcess("RESTARTING", module);
		this.processService.addProcess(moduleProcess);
		
		this.moduleService.restart(module)
				.whenComplete((result, ex) -> {
					if (ex != null) {
						this.setErrors(module, ExceptionUtils.getStackTrace(ex));
					} else {
						this.syncModule(result);
					}
					this.processService.removeProcess(moduleProcess);
				});
	}

	public void stop(String module) {
		JModuleProcess moduleProcess = new JModuleProcess("STOPPING", module);
		this.processService.addProcess(moduleProcess);
		
		this.moduleService.stop(module)
				.whenComplete((result, ex) -> {
					if (ex != null) {
						this.setErrors(module, ExceptionUtils.getStackTrace(ex));
					} else {
						this.syncModule(result);
					}
					this.processService.removeProcess(moduleProcess);
				});
	}

	/**
	 * @throws SchedulerException
	 */
	public void startSyncModules() throws SchedulerException {
		try {
			// The Quartz cron fields are seconds, minutes, hours and so on; "0 0 0/1" fires at
			// second 0, minute 0 of every hour starting from midnight.
			Set<Trigger> cron = Collections.singleton(
					TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule("0 0 0/1 * * ?")).build());

			// No identity is given, so Quartz generates a unique job key, and each call schedules
			// one more job.
			JobDetail jb = JobBuilder.newJob(JModuleJob.class).build();

			this.scheduleService.start(jb, cron);
		} catch (SchedulerException ex) {
			LOGGER.error(ex.getLocalizedMessage(), ex);
			// The error is logged and then rethrown, so the caller still sees the scheduling
			// failure.
			throw ex;
		}
	}

	/**
	 * @throws InterruptedException 
	 */
	public void checkUpdates(String server) throws InterruptedException {
		if (this.isRunning.compareAndSet(false, true)) {
			// Only one LOADING process is kept, and it carries no module name.
			if (this.getProcessByStatus("LOADING") == null) {
				this.processService.addProcess(new JModuleProcess("LOADING"));
			}
			this.moduleService.saveServerType(server)
					.whenComplete((result, ex) -> {
						// The list is reloaded once saveServerType completes, whether it succeeded
						// or failed. A failed reload keeps the list as it was.
						this.moduleService.findAll()
								.whenComplete((r, e) -> {
									if (e == null) {
										this.setModuleList(r);
									}
									// The LOADING entry is removed and the flag is released only
									// after the reload finishes, whatever its outcome.
									this.processService.removeProcess(this.getProcessByStatus("LOADING"));
									this.isRunning.set(false);
								});
					});
		} else {
			// The retry loop matches install, but no WAITING process is recorded while an update
			// check waits.
			Thread.sleep(5000L);
			this.checkUpdates(server);
		}
	}

	/**
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<JModuleProcess> getProcessList() {
		// The cast goes through List<?> because the process service returns JProcess elements.
		// Every MODULE_PROCESS entry is taken to be a JModuleProcess.
		return (List<JModuleProcess>) (List<?>) this.processService.getProcessListByType("MODULE_PROCESS");
	}

	/**
	 * @param status
	 * @return
	 */
	private JModuleProcess getProcessByStatus(String status) {
		// Returns the first process with that status, or null.
		return this.getProcessList().stream()
				.filter(p -> p.getStatus().equals(status)).findFirst()
				.orElse(null);
	}

	/**
	 * @param status
	 * @param module
	 * @return
	 */
	private JModuleProcess getProcessByStatusAndModule(String status, String module) {
		// The module name is read from the process content under "module"; calling equals on the
		// argument lets a missing entry simply not match.
		return this.getProcessList().stream()
				.filter(p -> p.getStatus().equals(status)
						&& module.equals(p.getContent().get("module"))).findFirst()
				.orElse(null);
	}

}
