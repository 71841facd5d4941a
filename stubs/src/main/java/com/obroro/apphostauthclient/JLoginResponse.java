/*
 * Stand-in for the maker's sign-in client library, which no package registry serves. Its users
 * come from a small local file instead of the sign-in server.
 */
package com.obroro.apphostauthclient;

public class JLoginResponse {

    private final JUser user;

    private final JToken token;

    public JLoginResponse(JUser user, JToken token) {
        this.user = user;
        this.token = token;
    }

    public JUser getUser() {
        return user;
    }

    public JToken getToken() {
        return token;
    }
}
