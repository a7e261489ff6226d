/*
 * Spring Data JPA repository for ProjectEntity, keyed by its String id.
 */
package com.quarorex.backend.data.repositories;

import com.quarorex.backend.data.entities.ProjectEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProjectRepository extends JpaRepository<ProjectEntity, String> {

    /**
     * Derived from the method name: all projects whose userId equals the argument, an empty list
     * if none.
     */
    List<ProjectEntity> findByUserId(String userId);

}
