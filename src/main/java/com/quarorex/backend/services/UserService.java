/*
 * Spring service for user accounts: it reads and writes users and projects through the injected
 * RepositoryProvider and turns every entity into a DTO with one shared ModelMapper before
 * returning it. A failed login surfaces as ApiRequestException, which Spring answers with 400 and
 * the message.
 */
package com.quarorex.backend.services;

import com.quarorex.backend.data.dtos.ProjectDto;
import com.quarorex.backend.data.dtos.UserDto;
import com.quarorex.backend.data.entities.UserEntity;
import com.quarorex.backend.data.repositories.RepositoryProvider;
import com.quarorex.backend.exception.ApiRequestException;

import java.util.List;
import java.util.stream.Collectors;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserService {

    private final ModelMapper modelMapper = new ModelMapper();

    @Autowired
    private RepositoryProvider provider;

    /**
     * lists all registered users
     */
    public List<UserDto> getAllUsers() {
        return this.provider.userRepository.findAll().stream()
                .map(x -> modelMapper.map(x, UserDto.class))
                .collect(Collectors.toList());
    }

    /**
     * lists all projects of the user with userId
     */
    public List<ProjectDto> getAllUserProjects(String userId) {
        // ModelMapper fills each ProjectDto by name from the entity; an unknown userId gives an
        // empty list rather than an error.
        return this.provider.projectsRepository.findByUserId(userId).stream()
                .map(x -> modelMapper.map(x, ProjectDto.class))
                .collect(Collectors.toList());
    }

    /**
     * saves a new user
     */
    public UserDto registUser(UserEntity user) {
        // save assigns the generated UUID, so the returned UserDto carries the new id; the
        // password stays behind because UserDto has no such field.
        return modelMapper.map(this.provider.userRepository.save(user), UserDto.class);
    }

    /**
     * gets the user with this email and password
     */
    public UserDto loginUser(String email, String password) {
        // An unknown email and a wrong password both end in the same message and a 400 response.
        UserEntity userEntity = this.provider.userRepository.findFirstByEmailAndPassword(email, password).orElse(null);
        if (userEntity != null) {
            return modelMapper.map(userEntity, UserDto.class);
        } else {
            throw new ApiRequestException("Wrong email or password");
        }
    }

}
