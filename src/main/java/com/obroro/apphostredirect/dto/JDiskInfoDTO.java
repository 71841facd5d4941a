/*
 * Read-only view of one disk sample: the constructor copies the time and the total, free and used
 * space from the entity once.
 */
package com.obroro.apphostredirect.dto;

import com.obroro.apphostredirect.entity.JDiskInfo;

import java.util.Date;

public class JDiskInfoDTO {

    private final Date date;

    private final long totalSpace;

    private final long freeSpace;

    private final long usedSpace;

    public JDiskInfoDTO(JDiskInfo diskInfo) {
        this.date = diskInfo.getDate();
        this.totalSpace = diskInfo.getTotalSpace();
        this.freeSpace = diskInfo.getFreeSpace();
        this.usedSpace = diskInfo.getUsedSpace();
    }

    public Date getDate() {
        return this.date;
    }

    /**
     * These getters box the primitive fields into Long, so they never return null.
     */
    public Long getTotalSpace() {
        return this.totalSpace;
    }

    public Long getFreeSpace() {
        return this.freeSpace;
    }

    public Long getUsedSpace() {
        return this.usedSpace;
    }

}
