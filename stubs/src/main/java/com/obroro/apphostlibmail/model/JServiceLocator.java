/*
 * Stand-in for the maker's mail library, which no package registry serves.
 */
package com.obroro.apphostlibmail.model;

import com.obroro.apphostlibmail.model.service.JPropertyService;

public class JServiceLocator {

    public static JPropertyService getPropertyService() {
        return new JPropertyService();
    }
}
