/*
 * Copies the date and four memory sizes (initial, used, max, committed) from a JAppMemoryInfo
 * entity into final fields when constructed; the getters only return those values, so later size
 * changes on the entity are not seen here.
 */
package com.obroro.apphostredirect.dto;

import com.obroro.apphostredirect.entity.JAppMemoryInfo;

import java.util.Date;

public class JAppMemoryInfoDTO {
    private final Date date;
    private final long initialSpace;
    private final long usedSpace;
    private final long maxSpace;
    private final long commitedSpace;

    /**
     * A null info throws NullPointerException at the first getter call, so no object is created.
     */
    public JAppMemoryInfoDTO(JAppMemoryInfo info) {
        this.date = info.getDate();
        this.initialSpace = info.getInitialSpace();
        this.usedSpace = info.getUsedSpace();
        this.maxSpace = info.getMaxSpace();
        this.commitedSpace = info.getCommitedSpace();
    }

    public Date getDate() {
        return date;
    }

    public long getInitialSpace() {
        return initialSpace;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    public long getMaxSpace() {
        return maxSpace;
    }

    public long getCommitedSpace() {
        return commitedSpace;
    }
}
