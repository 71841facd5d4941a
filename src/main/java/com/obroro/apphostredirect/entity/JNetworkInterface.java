/*
 * Mutable holder that pairs an interface name with one network sample. Both fields start null
 * until their setters are called.
 */
package com.obroro.apphostredirect.entity;

public class JNetworkInterface {

    private String interfaceName;

    private JNetworkInfo networkInfo;

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public JNetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public void setNetworkInfo(JNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }
}
