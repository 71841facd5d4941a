/*
 * String constants naming the two backup types, local and remote.
 */
package com.obroro.apphostredirect.common;

public abstract class ABackupTypeConst {

    public static final String LOCAL = "LOCAL";
    public static final String REMOTE = "REMOTE";
}
