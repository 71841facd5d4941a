/*
 * REST endpoints for backup work: reading and saving the backup configuration, starting and
 * cancelling a backup, and listing, downloading, uploading, deleting and restoring backup files,
 * plus paged backup history. Each handler logs and delegates to JBackupService or
 * JBackupHistoryService. The controller itself only checks a few preconditions and maps outcomes
 * to statuses. A manual backup may start only if the stored configuration enables a module and the
 * mount status check passes; that check is also exposed as its own endpoint.
 */
package com.obroro.apphostredirect.api.v1;

import com.obroro.apphostredirect.dto.JBackupDTO;
import com.obroro.apphostredirect.dto.JFileDTO;
import com.obroro.apphostredirect.entity.JBackupHistory;
import com.obroro.apphostredirect.entity.JProperty;
import com.obroro.apphostredirect.enumeration.EPropertyName;
import com.obroro.apphostredirect.service.JBackupHistoryService;
import com.obroro.apphostredirect.service.JBackupService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MimeType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v1")
public class JBackupController {

	private static final Logger LOGGER = LoggerFactory.getLogger(JBackupController.class);
	
	@Autowired
	private JBackupService backupService;

	@Autowired
	private JBackupHistoryService backupHistoryService;
	
	@GetMapping(value = "/config/backup")
	public ResponseEntity<JBackupDTO> getConfigBackup() {
		LOGGER.info("Get backup configuration");
		return ResponseEntity.status(HttpStatus.OK).body(backupService.getBackupDTO());
	}
	
