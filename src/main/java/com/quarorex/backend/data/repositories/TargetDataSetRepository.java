/*
 * Spring Data JPA repository giving standard CRUD and paging for TargetDataSetEntity, keyed by its
 * String id.
 */
package com.quarorex.backend.data.repositories;

import com.quarorex.backend.data.entities.TargetDataSetEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TargetDataSetRepository extends JpaRepository<TargetDataSetEntity, String> {
}
