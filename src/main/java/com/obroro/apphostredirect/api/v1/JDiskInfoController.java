/*
 * Serves disk metrics in three ways: a server-sent-events subscription, the stored history, and a
 * single current reading, each converted to JDiskInfoDTO. An emitter stays registered in
 * JDiskInfoService from subscription until it completes or times out.
 */
package com.obroro.apphostredirect.api.v1;

import com.obroro.apphostredirect.dto.JDiskInfoDTO;
import com.obroro.apphostredirect.service.JDiskInfoService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api/v1")
public class JDiskInfoController {

    @Autowired
    private JDiskInfoService diskInfoService;

    @GetMapping("/info/disk/subscribe")
    public SseEmitter registerDiskInfo() {
        // The no-argument emitter uses the server's default async timeout.
        SseEmitter emitter = new SseEmitter();
        // The emitter is registered before its callbacks are attached; completion and timeout both
        // remove it, so finished streams are dropped from the service.
        diskInfoService.addEmitter(emitter);
        emitter.onCompletion(() -> diskInfoService.removeEmitter(emitter));
        emitter.onTimeout(() -> diskInfoService.removeEmitter(emitter));
        return emitter;
    }

    @GetMapping("/info/disk/history")
    public ResponseEntity<List<JDiskInfoDTO>> getDiskInfoHistory() {
        List<JDiskInfoDTO> response = diskInfoService.getHistory()
                .stream()
                .map(info -> new JDiskInfoDTO(info))
                .collect(Collectors.toList());
        return ResponseEntity.status(HttpStatus.OK).body(response);
    }

    @GetMapping("/info/disk")
    public ResponseEntity<JDiskInfoDTO> getDiskInfo() {
        JDiskInfoDTO response =  new JDiskInfoDTO(diskInfoService.getDiskInfo());
        return ResponseEntity.status(HttpStatus.OK).body(response);
    }
       
}
