/*
 * Read-only view of one CPU sample, holding the time and usage value copied from the entity when
 * the DTO is built.
 */
package com.obroro.apphostredirect.dto;

import com.obroro.apphostredirect.entity.JCPUInfo;

import java.util.Date;

public class JCPUInfoDTO {

    private final Date date;

    private final double cpuUsage;

    public JCPUInfoDTO(JCPUInfo cpuInfo) {
        this.date = cpuInfo.getDate();
        this.cpuUsage = cpuInfo.getCpuUsage();
    }

    public Date getDate() {
        return this.date;
    }

    public double getCpuUsage() {
        return this.cpuUsage;
    }

}
