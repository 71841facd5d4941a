/*
 * Stand-in for the maker's licence client library, which no package registry serves. The licence
 * server cannot be had, so every licence read is refused.
 */
package com.obroro.licensesclient;

import com.obroro.licensesclient.entity.JLicense;
import com.obroro.licensesclient.exception.ELicenseFailureReason;
import com.obroro.licensesclient.exception.JLicenseFailureException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class JLicenseService {

    private final String application;

    JLicenseService(String application) {
        this.application = application;
    }

    /**
     * The serial of this machine: its systemd machine id, or null where it has none.
     */
    public String getSerial() {
        try {
            return Files.readString(Paths.get("/etc/machine-id")).trim();
        } catch (IOException ex) {
            return null;
        }
    }

    public List<JLicense> readAllLicenses() throws JLicenseFailureException {
        throw new JLicenseFailureException(ELicenseFailureReason.SERVER_REFUSED, application);
    }
}
