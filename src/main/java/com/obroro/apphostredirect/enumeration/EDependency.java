package com.obroro.apphostredirect.enumeration;

/**
 * Packages that modules need beside their own. getName gives the yum package name, getService the
 * systemd unit, or null when the package has none of its own.
 */
public enum EDependency {
    GUESTCENTER_ASTERISK("guestcenter-asterisk", "asterisk"),
    RECORDING_ASTERISK("recording-asterisk", "asterisk"),
    VOICEMAIL_ASTERISK("voicemail-asterisk", "asterisk"),
    AUTHENTICATOR("authenticator", null),
    IPHOST_CDR("iphost-cdr", null),
    REDIRECT("redirect", null),
    TELEPHONY_MODULE("telephony-module", null);

    private final String name;

    private final String service;

    private EDependency(String name, String service) {
        this.name = name;
        this.service = service;
    }

    public String getName() {
        return this.name;
    }

    public String getService() {
        return this.service;
    }
}
