/*
 * Stand-in for the maker's sign-in client library, which no package registry serves. Its users
 * come from a small local file instead of the sign-in server.
 */
package com.obroro.apphostauthclient;

import java.util.Set;

public class JUser {

    private final String username;

    private final String email;

    private final Set<ERole> userRole;

    public JUser(String username, String email, Set<ERole> userRole) {
        this.username = username;
        this.email = email;
        this.userRole = userRole;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public Set<ERole> getUserRole() {
        return userRole;
    }

    @Override
    public String toString() {
        return username;
    }
}
