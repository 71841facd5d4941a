/*
 * Keeps one shared JModuleStatus up to date with the installed modules and allows only one
 * install, update or uninstall at a time. Work runs through CompletableFutures from
 * JAsyncModuleService, and their completion callbacks write results back into the shared object
 * that callers get. Two futures gate the work: execute tracks the running module action, and
 * updateList tracks the module list reload. The status field holds a marker string for the step in
 * progress. Each callback clears it only if it still holds its own marker. Shell commands run
 * through JShellUtil to read and switch the package repository.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.entity.JCommand;
import com.obroro.apphostredirect.entity.JModule;
import com.obroro.apphostredirect.entity.JModuleStatus;
import com.obroro.apphostredirect.enumeration.EModule;
import com.obroro.apphostredirect.enumeration.ERepository;
import com.obroro.apphostredirect.util.JShellUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JModuleStatusService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JModuleStatusService.class);
    @Autowired
    JAsyncModuleService moduleService;
    
    /**
     * Returned as-is to callers, so they see later changes made by the async callbacks without
     * calling again.
     */
    private final JModuleStatus moduleStatus = new JModuleStatus();
    /**
     * Raw futures, null until the first action or reload; null counts the same as finished in
     * every guard below.
     */
    private CompletableFuture execute;
    private CompletableFuture updateList;

    /**
     * Status markers; null in the status field means no tracked step is running.
     */
    private static final String LOADING = "LOADING";
    private static final String INSTALLING = "INSTALLING";
    private static final String UPDATING = "UPDATING";
    private static final String UNINSTALLING = "UNINSTALLING";

    /**
     * Blocks startup until the first module list arrives, so findByName never sees an unloaded
     * list. The wait is skipped if the reload callback already cleared LOADING.
     */
    @PostConstruct
    private void postConstruct() throws InterruptedException, ExecutionException {
        refreshAllModules();
        
        if (moduleStatus.getStatus() != null && moduleStatus.getStatus().equals(LOADING)) {
            List<JModule> moduleList = (List<JModule>) updateList.get();
            //wait to finish module list update
            moduleStatus.setModuleList(moduleList);
        }

    }

    /**
     * The repository is re-read on every call. The list is returned as it stands, and a reload
     * starts in the background only when neither an action nor a reload is running. A failed
     * reload keeps the old list.
     */
    public JModuleStatus findAll() {
        LOGGER.info("Find all modules");
        try {
            moduleStatus.setRepository(getCurrentRepo());
            
            if ((execute == null || execute.isDone()) && (updateList == null || updateList.isDone())) {
                updateList = moduleService.findAll();

                updateList.whenComplete((result, ex1) -> {
                    if (ex1 == null) {
                        moduleStatus.setModuleList((List) result);
                    }
                    LOGGER.info("Module list updated");
                });
            }
        } catch (InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
        
        return moduleStatus;
    }

    /**
     * The refresh is asynchronous, so the lookup reads the list as it is now, not the reloaded
     * one. It returns null when no module has this exact name.
     */
    public JModule findByName(String name) {
        LOGGER.info("Find module by name " + name);
        if ((execute == null || execute.isDone()) && (updateList == null || updateList.isDone())) {
           refreshAllModules();
        }
        
        return moduleStatus
                .getModuleList()
                .stream()
                .filter(module -> module.getName().equals(name))
                .findFirst()
                .orElse(null);

    }
    
    /**
     * Returns null when the command fails, is interrupted or prints unexpected output; the
     * exceptions thrown here are caught below to reach that path.
     */
    public ERepository getCurrentRepo() {
        ERepository repo = null;
        try {
            JCommand command = new JCommand("grep '/etc/yum.repos.d/iphost.repo' -e '^baseurl=http:\\/\\/.*repo\\.example\\/134\\/iphost\\-script\\/noarch\\/$'");
            List<String> response = JShellUtil.executeCommand(command).get("message");
            
            if (response == null || response.isEmpty()) {
                throw new IOException("Unexpected command output");
            }
            
            String result = response.get(0);
            
            if (result.isEmpty() || !result.contains("rpm")) {
                throw new IOException("Unexpected command output");
            }
            
            int start = result.indexOf("://") + 3;
            int end = result.indexOf(".");
            
            repo = ERepository.getEnum(result.substring(start, end));
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
        return repo;
    }

    /**
     * Synchronized together with the isDone check, so two callers cannot both start an action.
     * Returns false if another action is still running or the call is interrupted.
     */
    public synchronized boolean install(String module) {
        try {

            if (execute != null && !execute.isDone()) {
                return false;
            }

            moduleStatus.setModule(module);
            moduleStatus.setStatus(INSTALLING);
            execute = moduleService.install(module);

            // Runs on success and on failure alike, because ex1 is ignored. Only this module's
            // entry is refreshed. The status is cleared only if it still reads INSTALLING, so a
            // LOADING marker set meanwhile by a reload stays.
            execute.whenComplete((result, ex1) -> {
                refreshModule(module);
                moduleStatus.setModule(null);

                if (INSTALLING.equals(moduleStatus.getStatus())) {
                    moduleStatus.setStatus(null);
                }
            });

            return true;
        } catch (InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }

        return false;
    }

    /**
     * Same guard and callback pattern as install, using the UPDATING marker.
     */
    public synchronized boolean update(String module) {
        try {

            if (execute != null && !execute.isDone()) {
                return false;
            }

            moduleStatus.setModule(module);
            moduleStatus.setStatus(UPDATING);
            execute = moduleService.update(module);

            execute.whenComplete((result, ex1) -> {
                refreshModule(module);
                moduleStatus.setModule(null);

                if (UPDATING.equals(moduleStatus.getStatus())) {
                    moduleStatus.setStatus(null);
                }
            });

            return true;
        } catch (InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }

        return false;
    }

    /**
     * Same guard and callback pattern as install, using the UNINSTALLING marker.
     */
    public synchronized boolean uninstall(String module) {
        try {

            if (execute != null && !execute.isDone()) {
                return false;
            }

            moduleStatus.setModule(module);
            moduleStatus.setStatus(UNINSTALLING);
            execute = moduleService.uninstall(module);

            execute.whenComplete((result, ex1) -> {
                refreshModule(module);
                moduleStatus.setModule(null);

                if (UNINSTALLING.equals(moduleStatus.getStatus())) {
                    moduleStatus.setStatus(null);
                }
            });

            return true;
        } catch (InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }

        return false;
    }
    
    /**
     * Copies fresh values onto the objects already in the list instead of replacing them, so
     * references held through moduleStatus stay current. Dependencies are matched by name: ones
     * missing from the fresh data keep their old values, and new ones are not added.
     */
    private void refreshModule(String module) {
        moduleStatus
            .getModuleList()
            .stream()
            .filter(m -> m.getName().equals(module))
            .forEach(m -> {
                JModule aux = moduleService.getModule(EModule.getEnum(module));
                m.setName(aux.getName());
                m.setStatus(aux.getStatus());
                m.setVersion(aux.getVersion());
                m.setLastVersion(aux.getLastVersion());
                
                aux.getDependencies()
                    .forEach(auxD -> {
                        m.getDependencies().stream()
                            .filter(d -> d.getName().equals(auxD.getName()))
                            .forEach(d -> {
                                d.setName(auxD.getName());
                                d.setStatus(auxD.getStatus());
                                d.setVersion(auxD.getVersion());
                                d.setLastVersion(auxD.getLastVersion());
                            });
                    });
            });
    }

    /**
     * Start, restart and stop are not stored in execute. They are not blocked by a running install
     * and set no status marker.
     */
    public void start(String module) {
        try {
            moduleService.start(module);
        } catch (InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
    }

    public void restart(String module) {
        try {
            moduleService.restart(module);
        } catch (InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
    }

    public void stop(String module) {
        try {
            moduleService.stop(module);
        } catch (InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * valueOf needs the exact constant name of ERepository; any other string throws
     * IllegalArgumentException to the caller.
     */
    public boolean saveServerType(String serverType) {
        moduleStatus.setStatus(LOADING);
        ERepository repo = ERepository.valueOf(serverType);
        List<JCommand> commandList = new ArrayList<>();
        // A one-element array, because the lambda below can only capture an effectively final
        // local and still needs to change the flag.
        boolean[] saved = {true};
        
        // Downloads the script at the repository URL and pipes it into bash, then clears the yum
        // metadata so the next query uses the new repository.
        commandList.add(new JCommand(String.format("curl -sL %1$s | sudo -E bash -", repo.getUrl())));
        commandList.add(new JCommand("yum clean metadata"));
        
        // Both commands run even if the first one fails. Output on the error stream is only
        // logged; only an exception marks the save as failed.
        commandList.forEach((command) -> {
            try {
                Map<String, List<String>> response = JShellUtil.executeCommand(command);
                
                if (!response.get("message").isEmpty()) {
                    LOGGER.info(response.get("message").toString());
                }
                
                if (!response.get("error").isEmpty()) {
                    LOGGER.error(response.get("error").toString());
                }
            } catch (IOException | InterruptedException ex) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
                saved[0] = false;
            }
        });

        // Reloads so versions reflect the newly selected repository; this also replaces the
        // LOADING marker set above with a fresh one.
        refreshAllModules();

        return saved[0];
    }

    /**
     * LOADING is set before the reload starts so postConstruct can see it and wait. The callback
     * clears it only if it is still LOADING, so an action marker set meanwhile is not wiped. A
     * failed reload keeps the previous list.
     */
    private void refreshAllModules() {
        try {
            moduleStatus.setStatus(LOADING);
            updateList = moduleService.findAll();
            updateList.whenComplete((result, ex1) -> {
                if (ex1 == null) {
                    moduleStatus.setModuleList((List<JModule>) result);
                }
                if (LOADING.equals(moduleStatus.getStatus())) {
                    moduleStatus.setStatus(null);
                }
                
                LOGGER.info("Module list updated");
            });
        } catch (InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
        }
    }
}
