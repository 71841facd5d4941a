/*
 * Stand-in for the maker's sign-in client library, which no package registry serves. Its users
 * come from a small local file instead of the sign-in server.
 */
package com.obroro.apphostauthclient;

public enum EModule {
    GENERAL
}
