/*
 * String constants naming three kinds of process: backup, file and module.
 */
package com.obroro.apphostredirect.common;

public abstract class AProcessConst {

    public static final String BACKUP_PROCESS = "BACKUP_PROCESS";
    public static final String FILE_PROCESS = "FILE_PROCESS";
    public static final String MODULE_PROCESS = "MODULE_PROCESS";
}