	@PostMapping(value = "/config/backup")
	public ResponseEntity<?> postConfigBackup(@Valid @RequestBody JBackupDTO backupDTO) throws IOException {		
		LOGGER.info("Post backup configuration");			
		// Bean validation through @Valid runs first; the service check then returns a map of error
		// messages. Only an empty map lets the configuration be saved and returned with 200,
		// otherwise the map itself is the 400 body.
		Map<String, String> errors = backupService.verifyBackup(backupDTO);
		if (errors.isEmpty()) {
			return ResponseEntity.status(HttpStatus.OK).body(backupService.save(backupDTO));
		} else {		
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errors);
		}
	}
	
	@GetMapping(value = "/download/backup")
	public ResponseEntity<?> getFile(@RequestParam(required=true) String filename) {
		LOGGER.info("Download backup");	
		
		try {
			// An empty Optional means the service found no backup under that name, which becomes a
			// 404.
			Optional<Path> find = backupService.getByFilename(filename);
			if (find.isPresent()) {			
				File file = find.get().toFile();
				// Probed before the stream opens; a type that can't be probed is sent as octet-stream.
				String contentType = Files.probeContentType(file.toPath());
				// The open stream is handed to the response body; Spring writes it out after this
				// method returns, and the attachment name sent to the client is the file's own
				// name on disk.
				InputStreamResource resource = new InputStreamResource(new FileInputStream(file));
				// The length is the file size when the response is built.
				return ResponseEntity
						.status(HttpStatus.OK)
	                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + file.getName())
	                    .contentType(contentType == null ? MediaType.APPLICATION_OCTET_STREAM : MediaType.asMediaType(MimeType.valueOf(contentType)))
	                    .contentLength(file.length()).body(resource);
			} else {			
				return ResponseEntity.status(HttpStatus.NOT_FOUND).build();				
			}
		} catch (IOException ex) {
			// Any IOException from probing the type or opening the file becomes a 400 carrying the
			// exception message.
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(ex.getLocalizedMessage());
		}
	}

	@PostMapping(value = "/upload/backup")
	public ResponseEntity<?> uploadBackup(MultipartFile file) {
		LOGGER.info("Upload backup");			
		// The multipart part is bound by its parameter name, file, and whatever the service's
		// upload returns is sent as the 200 body.
		return ResponseEntity.status(HttpStatus.OK).body(backupService.upload(file));			
	}

	@GetMapping(value = "/backup")
	public ResponseEntity<List<JFileDTO>> getBackupList() {
		LOGGER.info("Get backup list");	
		List<JFileDTO> fileList = new ArrayList<>();
		backupService.getAll()
		.forEach(path -> {
			try {
				// Each path's creation time is read separately, so one unreadable file does not
				// abort the whole listing.
				BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
				fileList.add(new JFileDTO(path, new Date(attr.creationTime().toMillis())));
			} catch (IOException ex) {
				LOGGER.error("Error getting " + path + " creation time");
				LOGGER.error(ex.getLocalizedMessage(), ex);
				// On failure the entry still appears, stamped with the current time instead of its
				// creation time.
				fileList.add(new JFileDTO(path, new Date()));
			}
		});
		return ResponseEntity.status(HttpStatus.OK).body(fileList);
	}
	
	@GetMapping(value = "/backup/history")
    public ResponseEntity<Page<JBackupHistory>> getBackupHistory(
            @RequestParam(value = "page", required = false, defaultValue = "0") Integer pageNumber,
            @RequestParam(value = "pageSize", required = false, defaultValue = "20") int pageSize)  {
		// A pageSize of zero or below falls back to 20; for example pageSize=0 becomes 20, so page
		// 0 returns the first 20 entries.
		if(pageSize < 1) {
			pageSize = 20;
		}

		// Sorting by id descending puts the highest id first; with ids 1 to 45 stored, page 0 of
		// size 20 holds ids 45 down to 26.
		return ResponseEntity.ok(backupHistoryService.getBackupHistory(PageRequest.of(pageNumber, pageSize, Sort.by(Sort.Direction.DESC, "id"))));
	}		

	@PostMapping(value = "/backup")
	public ResponseEntity<String> doBackup() {
		LOGGER.info("Post backup");
		JBackupDTO config = backupService.getBackupDTO();	
		// Refuses with 400 when neither general nor report backup is enabled in the stored
		// configuration.
		if (!config.getGeneralBackup() && !config.getReportBackup()) {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Nenhum módulo selecionado para fazer backup");
		}
		// The mount check runs only after the module check passes; doBackup is called only when
		// both pass, and the 200 is sent as soon as doBackup returns.
		if (backupService.statusMountServer()) {
			backupService.doBackup();
			return ResponseEntity.status(HttpStatus.OK).build();
		} else {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Caminho de backup inválido");
		}
	}
	
	@PostMapping(value = "/backup/cancel")
	public ResponseEntity<List<String>> cancelBackup() {
		LOGGER.info("Post backup");
		// Returns 200 with no body once cancelBackup returns.
		backupService.cancelBackup();
		return ResponseEntity.status(HttpStatus.OK).build();
	}
	
	@DeleteMapping(value = "/backup", params = "filename")
	public ResponseEntity<?> deleteBackup(@RequestParam(required=true) String filename) {
		LOGGER.info("Delete backup");
		// This mapping matches only when filename is present as a query parameter, because of
		// params = "filename"; the status does not report how the deletion went.
		backupService.delete(filename);
		return ResponseEntity.status(HttpStatus.OK).build();
	}

	@PostMapping(value = "/restore")
	public ResponseEntity<List<String>> postRestore(@RequestBody String filename) {
		LOGGER.info("Post restore");
		// The raw request body text is passed as the filename.
		backupService.doRestore(filename);
		return ResponseEntity.status(HttpStatus.OK).build();
	}
	
	@GetMapping(value = "/config/backup/general")
	public ResponseEntity<String> getConfigBackupGeneral() {
		LOGGER.info("Get backup configuration general");
		JProperty prop = backupService.findByName(EPropertyName.GENERAL_BACKUP);
		// The stored property value is returned as plain text.
		return ResponseEntity.status(HttpStatus.OK).body(prop.getValue());
	}
	
	@PostMapping(value = "/config/backup/general")
	public ResponseEntity<String> setBackupGeneralRecord(@RequestParam(value="general",required=true, defaultValue="false") Boolean general) {
		LOGGER.info("Post backup configuration general - " + general);
		System.out.println("Post backup configuration general - " + general);
		backupService.setGeneralBackup(general);
		return ResponseEntity.status(HttpStatus.OK).body("UPDATE WITH SUCCESS");
	}
	
	@GetMapping(value = "/config/backup/report")
	public ResponseEntity<String> getConfigBackupReport() {
		LOGGER.info("Get backup configuration report");
		JProperty prop = backupService.findByName(EPropertyName.REPORT_BACKUP);
		return ResponseEntity.status(HttpStatus.OK).body(prop.getValue());
	}
	
	@PostMapping(value = "/config/backup/report")
	public ResponseEntity<String> setBackupReport(@RequestParam(value="report",required=true, defaultValue="false") Boolean report) throws IOException {
		LOGGER.info("Post backup configuration report - " + report);
		backupService.setReportBackup(report);	
		return ResponseEntity.status(HttpStatus.OK).body("UPDATE WITH SUCCESS");
	}

	@GetMapping(value = "/config/backup/status")
	public ResponseEntity<Boolean> getStatusConfigBackup() {
		LOGGER.info("Get backup configuration report");
		// Both outcomes return 200; the mount status travels only in the boolean body.
		if (backupService.statusMountServer()) {			
			return ResponseEntity.status(HttpStatus.OK).body(true);
		} else {			
			return ResponseEntity.status(HttpStatus.OK).body(false);
		}
	}
}
