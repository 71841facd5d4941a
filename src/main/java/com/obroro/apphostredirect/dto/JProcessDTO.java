/*
 * Flattens any JProcess into plain fields, with the UUID id turned into its string form.
 */
package com.obroro.apphostredirect.dto;

import com.obroro.apphostredirect.entity.JProcess;

import java.util.Map;

public class JProcessDTO {

    private final String id;

    private final String type;

    private final String status;

    private final Map<String, Object> content;

    /**
     * The content map reference is kept as returned. JBackupProcess returns its own live map, so
     * entries added to that process later also show up here.
     */
    public <S extends JProcess> JProcessDTO(S process) {
        this.id = process.getId().toString();
        this.type = process.getType();
        this.status = process.getStatus();
        this.content = process.getContent();
    }

    public String getId() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    public String getStatus() {
        return this.status;
    }

    public Map<String, Object> getContent() {
        return this.content;
    }

}
