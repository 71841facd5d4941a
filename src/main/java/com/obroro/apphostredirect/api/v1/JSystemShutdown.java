/*
 * Exposes POST endpoints that ask the shutdown service to power off or restart the host, turning
 * the service's boolean outcome into an HTTP response.
 */
package com.obroro.apphostredirect.api.v1;

import com.obroro.apphostredirect.service.JSystemShutdownService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
public class JSystemShutdown {

	@Autowired
	JSystemShutdownService systemService;

	/**
	 * Inicia o desligamento do servidor.
     *
	 * @return response
	 */
	@PostMapping("/system/shutdown")
	public ResponseEntity<?> shutdown() {

		// A true result answers 200 with body true and a false result answers 500 with a
		// Portuguese message, so clients must check the status code, since the two bodies have
		// different types.
		if (systemService.shutdown()) {

			return ResponseEntity.status(HttpStatus.OK).body(true);
		}

		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Impossível desligar o sistema");
	}

	/**
	 * Inicia o reinício do servidor.
     *
	 * @return response
	 */
	@PostMapping("/system/restart")
	public ResponseEntity<?> restart() {

		if (systemService.restart()) {

			return ResponseEntity.status(HttpStatus.OK).body(true);
		}

		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Impossível reiniciar o sistema");
	}
}
