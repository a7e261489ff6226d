/*
 * Spring component whose public fields Spring fills by field injection; services reach each
 * repository through it, as UserService does with provider.userRepository. The fields stay null
 * until injection has run.
 */
package com.quarorex.backend.data.repositories;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hands the services every repository under one name each.
 */
@Component
public class RepositoryProvider {

    @Autowired
    public UserRepository userRepository;

    @Autowired
    public ProjectRepository projectsRepository;

    @Autowired
    public ReferenceChartRepository referenceChartRepository;

    @Autowired
    public TargetDataSetRepository targetDataSetRepository;

    @Autowired
    public IndicatorRepository indicatorRepository;

}
