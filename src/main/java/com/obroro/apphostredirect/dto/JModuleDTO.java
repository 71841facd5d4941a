package com.obroro.apphostredirect.dto;

import com.obroro.apphostredirect.entity.JModule;

import java.util.List;
import java.util.stream.Collectors;

/**
 * View of one module for /modules and /module: the view of JModuleStatusDTO's inner JModuleDTO,
 * with the id, the errors and the dependencies beside it.
 */
public class JModuleDTO {

    private final String id;
    private final String name;
    private boolean isInstalled;
    private String status;
    private String version;
    private Boolean hasUpdate;
    private String lastVersion;
    private final String errors;
    private final List<JModuleDTO> dependencies;

    /**
     * A module counts as installed only when its version is non-empty; an update is flagged only
     * when lastVersion is non-empty and differs from the installed version.
     */
    public JModuleDTO(JModule module) {
        this.id = module.getId();
        this.name = module.getName();
        this.errors = module.getErrors();

        if (module.getVersion() != null && !module.getVersion().isEmpty()) {
            this.isInstalled = true;
            this.version = module.getVersion();
            this.status = module.getStatus();

            if (module.getLastVersion() != null && !module.getLastVersion().isEmpty()
                    && !module.getLastVersion().equals(this.version)) {
                this.hasUpdate = true;
                this.lastVersion = module.getLastVersion();
            } else {
                this.hasUpdate = false;
            }
        }

        this.dependencies = module.getDependencies().stream().map(JModuleDTO::new).collect(Collectors.toList());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getIsInstalled() {
        return isInstalled;
    }

    public String getStatus() {
        return status;
    }

    public String getVersion() {
        return version;
    }

    public Boolean getHasUpdate() {
        return hasUpdate;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public String getErrors() {
        return errors;
    }

    public List<JModuleDTO> getDependencies() {
        return dependencies;
    }
}
