/*
 * Samples host CPU usage every five seconds by running top through a shell helper, keeps a rolling
 * in-memory history and pushes each new sample to the registered server-sent-event emitters.
 * Callers register and unregister emitters with addEmitter and removeEmitter; update, driven by
 * the scheduler, is the only method here that changes history.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.dto.JCPUInfoDTO;
import com.obroro.apphostredirect.entity.JCPUInfo;
import com.obroro.apphostredirect.entity.JCommand;
import com.obroro.apphostredirect.util.JShellUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class JCPUInfoService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JCPUInfoService.class);

    private final List<JCPUInfo> history = new ArrayList<JCPUInfo>();

    private final List<SseEmitter> emitters = new CopyOnWriteArrayList<SseEmitter>();

    public List<JCPUInfo> getHistory() {
        return history;
    }

    @Scheduled(fixedDelay = 5000)
    public void update() {
        // Dropping the oldest entry before adding caps the history at 119 samples: at size 119 one
        // is removed and one added, while at size 118 nothing is removed and it grows to 119.
        if (history.size() > 118) {
            history.remove(0);
        }

        final JCPUInfo info = getCpuInfo();
        history.add(info);

        sendCPUInfo(info);
    }

    public void addEmitter(final SseEmitter emitter) {
        emitters.add(emitter);
    }

    public void removeEmitter(final SseEmitter emitter) {
        emitters.remove(emitter);
    }

    public void sendCPUInfo(JCPUInfo info) {
        final List<SseEmitter> deadEmitters = new ArrayList<SseEmitter>();
        // Emitters whose send throws IOException are collected and removed after the loop, so a
        // closed client stops receiving samples.
        emitters.forEach((emitter) -> {
            try {
                emitter.send(SseEmitter.event().data(new JCPUInfoDTO(info)));
            }
            catch (IOException ex) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
                deadEmitters.add(emitter);
            }
        });

        emitters.removeAll(deadEmitters);
    }

    public JCPUInfo getCpuInfo() {
        try {
            // Adds fields two and four of top's batch-mode %Cpu(s) line, the user and system
            // percentages, so 2.0 user and 1.5 system give 3.5; empty output yields null.
            final String message = JShellUtil.executeCommand(new JCommand("top -b -n1 | grep '^%Cpu(s):' | awk '{print $2 + $4}'"));
            if (message.isEmpty()) {
                return null;
            }

            final JCPUInfo info = new JCPUInfo(new Date());
            info.setCpuUsage(Double.parseDouble(message));
            return info;
        }
        catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            return null;
        }
    }

}
