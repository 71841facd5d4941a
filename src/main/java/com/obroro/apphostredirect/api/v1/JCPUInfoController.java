/*
 * Serves CPU metrics in three ways: a server-sent-events subscription, the stored history, and a
 * single current reading, each converted to JCPUInfoDTO. Subscriptions live in JCPUInfoService
 * from registration until the emitter completes or times out.
 */
package com.obroro.apphostredirect.api.v1;

import com.obroro.apphostredirect.dto.JCPUInfoDTO;
import com.obroro.apphostredirect.service.JCPUInfoService;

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
public class JCPUInfoController {

    @Autowired
    private JCPUInfoService cpuInfoService;

    @GetMapping("/info/cpu/subscribe")
    public SseEmitter registerCPUInfo() {
        // The no-argument emitter uses the server's default async timeout.
        SseEmitter emitter = new SseEmitter();
        // The emitter is registered before its callbacks are attached, and both completion and
        // timeout remove it from the service.
        cpuInfoService.addEmitter(emitter);
        emitter.onCompletion(() -> cpuInfoService.removeEmitter(emitter));
        emitter.onTimeout(() -> cpuInfoService.removeEmitter(emitter));
        return emitter;
    }

    @GetMapping("/info/cpu/history")
    public ResponseEntity<List<JCPUInfoDTO>> getCPUInfoHistory() {
        List<JCPUInfoDTO> response = 
        		cpuInfoService.getHistory()
        		.stream().map(info -> new JCPUInfoDTO(info)).collect(Collectors.toList());
        return ResponseEntity.status(HttpStatus.OK).body(response);
    }

    @GetMapping("/info/cpu")
    public ResponseEntity<JCPUInfoDTO> getCPUInfo() {
        JCPUInfoDTO response =  new JCPUInfoDTO(cpuInfoService.getCpuInfo());
        return ResponseEntity.status(HttpStatus.OK).body(response);
    }
       
}
