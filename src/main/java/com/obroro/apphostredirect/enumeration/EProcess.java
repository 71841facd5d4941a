/*
 * Lists three process kinds: backup, file and module.
 */
package com.obroro.apphostredirect.enumeration;

public enum EProcess {
    BACKUP_PROCESS,
    FILE_PROCESS,
    MODULE_PROCESS
}
