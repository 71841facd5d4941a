/*
 * Holds one dated memory reading. Unlike JDiskInfo its values are in the units free prints, not
 * bytes, so the two kinds of sample cannot be compared directly.
 */
package com.obroro.apphostredirect.entity;

import java.util.Date;

/**
 * One memory sample, in the units that free prints.
 */
public class JSystemMemoryInfo {

    private final Date date;

    private long totalSpace;

    private long freeSpace;

    /**
     * Stored as given rather than derived from total minus free.
     */
    private long usedSpace;

    public JSystemMemoryInfo(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    public void setUsedSpace(long usedSpace) {
        this.usedSpace = usedSpace;
    }
}
