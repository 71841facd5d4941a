/*
 * Notes the time this service bean was constructed and gives it as the system start time in a new
 * JSystemInfo on each request.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.entity.JSystemInfo;

import java.util.Date;

import org.springframework.stereotype.Service;

@Service
public class JSystemInfoService {
    private final Date systemStart;

    public JSystemInfoService() {
        this.systemStart = new Date();
    }
    public JSystemInfo getSystemInfo() {
        JSystemInfo info = new JSystemInfo();
        info.setSystemStart(this.systemStart);
        return info;
    }
}
