/*
 * Returns the license serial and the license list as a JSON map. When reading fails with error
 * code 4, it falls back to the last list that was read successfully.
 */
package com.obroro.apphostredirect.api.v1;

import com.obroro.licensesclient.JLicenseService;
import com.obroro.licensesclient.entity.JLicense;
import com.obroro.licensesclient.exception.JLicenseFailureException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/v1")
public class JLicensesController {

	private static final Logger LOGGER = LoggerFactory.getLogger(JLicensesController.class);	
	
	@Autowired
	private JLicenseService licenseService;
	
	/**
	 * Static, so a single cache is shared by all requests; it starts as null and is replaced only
	 * after a successful read.
	 */
	private static List<JLicense> licencesCache;
	
	@GetMapping(value = "/licenses")
	public Map<String, Object> login(HttpServletResponse response) {
		Map<String, Object> map = new HashMap<>();
		// The serial is put in the map whether or not reading the licenses succeeds.
		map.put("serial", licenseService.getSerial());
		try {
			licencesCache = licenseService.readAllLicenses();
			map.put("licenses", licencesCache);
		} catch (JLicenseFailureException ex) {
			LOGGER.error(ex.getMessage(), ex);
			// On error code 4, fall back to the last licenses read successfully
			if (ex.getReason().getErrorCode() == 0x4 && licencesCache != null) {
				map.put("cached", true);
				map.put("licenses", licencesCache);
			} else {
				// With no cache yet, or on any other error code, the map carries the failure
				// reason under "error" and has no "licenses" key, while the HTTP status stays 200.
				map.put("error", ex.getReason());
			}
		}		
		return map;
	}
}
