/*
 * Read-only view of one memory sample.
 */
package com.obroro.apphostredirect.dto;

import com.obroro.apphostredirect.entity.JSystemMemoryInfo;

import java.util.Date;

public class JSystemMemoryInfoDTO {

    private final Date date;

    private final long freeSpace;

    private final long usedSpace;

    private final long totalSpace;

    /**
     * Copies the time and the free, used and total figures from the entity once. Unlike
     * JDiskInfoDTO, whose getters box the same kind of figures into Long, these getters return
     * primitive longs.
     */
    public JSystemMemoryInfoDTO(JSystemMemoryInfo memoryInfo) {
        this.date = memoryInfo.getDate();
        this.freeSpace = memoryInfo.getFreeSpace();
        this.usedSpace = memoryInfo.getUsedSpace();
        this.totalSpace = memoryInfo.getTotalSpace();
    }

    public Date getDate() {
        return this.date;
    }

    public long getFreeSpace() {
        return this.freeSpace;
    }

    public long getUsedSpace() {
        return this.usedSpace;
    }

    public long getTotalSpace() {
        return this.totalSpace;
    }

}
