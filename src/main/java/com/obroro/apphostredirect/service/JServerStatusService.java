/*
 * Builds a status snapshot of the running server. Each call stamps the current time and adds the
 * version and build number that Spring injects from the project.version and build.number
 * properties.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.entity.JServerStatus;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class JServerStatusService {
    private static final Logger LOGGER = LoggerFactory.getLogger(JServerStatusService.class);

    @Value("${project.version}")
    private String version;

    @Value("${build.number}")
    private String build;


    /**
     * A new JServerStatus is built on every call, so callers never share or change one instance.
     */
    public JServerStatus getServerStatus() {
        JServerStatus serverStatus = new JServerStatus();
        serverStatus.setDateTime(new Date());
        serverStatus.setVersion(version);
        serverStatus.setBuild(build);
        return serverStatus;
    }

}
