/*
 * Serves network metrics in three ways: a server-sent-events subscription, the stored history as
 * JNetworkInfoDTO entries, and the current network status as a JNetworkStatusDTO. Emitters stay
 * registered in JNetworkInfoService from subscription until they complete or time out.
 */
package com.obroro.apphostredirect.api.v1;

import com.obroro.apphostredirect.dto.JNetworkInfoDTO;
import com.obroro.apphostredirect.dto.JNetworkStatusDTO;
import com.obroro.apphostredirect.service.JNetworkInfoService;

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
public class JNetworkInfoController {

    @Autowired
    private JNetworkInfoService networkInfoService;

    @GetMapping("/info/network/subscribe")
    public SseEmitter registerNetworkInfo() {
        // The no-argument emitter uses the server's default async timeout.
        SseEmitter emitter = new SseEmitter();
        // The emitter is registered before its callbacks are attached; completion and timeout both
        // remove it from the service.
        networkInfoService.addEmitter(emitter);
        emitter.onCompletion(() -> networkInfoService.removeEmitter(emitter));
        emitter.onTimeout(() -> networkInfoService.removeEmitter(emitter));
        return emitter;
    }

    @GetMapping("/info/network/history")
    public ResponseEntity<List<JNetworkInfoDTO>> getNetworkInfoHistory() {
        List<JNetworkInfoDTO> response = 
                networkInfoService.getHistory()
                		.stream().map(info -> new JNetworkInfoDTO(info)).collect(Collectors.toList());
        return ResponseEntity.status(HttpStatus.OK).body(response);
    }

    @GetMapping("/info/network")
    public ResponseEntity<JNetworkStatusDTO> getNetworkInfo() {
        // The single-reading endpoint uses a different DTO from the history, built from
        // getNetworkStatus.
        JNetworkStatusDTO response =  new JNetworkStatusDTO(networkInfoService.getNetworkStatus());
        return ResponseEntity.status(HttpStatus.OK).body(response);
    }
       
}
