/*
 * Read-only view of a server status.
 */
package com.obroro.apphostredirect.dto;

import com.obroro.apphostredirect.entity.JServerStatus;

import java.util.Date;

public class JServerStatusDTO {

    private final Date dateTime;

    private final String version;

    private final String build;

    /**
     * Copies the status time, version string and build string from the entity once when built, and
     * returns each through a plain getter.
     */
    public JServerStatusDTO(JServerStatus serverStatus) {
        this.dateTime = serverStatus.getDateTime();
        this.version = serverStatus.getVersion();
        this.build = serverStatus.getBuild();
    }

    public Date getDateTime() {
        return this.dateTime;
    }

    public String getVersion() {
        return this.version;
    }

    public String getBuild() {
        return this.build;
    }

}
