/*
 * Stores the HTTPS on/off setting as a property, keeps the key, certificate and CA bundle files in
 * a configured directory, and reads both back as an SSL config. Saving deletes the old setting.
 * When secure, it then stores the flag, copies the three uploads into the directory and deletes
 * other files with those extensions. Reading falls back to the setting's default, and
 * reloadTemplateFile uses that config to pick the HTTPS or HTTP template. reloadHttpdService
 * restarts httpd through systemctl.
 */
package com.obroro.apphostredirect.service;

import com.obroro.apphostredirect.config.JApacheConfSyncronizer;
import com.obroro.apphostredirect.entity.JCommand;
import com.obroro.apphostredirect.entity.JFile;
import com.obroro.apphostredirect.entity.JProperty;
import com.obroro.apphostredirect.entity.JSSLConfig;
import com.obroro.apphostredirect.enumeration.EPropertyName;
import com.obroro.apphostredirect.service.repository.IPropertyRepository;
import com.obroro.apphostredirect.util.JShellUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class JSSLService {

	private static final Logger LOGGER = LoggerFactory.getLogger(JSSLService.class);

	/* COLLECTORS ============================ */
	@Value("${iphost.server.ssl.dir}")
	public Path SSL_DIR;

	/* SERVICES ============================== */
	@Autowired private JAsyncFileService fileService;
	
	@Autowired private IPropertyRepository propertyRepository;

	@Autowired private JApacheConfSyncronizer fileSynchronizer;

	@PostConstruct
	private void postConstruct() {
		try {
			// createDirectory makes only the last level, so a missing parent fails; the error is
			// only logged.
			if (!Files.exists(SSL_DIR)) {
				Files.createDirectory(SSL_DIR);
			}
		} catch (IOException ex) {
			LOGGER.error(ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * @param secure
	 * @param keyFile
	 * @param crtFile
	 * @param caBundleFile
	 * @throws java.io.IOException
	 */
	public void saveSSLConfig(boolean secure, MultipartFile keyFile, MultipartFile crtFile, MultipartFile caBundleFile) throws IOException {
		// The old setting is always deleted. When secure is false nothing is saved, so
		// getSSLConfig then uses the default value.
		this.propertyRepository.findByName(EPropertyName.HTTPS)
				.ifPresent(p -> this.propertyRepository.delete(p));
		if (secure) {
			this.propertyRepository.save(new JProperty(EPropertyName.HTTPS, Boolean.toString(secure)));
			// only the bare file name is used so uploads stay inside the SSL directory
			List<JFile> files = new ArrayList<>(Arrays.asList(
				new JFile(SSL_DIR.resolve(FilenameUtils.getName(keyFile.getOriginalFilename())), keyFile),
				new JFile(SSL_DIR.resolve(FilenameUtils.getName(crtFile.getOriginalFilename())), crtFile),
				new JFile(SSL_DIR.resolve(FilenameUtils.getName(caBundleFile.getOriginalFilename())), caBundleFile)
			));
			// Failed copies are only logged by upload, so the loop below can keep a target path
			// whose copy failed.
			this.upload(files);
			// Certificate files of earlier uploads are removed, so only this set is read afterwards.
			for (String extension : Arrays.asList("key", "crt", "ca-bundle")) {
				this.findAllByPathAndExtensions(SSL_DIR, extension).stream()
						.filter(file -> files.stream().noneMatch(f -> f.getPath().equals(file.toPath())))
						.forEach(File::delete);
			}
		}
	}
	
	/**
	 * @return
	 */
	public JSSLConfig getSSLConfig() {
		JSSLConfig config = new JSSLConfig();
		// The default applies first and is overridden only when a stored HTTPS property exists.
		config.setApacheSecure(Boolean.valueOf(EPropertyName.HTTPS.getDefaultValue()));
		this.propertyRepository.findByName(EPropertyName.HTTPS)
				.ifPresent(p -> config.setApacheSecure(Boolean.valueOf(p.getValue())));
		if (config.isApacheSecure()) {
			// Needs at least one file of each extension in the directory for get(0). If there are
			// several, the first one in Files.list order is taken.
			config.setKeyFile(this.findAllByPathAndExtensions(SSL_DIR, "key").get(0).toPath());
			config.setCrtFile(this.findAllByPathAndExtensions(SSL_DIR, "crt").get(0).toPath());
			config.setCaBundleFile(this.findAllByPathAndExtensions(SSL_DIR, "ca-bundle").get(0).toPath());
		}
		return config;
	}

	public void reloadTemplateFile() {
		JSSLConfig config = this.getSSLConfig();
		if (config.isApacheSecure()) {
			this.fileSynchronizer.reloadHttps(config.getKeyFile(), config.getCrtFile(), config.getCaBundleFile());
		} else {
			this.fileSynchronizer.reloadHttp();
		}
	}

	public void reloadHttpdService() {
		try {
			// The command output is not used, and failures are only logged.
			JShellUtil.executeCommand(new JCommand("systemctl restart httpd.service"));
		} catch (IOException | InterruptedException ex) {
			LOGGER.error(ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * @param files
	 * @return
	 * @throws IOException
	 */
	public List<JFile> upload(List<JFile> files) throws IOException {
		List<JFile> saved = new ArrayList<>();
		files.forEach(file -> {
			try {
			    LOGGER.info("Saving file " + file.getPath().getFileName() + " in " + file.getPath());
				// get() blocks, so files are copied one after another. A failed copy is logged and
				// left out of the returned list.
				this.fileService.copy(file.getMultipartFile(), file.getPath()).get();
			    LOGGER.info("File " + file.getPath().getFileName() + " saved in " + file.getPath());
				saved.add(file);
			} catch (InterruptedException | ExecutionException ex) {
				LOGGER.error(ex.getLocalizedMessage(), ex);
			}
		});
		return saved;
	}

	/**
	 * @param path
	 * @param extension
	 * @return
	 */
	public List<File> findAllByPathAndExtensions(final Path path, String extension) {
		// The listing is not recursive. The extension is compared case-sensitively, without the
		// dot, against the text after the last dot, so "x.ca-bundle" matches "ca-bundle". If the
		// listing fails, an empty list is returned.
		try {
			try (Stream<Path> list = Files.list(path)) {
				return list
						.filter(p -> FilenameUtils.getExtension(p.getFileName().toString()).equals(extension))
						.map(Path::toFile)
						.collect(Collectors.toList());
			}
		} catch (IOException ex) {
			LOGGER.error(ex.getLocalizedMessage(), ex);
			return new ArrayList<>();
		}
	}

}
