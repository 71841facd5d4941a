/*
 * Stand-in for the maker's licence client library, which no package registry serves. The licence
 * server cannot be had, so every licence read is refused.
 */
package com.obroro.licensesclient;

public class JLicenseAPI {

    public JLicenseService getLicenseService(String application) {
        return new JLicenseService(application);
    }
}
