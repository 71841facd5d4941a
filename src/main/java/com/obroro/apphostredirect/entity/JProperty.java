/*
 * Persists one named setting as a row, with the name stored as the enum constant's text and the
 * value as a string.
 */
package com.obroro.apphostredirect.entity;

import com.obroro.apphostredirect.enumeration.EPropertyName;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A stored setting. Equality uses only the name, so a new property matches the stored row of the
 * same name.
 */
@Entity
public class JProperty {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as the constant's name, so renaming a constant makes rows saved under the old name
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private EPropertyName name;

    private String value;

    /**
     * JPA needs this no-argument constructor to build instances when it loads rows.
     */
    public JProperty() {
    }

    public JProperty(EPropertyName name, String value) {
        this.name = name;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public EPropertyName getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Hash and equality use only the name. A set therefore holds at most one property per name,
     * and an unsaved property with a null id equals the stored row of the same name.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return this.name == ((JProperty) obj).name;
    }
}
