/*
 * Stand-in for the maker's mail library, which no package registry serves.
 */
package com.obroro.apphostlibmail.model.service;

import com.obroro.apphostlibmail.model.entity.JProperties;

public class JPropertyService {

    /**
     * The alias of this host comes from the iphost.alias system property.
     */
    public JProperties readAllProperties() {
        return new JProperties(System.getProperty("iphost.alias"));
    }
}
