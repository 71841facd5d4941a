/*
 * Mutable holder for the system start time, which stays null until set.
 */
package com.obroro.apphostredirect.entity;

import java.util.Date;

public class JSystemInfo {

    private Date systemStart;

    public Date getSystemStart() {
        return systemStart;
    }

    public void setSystemStart(Date systemStart) {
        this.systemStart = systemStart;
    }
}
