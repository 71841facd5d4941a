/*
 * Lists the deployable modules. Each one carries a lookup id, a display name, a service name and
 * the EDependency values it brings with it. getEnum resolves a module from its id string, not from
 * the constant name.
 */
package com.obroro.apphostredirect.enumeration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum EModule {
    GUESTCENTER("guestcenter", "Guest Center", "guestcenter", new ArrayList<>(Arrays.asList(EDependency.GUESTCENTER_ASTERISK))),
    PMS_INTEGRATOR("guestcenter-integrator", "Integrador PMS", "integrator", new ArrayList<>()),
    PBX_INTEGRATOR("pbx-integrator", "Integrador PBX", "integratorpbx", new ArrayList<>()),
    TODOHOTEL("todohotel", "To.Do Hotel", "todohotel", new ArrayList<>()),
    RECORDING("recording-api", "Ultra Rec", "recording-api", new ArrayList<>(Arrays.asList(EDependency.RECORDING_ASTERISK))),
    PHONEBOOK("phonebook", "Phonebook", "phonebook-api", new ArrayList<>()),
    PHONE_REPORT("phone-report", "Phone Report", "phone-report", new ArrayList<>()),
    VOICEMAIL("voicemail", "Voicemail", "voicemail", new ArrayList<>(Arrays.asList(EDependency.VOICEMAIL_ASTERISK))),
    ALARM_CENTER("alarm-center", "Flux Manager", "alarm-center-api", new ArrayList<>()),
    /**
     * IPHOST is the only module with a null display name and service, and the only one with three
     * dependencies. Callers that read getName or getService must handle null here.
     */
    IPHOST("iphost", null, null, new ArrayList<>(Arrays.asList(EDependency.AUTHENTICATOR, EDependency.IPHOST_CDR, EDependency.REDIRECT))),
    CONTACT_MESSAGE("messenger", "Contact Message", "messenger-api", new ArrayList<>()),
    PHONE_ANALYTICS("phone-analytics", "Phone Analytics", "phone-analytics", new ArrayList<>());;

    private final String id;

    private final String name;

    private final String service;

    /**
     * Each list is a mutable ArrayList owned by the enum constant. Changes made through
     * getDependencies are seen by every later caller in the JVM.
     */
    private final List<EDependency> dependencies;

    private EModule(String id, String name, String service, List<EDependency> dependencies) {
        this.id = id;
        this.name = name;
        this.service = service;
        this.dependencies = dependencies;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getService() {
        return this.service;
    }

    public List<EDependency> getDependencies() {
        return this.dependencies;
    }

    /**
     * Matches on id, so getEnum("recording-api") returns RECORDING while getEnum("RECORDING")
     * throws. A null value matches nothing and also throws IllegalArgumentException, because every
     * id is non-null.
     */
    public static EModule getEnum(String value) {
        for (EModule v : values()) {
            if (v.getId().equals(value)) return v;
        }
        throw new IllegalArgumentException();
    }

}
