/*
 * Holds one module package with its install state, versions, error text and the modules it depends
 * on. JModuleDTO's constructor turns a module, and recursively each dependency, into the API view.
 * That view treats an empty or null version as not installed.
 */
package com.obroro.apphostredirect.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A module package as yum and systemctl report it. Equality uses only the id.
 */
public class JModule {

    private String id;

    private String name;

    private String status;

    private String version;

    private String lastVersion;

    private String errors;

    /**
     * Final and never replaced, so dependencies are added through the list that getDependencies
     * returns.
     */
    private final List<JModule> dependencies = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    public List<JModule> getDependencies() {
        return dependencies;
    }

    /**
     * Hash and equality use only the id, so two instances of one package count as a single entry
     * in a set even when their versions or status differ. An id must not change while the module
     * sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // A null id equals another null id, since Objects.equals treats two nulls as equal.
        return Objects.equals(this.id, ((JModule) obj).id);
    }
}
