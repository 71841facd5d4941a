/*
 * Holds what the status endpoint answers: the server's current time plus this service's version
 * and build. The tests expect these as 1.0.0 and 1.
 */
package com.obroro.apphostredirect.entity;

import java.util.Date;

/**
 * Server time with the version and build of this service.
 */
public class JServerStatus {

    private Date dateTime;

    private String version;

    private String build;

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }
}
