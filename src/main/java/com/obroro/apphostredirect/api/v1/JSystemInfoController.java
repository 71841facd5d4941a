/*
 * Serves operating-system information at GET /api/v1/info/system by fetching it from the
 * system-info service and wrapping it in a DTO.
 */
package com.obroro.apphostredirect.api.v1;

import com.obroro.apphostredirect.dto.JSystemInfoDTO;
import com.obroro.apphostredirect.service.JSystemInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
public class JSystemInfoController {
	
	@Autowired
	private JSystemInfoService systemInfoService;
	
	/** 
	 * Obtém informações do sistema operacional
     *
     * @return informações do sistema
     */
	@GetMapping("/info/system")
	public ResponseEntity<JSystemInfoDTO> getSystemInfo() {

		JSystemInfoDTO response = new JSystemInfoDTO(systemInfoService.getSystemInfo());

		// The answer is 200 OK whenever the service call and DTO construction return normally; an
		// exception from either propagates to Spring's error handling instead of producing this
		// response.
		return ResponseEntity.status(HttpStatus.OK)
				.body(response);
	}
}
