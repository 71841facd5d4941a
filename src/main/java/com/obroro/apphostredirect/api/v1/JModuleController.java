/*
 * Manages installable modules through JModuleService. It reports the current repository, triggers
 * update checks, and lists modules and their status. It also installs, updates, uninstalls,
 * starts, restarts or stops a module named in the request body. Install, uninstall, start, restart
 * and stop refuse the IPHOST module with 406 before reaching the service; update and check-updates
 * apply no such check.
 */
package com.obroro.apphostredirect.api.v1;

import com.obroro.apphostredirect.dto.JModuleDTO;
import com.obroro.apphostredirect.enumeration.EModule;
import com.obroro.apphostredirect.service.JModuleService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
public class JModuleController {

	@Autowired
	private JModuleService moduleService;

	@GetMapping(value = "/repository")
	public ResponseEntity<String> getCurrentRepo() {
		// The repository is reported by its enum constant name.
		return ResponseEntity.status(HttpStatus.OK).body(moduleService.getCurrentRepo().name());
	}	

	@PostMapping(value = "/check-updates")
	public ResponseEntity<?> checkUpdates(@RequestBody String server) throws InterruptedException {
		// The raw body text is passed as the server, and an InterruptedException from the service
		// propagates out of the method.
		moduleService.checkUpdates(server);
		return ResponseEntity.status(HttpStatus.OK).build();
	}
	
	@GetMapping(value = "/modules")
	public ResponseEntity<List<JModuleDTO>> findAll() {
		// Each module from the service becomes one JModuleDTO, in the service's order.
		List<JModuleDTO> response = moduleService.findAll().stream().map(m -> new JModuleDTO(m)).collect(Collectors.toList());
		return ResponseEntity.status(HttpStatus.OK).body(response);
	}
	
	@GetMapping(value = "/module")
	public ResponseEntity<JModuleDTO> findByName(@RequestParam(required=true) String module) {
		// The module query parameter is required, so a request without it is rejected by Spring
		// with 400 before this method runs.
		JModuleDTO response = new JModuleDTO(moduleService.findByName(module));
		return ResponseEntity.status(HttpStatus.OK).body(response);
	}
	
	@GetMapping(value = "/module/status")
	public ResponseEntity<String> findStatusByName(@RequestParam(required=true) String module) {
		return ResponseEntity.status(HttpStatus.OK).body(moduleService.getModuleStatus(module));
	}

	@PostMapping(value = "/module/install")
	public ResponseEntity<?> install(@RequestBody String module) throws InterruptedException {
		// The raw body is compared exactly with IPHOST's id, so a difference in case or
		// surrounding whitespace, such as a trailing newline, means no match and the call goes
		// through to the service.
		if (!module.equals(EModule.IPHOST.getId())) {			
			moduleService.install(module);
			return ResponseEntity.status(HttpStatus.OK).build();
		} else {
			return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).build();
		}
	}	

	@PostMapping(value = "/module/update")
	public ResponseEntity<?> update(@RequestBody String module) throws InterruptedException {
		// There is no IPHOST guard here, so IPHOST's id is passed to the service like any other.
		moduleService.update(module);
		return ResponseEntity.status(HttpStatus.OK).build();
	}	

	@PostMapping(value = "/module/uninstall")
	public ResponseEntity<?> uninstall(@RequestBody String module) throws InterruptedException {
		if (!module.equals(EModule.IPHOST.getId())) {			
			moduleService.uninstall(module);
			return ResponseEntity.status(HttpStatus.OK).build();
		} else {
			return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).build();
		}
	}	

	@PostMapping(value = "/module/start")
	public ResponseEntity<?> start(@RequestBody String module) {
		// Start, restart and stop do not declare InterruptedException, unlike install, update and
		// uninstall.
		if (!module.equals(EModule.IPHOST.getId())) {			
			moduleService.start(module);
			return ResponseEntity.status(HttpStatus.OK).build();
		} else {
			return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).build();
		}
	}	

	@PostMapping(value = "/module/restart")
	public ResponseEntity<?> restart(@RequestBody String module) {
		if (!module.equals(EModule.IPHOST.getId())) {			
			moduleService.restart(module);
			return ResponseEntity.status(HttpStatus.OK).build();
		} else {
			return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).build();
		}
	}	

	@PostMapping(value = "/module/stop")
	public ResponseEntity<?> stop(@RequestBody String module) {
		if (!module.equals(EModule.IPHOST.getId())) {			
			moduleService.stop(module);
			return ResponseEntity.status(HttpStatus.OK).build();
		} else {
			return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).build();
		}
	}	

}
