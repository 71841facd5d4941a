/*
 * Stand-in for the maker's sign-in client library, which no package registry serves. Its users
 * come from a small local file instead of the sign-in server.
 */
package com.obroro.apphostauthclient;

public enum ERole {
    ROLE_ADMIN,
    ROLE_NO_ACCESS
}
