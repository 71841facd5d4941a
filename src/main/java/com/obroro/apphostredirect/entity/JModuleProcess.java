/*
 * Represents one module operation in the running-process list under type MODULE_PROCESS. Its
 * status is changed in place while the process stays listed. The content map names the module only
 * when the two-argument constructor is used.
 */
package com.obroro.apphostredirect.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A running module operation. Like JBackupProcess, equality uses only the random id, and the
 * status can change while the id stays.
 */
public class JModuleProcess implements JProcess {

    /**
     * Random per instance, so two operations with the same status and module are still distinct
     * entries.
     */
    private final UUID id = UUID.randomUUID();

    private String status;

    /**
     * Returned directly by getContent, so callers can add entries. The second constructor stores
     * the module under the key module.
     */
    private final Map<String, Object> content = new HashMap<>();

    public JModuleProcess(String status) {
        this.status = status;
    }

    public JModuleProcess(String status, String module) {
        this.status = status;
        this.content.put("module", module);
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public String getType() {
        return "MODULE_PROCESS";
    }

    @Override
    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public Map<String, Object> getContent() {
        return this.content;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(this.id, ((JModuleProcess) obj).id);
    }
}
