/*
 * Turns a module status record into a flat view object for output. The outer constructor copies
 * the repository name, status and current module, and derives the executing flag from the status
 * text. It then wraps each module entry in the inner class, which works out installed and update
 * flags from version strings. After construction, each setter overwrites its field alone without
 * recomputing the others.
 */
package com.obroro.apphostredirect.dto;

import com.obroro.apphostredirect.entity.JModule;
import com.obroro.apphostredirect.entity.JModuleStatus;

import java.util.ArrayList;
import java.util.List;

public class JModuleStatusDTO {
    private class JModuleDTO {
        private String name;
        private boolean isInstalled;
        private String status;
        private String version;
        /**
         * Boxed so it stays null for a module that is not installed, which sets it apart from an
         * explicit false.
         */
        private Boolean hasUpdate;
        private String lastVersion;

        public JModuleDTO(JModule module) {
            this.name = module.getName();

            // A module counts as installed only with a non-empty version; otherwise status,
            // version, hasUpdate and lastVersion all stay null.
            if (module.getVersion() != null && !module.getVersion().isEmpty()) {
                this.isInstalled = true;
                this.version = module.getVersion();
                this.status = module.getStatus();

                // Plain string inequality, not version ordering: version "2.0" with lastVersion
                // "2.1" gives hasUpdate true and lastVersion "2.1", while a lastVersion of "1.9"
                // would also count as an update.
                if (module.getLastVersion() != null && !module.getLastVersion().isEmpty()
                        && !module.getLastVersion().equals(this.version)) {
                    this.hasUpdate = true;
                    this.lastVersion = module.getLastVersion();
                } else {
                    this.hasUpdate = false;
                }
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean getIsInstalled() {
            return isInstalled;
        }

        public void setIsInstalled(boolean isInstalled) {
            this.isInstalled = isInstalled;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public Boolean getHasUpdate() {
            return hasUpdate;
        }

        public void setHasUpdate(Boolean hasUpdate) {
            this.hasUpdate = hasUpdate;
        }

        public String getLastVersion() {
            return lastVersion;
        }

        public void setLastVersion(String lastVersion) {
            this.lastVersion = lastVersion;
        }
    }

    private String repository;
    private boolean isExecuting;
    private String module;
    private String status;
    private List<JModuleDTO> moduleList;

    public JModuleStatusDTO(JModuleStatus moduleStatus) {
        // Stores the enum constant's name, or null when the record has no repository.
        this.repository = moduleStatus.getRepository() != null ? moduleStatus.getRepository().name() : null;
        // A status of "" or null gives false; any other text, e.g. "RUNNING", gives true.
        this.isExecuting = moduleStatus.getStatus() != null && !moduleStatus.getStatus().isEmpty();
        this.status = moduleStatus.getStatus();
        this.module = moduleStatus.getModule();

        // The list is never null: it stays empty when the source list is null or empty.
        List<JModuleDTO> list = new ArrayList<>();

        if (moduleStatus.getModuleList() != null && !moduleStatus.getModuleList().isEmpty()) {
            moduleStatus.getModuleList().forEach(m -> list.add(new JModuleDTO(m)));
        }

        this.moduleList = list;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public boolean isIsExecuting() {
        return isExecuting;
    }

    public void setIsExecuting(boolean isExecuting) {
        this.isExecuting = isExecuting;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<JModuleDTO> getModuleList() {
        return moduleList;
    }

    public void setModuleList(List<JModuleDTO> moduleList) {
        this.moduleList = moduleList;
    }

}
