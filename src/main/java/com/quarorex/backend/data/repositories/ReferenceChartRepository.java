/*
 * Spring Data JPA repository giving standard CRUD and paging for ReferenceChartEntity, keyed by
 * its String id.
 */
package com.quarorex.backend.data.repositories;

import com.quarorex.backend.data.entities.ReferenceChartEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReferenceChartRepository extends JpaRepository<ReferenceChartEntity, String> {
}
