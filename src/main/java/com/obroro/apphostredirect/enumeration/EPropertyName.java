/*
 * Names the stored settings, mostly for backup. Each constant carries a default value string:
 * "true"/"false" for flags, a path for BACKUP_PATH, or null where there is no default.
 */
package com.obroro.apphostredirect.enumeration;

import java.util.stream.Stream;

public enum EPropertyName {
    HTTPS("false"),
    REMOTE_BACKUP("false"),
    /**
     * Built once at class initialization from the user.home property. With a home of /home/app, it
     * gives /home/app/.examplecorp/backup.
     */
    BACKUP_PATH(System.getProperty("user.home") + "/.examplecorp/backup"),
    BACKUP_SERVER_CONNECTION_TYPE(null),
    BACKUP_SERVER_HOST(null),
    BACKUP_SERVER_PORT(null),
    BACKUP_SERVER_USER(null),
    BACKUP_SERVER_PASSWORD(null),
    BACKUP_SERVER_PATH(null),
    AUTOMATIC_BACKUP("false"),
    AUTOMATIC_BACKUP_TYPE(null),
    AUTOMATIC_BACKUP_MINUTE(null),
    AUTOMATIC_BACKUP_HOUR(null),
    AUTOMATIC_BACKUP_DAY(null),
    AUTOMATIC_BACKUP_DAY_OF_WEEK(null),
    GENERAL_BACKUP("true"),
    REPORT_BACKUP("true"),
    RECORD_BACKUP("true");

    private final String defaultValue;

    private EPropertyName(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Matches the exact constant name, case-sensitive. Unlike EModule.getEnum, an unknown or null
     * name returns null instead of throwing.
     */
    public static EPropertyName getEnum(String name) {
        return Stream.of(values())
                .filter(e -> e.name().equals(name))
                .findAny()
                .orElse(null);
    }
}
