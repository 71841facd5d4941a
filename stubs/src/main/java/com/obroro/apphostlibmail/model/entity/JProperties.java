/*
 * Stand-in for the maker's mail library, which no package registry serves.
 */
package com.obroro.apphostlibmail.model.entity;

public class JProperties {

    private final String ipHostAlias;

    public JProperties(String ipHostAlias) {
        this.ipHostAlias = ipHostAlias;
    }

    public String getIpHostAlias() {
        return ipHostAlias;
    }
}
