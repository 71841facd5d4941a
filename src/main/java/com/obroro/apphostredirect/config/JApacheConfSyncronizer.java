package com.obroro.apphostredirect.config;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Renders Velocity templates from the classpath into Apache configuration files under
 * /etc/httpd/conf.d.
 */
@Service
public class JApacheConfSyncronizer {

	private VelocityEngine ve;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(JApacheConfSyncronizer.class);

	/**
	 * Inicializa o mecanismo da API velocity para utilizar templates de arquivos
	 * HTTPD.
     *
	 */
	private void initVelocity() {
		ve = new VelocityEngine();
		// Templates come from the classpath, so names like apache_templates/ssl_secure.vm are
		// resource paths, not filesystem paths.
		ve.addProperty("resource.loader", "class");
		ve.addProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		ve.init();
	}
	
	/**
	 * Gera os arquivos de configuração do Apache do servidor (/etc/httpd/conf.d),
	 * utilizando a configuração para acesso HTTPS.
     *
	 * @param keyFile
	 * @param crtFile
	 * @param caBundleFile
	 */
	public void reloadHttps(Path keyFile, Path crtFile, Path caBundleFile) {
		
		VelocityContext params = new VelocityContext();
		
		params.put("key_file", keyFile);
		params.put("crt_file", crtFile);
		params.put("ca_bundle_file", caBundleFile);
		
		mergeFile("apache_templates/iphost-secure.vm", params);
		mergeFile("apache_templates/ssl_secure.vm", params);
	}
	
	/**
	 * Gera os arquivos de configuração do Apache do servidor (/etc/httpd/conf.d),
	 * utilizando a configuração para acesso HTTP.
     *
	 */
	public void reloadHttp() {

		mergeFile("apache_templates/iphost-unsecure.vm", new VelocityContext());
		mergeFile("apache_templates/ssl_unsecure.vm", new VelocityContext());
	}
	
	/**
	 * Processa o template e gera um arquivo de configuração do Apache do servidor
	 * (/etc/httpd/conf.d).
	 * @param templateFile
	 * @param params
	 */
	private void mergeFile(String templateFile, VelocityContext params) {
		
		initVelocity();
		
		// Any template name containing "ssl" writes ssl.conf, all others iphost.conf:
		// ssl_secure.vm gives ssl.conf, iphost-secure.vm gives iphost.conf.
		String destFile = templateFile.contains("ssl") ? "ssl.conf" : "iphost.conf";
		
		// Opening the writer truncates the existing file before the template is loaded; Velocity
		// parse and lookup errors are unchecked, so they pass the IOException handler.
		try (Writer writer = new FileWriter("/etc/httpd/conf.d/" + destFile)) {
			Template t = getTemplate(templateFile);
			t.merge(params, writer);

		} catch (IOException ex) {
			LOGGER.error(ex.getMessage(), ex.getCause());
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Obtem o template do arquivo Velocity.
     *
	 * @param template
	 * @return o template do arquivo Velocity
	 * @throws ParseErrorException
	 * @throws ResourceNotFoundException
	 */
	private Template getTemplate(String template) throws ParseErrorException, ResourceNotFoundException {
	    return ve.getTemplate(template);
	}
}
