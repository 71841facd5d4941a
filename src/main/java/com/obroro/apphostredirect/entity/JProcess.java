/*
 * Contract for tracked processes: id, type, status and content map. It redeclares equals and
 * hashCode so that implementations define identity, as JBackupProcess does by its id.
 */
package com.obroro.apphostredirect.entity;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

public interface JProcess extends Serializable {

    public UUID getId();

    public String getType();

    public String getStatus();

    public Map<String, Object> getContent();

    @Override
    public int hashCode();

    @Override
    public boolean equals(Object obj);

}
