/*
 * Read-only view holding the system start time copied from the entity.
 */
package com.obroro.apphostredirect.dto;

import com.obroro.apphostredirect.entity.JSystemInfo;

import java.util.Date;

public class JSystemInfoDTO {

    private final Date systemStartTime;

    public JSystemInfoDTO(JSystemInfo systemInfo) {
        this.systemStartTime = systemInfo.getSystemStart();
    }

    public Date getSystemStartTime() {
        return this.systemStartTime;
    }

}
