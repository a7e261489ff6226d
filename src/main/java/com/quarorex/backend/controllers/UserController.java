/*
 * Exposes user operations under the /user path, with cross-origin requests allowed, each handler
 * delegating to UserService. Registration binds the JSON body straight to the entity class but
 * answers with a DTO. Login takes its credentials as request parameters.
 */
package com.quarorex.backend.controllers;

import com.quarorex.backend.data.dtos.ProjectDto;
import com.quarorex.backend.data.dtos.UserDto;
import com.quarorex.backend.data.entities.UserEntity;
import com.quarorex.backend.services.UserService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("user")
public class UserController {

    @Autowired
    private UserService service;

    @GetMapping
    public List<UserDto> getAllUsers() {
        return service.getAllUsers();
    }

    /**
     * The path id is treated as a user id and yields that user's projects.
     */
    @GetMapping("/{id}")
    public List<ProjectDto> getAllUserProjects(@PathVariable String id) {
        return service.getAllUserProjects(id);
    }

    /**
     * The JSON body is bound to UserEntity, so any entity property present in the request is set.
     */
    @PostMapping()
    public UserDto registUser(@RequestBody UserEntity user) {
        return service.registUser(user);
    }

    /**
     * Email and password arrive as request parameters, so they appear in the query string when
     * sent that way.
     */
    @PostMapping("/login")
    public UserDto loginUser(@RequestParam String email, @RequestParam String password) {
        return service.loginUser(email, password);
    }

}
