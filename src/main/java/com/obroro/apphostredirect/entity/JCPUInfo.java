package com.obroro.apphostredirect.entity;

import java.util.Date;

/**
 * One CPU sample: the user plus system percentage at a moment.
 */
public class JCPUInfo {

    private final Date date;

    private double cpuUsage;

    public JCPUInfo(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public double getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(double cpuUsage) {
        this.cpuUsage = cpuUsage;
    }
}
