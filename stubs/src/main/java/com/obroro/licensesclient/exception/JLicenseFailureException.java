/*
 * Stand-in for the maker's licence client library, which no package registry serves. The licence
 * server cannot be had, so every licence read is refused.
 */
package com.obroro.licensesclient.exception;

public class JLicenseFailureException extends Exception {

    private final ELicenseFailureReason reason;

    public JLicenseFailureException(ELicenseFailureReason reason, String application) {
        super("Licence server refused " + application + ": " + reason);
        this.reason = reason;
    }

    public ELicenseFailureReason getReason() {
        return reason;
    }
}
