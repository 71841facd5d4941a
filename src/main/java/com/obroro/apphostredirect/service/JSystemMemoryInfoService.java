/*
 * Samples host memory by running free through JShellUtil, keeps a rolling in-memory history of the
 * samples, and pushes each new sample to every registered server-sent-events emitter. The
 * scheduler runs update five seconds after the previous run ends. Callers add and remove emitters.
 * Any emitter whose send throws IOException is dropped once the broadcast is finished. getHistory
 * returns the live list itself, so callers see later changes to it.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.dto.JSystemMemoryInfoDTO;
import com.obroro.apphostredirect.entity.JCommand;
import com.obroro.apphostredirect.entity.JSystemMemoryInfo;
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
public class JSystemMemoryInfoService {
    private static final Logger LOGGER = LoggerFactory.getLogger(JSystemMemoryInfoService.class);

    private final List<JSystemMemoryInfo> history;

    /**
     * CopyOnWriteArrayList lets callers add or remove emitters while sendSystemInfo iterates,
     * without a ConcurrentModificationException.
     */
    private final List<SseEmitter> emitters;

    public JSystemMemoryInfoService() {
        this.history = new ArrayList<>();
        this.emitters = new CopyOnWriteArrayList<>();
    }

    public List<JSystemMemoryInfo> getHistory() {
        return this.history;
    }

    @Scheduled(fixedDelay = 5000)
    public void update() {
        // Removing the oldest entry before adding caps the history at 119 samples. At 119 entries,
        // one is removed and one added, so the size stays at 119.
        if (this.history.size() > 118) {
            this.history.remove(0);
        }
        // A null result from a failed read is still added to the history and passed to
        // sendSystemInfo.
        JSystemMemoryInfo info = this.getSystemMemoryInfo();
        this.history.add(info);
        this.sendSystemInfo(info);
    }

    public void addEmitter(final SseEmitter emitter) {
        this.emitters.add(emitter);
    }

    public void removeEmitter(final SseEmitter emitter) {
        this.emitters.remove(emitter);
    }

    public void sendSystemInfo(JSystemMemoryInfo info) {
        // Failed emitters are collected and removed after the loop rather than during it.
        List<SseEmitter> deadEmitters = new ArrayList<>();
        this.emitters.forEach(emitter -> {
            try {
                JSystemMemoryInfoDTO dto = new JSystemMemoryInfoDTO(info);
                emitter.send(SseEmitter.event().data(dto));
            } catch (IOException ex) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
                deadEmitters.add(emitter);
            }
        });
        this.emitters.removeAll(deadEmitters);
    }

    public JSystemMemoryInfo getSystemMemoryInfo() {
        try {
            // Prints total, used and free memory separated by '@'
            String command = "free | grep '^Mem:' | awk 'BEGIN{OFS=\"@\"} END {print $2,$3,$4}'";
            String message = JShellUtil.executeCommand(new JCommand(command));
            // Output without the '@' separator returns null instead of being parsed.
            if (message == null || !message.contains("@")) {
                return null;
            }
            // For output "8000@3000@5000", total is 8000, used 3000 and free 5000. A part that is
            // not a number throws NumberFormatException, which this method does not catch.
            String[] memoryInfo = message.split("@");

            JSystemMemoryInfo info = new JSystemMemoryInfo(new Date());
            info.setTotalSpace(Long.valueOf(memoryInfo[0]));
            info.setUsedSpace(Long.valueOf(memoryInfo[1]));
            info.setFreeSpace(Long.valueOf(memoryInfo[2]));
            return info;
        } catch (IOException | InterruptedException ex) {
            LOGGER.error(ex.getLocalizedMessage(), ex);
            return null;
        }
    }
}
