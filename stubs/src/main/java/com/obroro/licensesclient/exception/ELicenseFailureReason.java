/*
 * Stand-in for the maker's licence client library, which no package registry serves. The licence
 * server cannot be had, so every licence read is refused.
 */
package com.obroro.licensesclient.exception;

public enum ELicenseFailureReason {
    SERVER_REFUSED(0x1);

    private final int errorCode;

    private ELicenseFailureReason(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
