/*
 * Stand-in for the maker's sign-in client library, which no package registry serves. Its users
 * come from a small local file instead of the sign-in server.
 */
package com.obroro.apphostauthclient;

public class JAuthAPI {

    private final String server;

    /**
     * @param server path of the users file: one user a line, username:password:email:role
     */
    public JAuthAPI(String server) {
        this.server = server;
    }

    public JAuthenticationService getTokenService() {
        return new JAuthenticationService(server);
    }
}
