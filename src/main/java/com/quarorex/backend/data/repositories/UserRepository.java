/*
 * Spring Data JPA repository for UserEntity, keyed by its String id.
 */
package com.quarorex.backend.data.repositories;

import com.quarorex.backend.data.entities.UserEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<UserEntity, String> {

    /**
     * Matches email and password exactly and returns the first hit, or an empty Optional.
     */
    Optional<UserEntity> findFirstByEmailAndPassword(String email, String password);

}
