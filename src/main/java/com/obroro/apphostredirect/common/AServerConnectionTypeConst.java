/*
 * String constants naming the server connection types SSH, FTP and share.
 */
package com.obroro.apphostredirect.common;

public abstract class AServerConnectionTypeConst {

    public static final String SSH = "SSH";
    public static final String FTP = "FTP";
    public static final String SHARE = "SHARE";
}
