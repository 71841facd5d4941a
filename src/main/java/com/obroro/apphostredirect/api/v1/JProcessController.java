package com.obroro.apphostredirect.api.v1;

import com.obroro.apphostredirect.dto.JProcessDTO;
import com.obroro.apphostredirect.service.JProcessService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Process status endpoints: a live SSE stream and a one-off list.
 */
@RestController
@RequestMapping("/api/v1")
public class JProcessController {

	@Autowired
	private JProcessService processService;

	/** 
	 * Registra o usuário no emitter para obter o status dos processos que estão
	 * em execução.
     *
     * @return emitter
     */
	@GetMapping("/process/subscribe")
	public SseEmitter registerStatus() {
		
		var emitter = new SseEmitter();
		
		processService.addEmitter(emitter);
		
		// Completion and timeout both drop the emitter from the service so it stops receiving
		// events.
		emitter.onCompletion(() -> processService.removeEmitter(emitter));
		emitter.onTimeout(() -> processService.removeEmitter(emitter));
		
		return emitter;
	}
	
	/** 
	 * Obtém o status dos processos que estão rodando no momento
     *
     * @return lista de processos
     */
	@GetMapping("/processes")
	public ResponseEntity<List<JProcessDTO>> getStatus() {

		// Each entry becomes a DTO; no running processes gives an empty array with status 200.
		List<JProcessDTO> response = processService.getProcessList().stream()
				.map(info -> new JProcessDTO(info))
				.collect(Collectors.toList());

		return ResponseEntity.status(HttpStatus.OK)
				.body(response);
	}
}
