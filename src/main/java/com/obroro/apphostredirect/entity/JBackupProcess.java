/*
 * Tracks one backup process as a JProcess of type BACKUP_PROCESS, with a status and an optional
 * message in a content map.
 */
package com.obroro.apphostredirect.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class JBackupProcess implements JProcess {

    /**
     * Each instance gets a fresh random UUID, which is the only value that equals and hashCode
     * compare. Two processes with the same status and message are therefore never equal.
     */
    private final UUID id = UUID.randomUUID();

    private final String status;

    private final Map<String, Object> content;

    public JBackupProcess(String status) {
        this.status = status;
        this.content = new HashMap<>();
    }

    public JBackupProcess(String status, String message) {
        this.status = status;
        this.content = new HashMap<>();
        // A null message leaves the map empty rather than storing a null entry.
        if (message != null) {
            this.content.put("message", message);
        }
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public String getType() {
        return "BACKUP_PROCESS";
    }

    @Override
    public String getStatus() {
        return this.status;
    }

    @Override
    public Map<String, Object> getContent() {
        // Returns the live HashMap, so callers can add or change entries on this process.
        return this.content;
    }

    @Override
    public int hashCode() {
        // The result is 19 * 5 + id.hashCode(), which is 95 + id.hashCode().
        int hash = 5;
        hash = 19 * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals a
        // JBackupProcess.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JBackupProcess other = (JBackupProcess) obj;
        return Objects.equals(this.id, other.id);
    }

}
