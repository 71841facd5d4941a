/*
 * Spring Data JPA repository for stored properties. findByName is derived from its method name and
 * returns an empty Optional when no row has that name.
 */
package com.obroro.apphostredirect.service.repository;

import com.obroro.apphostredirect.entity.JProperty;
import com.obroro.apphostredirect.enumeration.EPropertyName;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IPropertyRepository extends JpaRepository<JProperty, Long> {
    Optional<JProperty> findByName(EPropertyName name);
}
