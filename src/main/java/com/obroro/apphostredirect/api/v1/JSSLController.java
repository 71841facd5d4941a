package com.obroro.apphostredirect.api.v1;

import com.obroro.apphostredirect.dto.JSSLConfigDTO;
import com.obroro.apphostredirect.service.JSSLService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Endpoints to upload certificates, read the SSL settings and apply them to Apache.
 */
@RestController
@RequestMapping("/api/v1")
public class JSSLController {
	
	@Autowired
	private JSSLService sslService;
	
	/**
	 * Salva os arquivos de certificados enviados e a configuração de SSL.
     *
	 * @param apacheSecure
	 * @param keyFile
	 * @param crtFile
	 * @param caBundleFile
	 * @return response ok
	 * @throws IOException
	 */
	@PostMapping("/certs")
	public ResponseEntity<?> uploadCertificate(boolean apacheSecure, MultipartFile keyFile, MultipartFile crtFile,
			MultipartFile caBundleFile) throws IOException {

		// Parameters have no annotations, so Spring binds them by name from the request; a missing
		// apacheSecure becomes false and a missing file arrives as null.
		sslService.saveSSLConfig(apacheSecure, keyFile, crtFile, caBundleFile);
		
		return ResponseEntity.status(HttpStatus.OK).build();
	}
	
	/**
	 * Retorna as propriedades relacionadas ao certificado.
	 * @return propriedades dos certificados
	 */
	@GetMapping("/certs")
	public JSSLConfigDTO getCertificate() {
		
		JSSLConfigDTO certs = new JSSLConfigDTO(sslService.getSSLConfig());

		return certs;
	}
	
	/**
	 * Recarrega o Apache e aplica as configurações de SSL.
     *
	 */
	@GetMapping("/reload-apache")
	public void reload() {
		// Templates are regenerated first so the httpd reload reads the new configuration files.
		sslService.reloadTemplateFile();
		sslService.reloadHttpdService();
	}
}
