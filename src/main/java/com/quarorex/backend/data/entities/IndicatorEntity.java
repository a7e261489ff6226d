/*
 * JPA entity for an indicator, linked many-to-one to its project and to a reference chart, so one
 * project or chart can have many indicators. Hibernate's uuid2 generator assigns its String id on
 * first save.
 */
package com.quarorex.backend.data.entities;

import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;

@Entity
public class IndicatorEntity {

    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;

    /**
     * The paths live in a separate collection table and load eagerly with the indicator, so they
     * are readable after the session closes; being a Set, duplicate paths collapse into one.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    private Set<String> filePaths;

    @ManyToOne
    private ProjectEntity project;

    @ManyToOne
    private ReferenceChartEntity referenceChart;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<String> getFilePaths() {
        return filePaths;
    }

    public void setFilePaths(Set<String> filePaths) {
        this.filePaths = filePaths;
    }

    public ProjectEntity getProject() {
        return project;
    }

    public void setProject(ProjectEntity project) {
        this.project = project;
    }

    public ReferenceChartEntity getReferenceChart() {
        return referenceChart;
    }

    public void setReferenceChart(ReferenceChartEntity referenceChart) {
        this.referenceChart = referenceChart;
    }

}
