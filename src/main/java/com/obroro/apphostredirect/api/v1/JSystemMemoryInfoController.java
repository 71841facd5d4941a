/*
 * Publishes system-memory data in three ways: a Server-Sent Events subscription for live updates,
 * the stored history and the latest single reading. The subscribe endpoint registers each new
 * emitter with the memory service, which holds the shared set of subscribers; completion and
 * timeout callbacks remove it again so the service stops pushing to closed connections. The
 * history and latest endpoints convert service records into DTOs and answer with HTTP 200.
 */
package com.obroro.apphostredirect.api.v1;

import com.obroro.apphostredirect.dto.JSystemMemoryInfoDTO;
import com.obroro.apphostredirect.service.JSystemMemoryInfoService;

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
public class JSystemMemoryInfoController {
	
	@Autowired
	private JSystemMemoryInfoService systemMemoryInfoService;
	
	/** 
	 * Emitter de memória do sistema operacional
     *
     * @return emitter de memória
     */
	@GetMapping("/info/memory/subscribe")
	public SseEmitter registerMemoryInfo() {
		
		// The no-argument SseEmitter falls back to the server's default async request timeout,
		// after which the onTimeout callback below fires.
		var emitter = new SseEmitter();
		
		systemMemoryInfoService.addEmitter(emitter);
		
		emitter.onCompletion(() -> systemMemoryInfoService.removeEmitter(emitter));
		emitter.onTimeout(() -> systemMemoryInfoService.removeEmitter(emitter));
		
		return emitter;
	}
	
	/** 
	 * Obtém o histórico de memórias do sistema
     *
     * @return informações de memória do sistema
     */
	@GetMapping("/info/memory/history")
	public ResponseEntity<List<JSystemMemoryInfoDTO>> getSystemMemoryInfoHistory() {

		// Each history record becomes its own DTO in the order the service returns them; an empty
		// history yields an empty JSON array.
		List<JSystemMemoryInfoDTO> response = systemMemoryInfoService.getHistory().stream()
				.map(info -> new JSystemMemoryInfoDTO(info))
				.collect(Collectors.toList());

		return ResponseEntity.status(HttpStatus.OK)
				.body(response);
	}

	/** 
	 * Obtém o último registro de memória do sistema
     *
     * @return informações de memória do sistema
     */
	@GetMapping("/info/memory")
	public ResponseEntity<JSystemMemoryInfoDTO> getSystemMemoryInfo() {

		JSystemMemoryInfoDTO response = new JSystemMemoryInfoDTO(systemMemoryInfoService.getSystemMemoryInfo());

		return ResponseEntity.status(HttpStatus.OK)
				.body(response);
	}
}
