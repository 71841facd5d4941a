/*
 * Exposes login and token refresh endpoints that call the authentication client service and turn
 * its Retrofit responses into HTTP statuses. Both methods fix the module to GENERAL and answer 401
 * when the remote call is unsuccessful. They look only at the first role the returned user's role
 * collection yields, and answer 403 when that role is ROLE_NO_ACCESS.
 */
package com.obroro.apphostredirect.api.v1;

import com.obroro.apphostauthclient.EModule;
import com.obroro.apphostauthclient.ERole;
import com.obroro.apphostauthclient.JAuthenticationService;
import com.obroro.apphostauthclient.JLogin;
import com.obroro.apphostauthclient.JLoginResponse;
import com.obroro.apphostauthclient.JToken;
import com.obroro.apphostauthclient.JUser;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import retrofit2.Response;

@RestController
@RequestMapping(value = "/api/v1")
public class JAuthController {

	private Logger LOGGER = LoggerFactory.getLogger(JAuthController.class);
	
	@Autowired
	private JAuthenticationService service;
	
	@PostMapping(value="/login")
	public ResponseEntity<?> login(@RequestBody(required=true) JLogin login, HttpServletResponse response) {
		try {
			// Overwrites whatever module the client sent, so every login is checked against the
			// GENERAL module.
			login.setModule(EModule.GENERAL.name());
			Response<JLoginResponse> res = service.login(login);
			if (res.isSuccessful()) {				
				// Only the first element of the role collection is compared; if that role is
				// anything other than ROLE_NO_ACCESS, the caller gets 200 with the full login
				// response.
				if (!res.body().getUser().getUserRole().iterator().next().equals(ERole.ROLE_NO_ACCESS)) {
					return ResponseEntity.status(HttpStatus.OK)
							.body(res.body());
				} else {				
					return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
				}
			} else {
				return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();				
			}
		} catch (IOException ex) {
			// An IOException from the remote call is logged and its message is returned as the
			// body of a 500.
			LOGGER.error(ex.getLocalizedMessage(), ex);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ex.getLocalizedMessage());
		}
	}
	
	@PostMapping(value = "/refresh-token")
	public ResponseEntity<JLoginResponse> refreshToken(@RequestBody String token) throws IOException {		
		// The token is validated, not exchanged for a new one; an IOException here is not caught
		// and leaves the method.
		Response<JUser> res = service.validateToken(token, EModule.GENERAL.name());
		if (res.isSuccessful()) {			
			if (!res.body().getUserRole().iterator().next().equals(ERole.ROLE_NO_ACCESS)) {
				JUser user =res.body();
				// The response echoes back the same token string the caller sent, wrapped in a
				// JToken and paired with the user returned by validation.
				return ResponseEntity.status(HttpStatus.OK).body(new JLoginResponse(
						user,
						new JToken(token)
					)
				);
			} else {				
				return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
			}
		} else {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();			
		}
	}
}
