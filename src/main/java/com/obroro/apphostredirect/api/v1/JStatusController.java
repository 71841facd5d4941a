/*
 * Exposes one read-only endpoint, GET /api/v1/status, which asks the server-status service for the
 * current status, wraps it in a DTO and returns it with HTTP 200.
 */
package com.obroro.apphostredirect.api.v1;

import com.obroro.apphostredirect.dto.JServerStatusDTO;
import com.obroro.apphostredirect.service.JServerStatusService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
public class JStatusController {
	
	@Autowired
	private JServerStatusService serverStatusService;
	
	/** 
	 * Obtém o status do servidor
     *
     * @return status do servidor
     */
	@GetMapping("/status")
	public ResponseEntity<JServerStatusDTO> getStatus() {

		// The service result goes straight into the DTO constructor, so whatever the service
		// returns is exactly what the DTO is built from.
		JServerStatusDTO response = new JServerStatusDTO(serverStatusService.getServerStatus());

		return ResponseEntity.status(HttpStatus.OK)
				.body(response);
	}
}
