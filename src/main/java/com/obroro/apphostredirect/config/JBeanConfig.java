/*
 * Declares Spring beans for BCrypt password hashing, an authentication client built from the
 * configured auth server address, and a license service keyed to this application's package name.
 */
package com.obroro.apphostredirect.config;

import com.obroro.apphostauthclient.JAuthAPI;
import com.obroro.apphostauthclient.JAuthenticationService;
import com.obroro.licensesclient.JLicenseAPI;
import com.obroro.licensesclient.JLicenseService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class JBeanConfig {
	
	@Value("${iphost.auth.server}")
	private String authServer;
	
	@Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

	@Bean
	public JAuthenticationService authService() {
		
		return new JAuthAPI(authServer).getTokenService();
	}
	
	@Bean
	public JLicenseService licenseService() {
		
		return new JLicenseAPI().getLicenseService("com.obroro.apphostredirect");
	}
}
