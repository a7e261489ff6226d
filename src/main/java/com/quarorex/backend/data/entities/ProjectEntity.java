/*
 * JPA entity for a project, owned by the user named in userId, a plain string rather than a
 * relation to UserEntity. Hibernate's uuid2 generator assigns its String id on first save.
 */
package com.quarorex.backend.data.entities;

import com.quarorex.backend.data.enums.Status;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import org.hibernate.annotations.GenericGenerator;

@Entity
public class ProjectEntity {

    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;

    private String name;

    private String userId;

    /**
     * mappedBy makes TargetDataSetEntity.project the owning side, so setting this field alone
     * stores no link; the link is saved only when the data set's project is set.
     */
    @OneToOne(mappedBy = "project")
    private TargetDataSetEntity targetDataSet;

    /**
     * Stored as the constant's name, so reordering Status keeps stored rows readable but renaming
     * a constant does not.
     */
    @Enumerated(EnumType.STRING)
    private Status status;

    private String statusText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public TargetDataSetEntity getTargetDataSet() {
        return targetDataSet;
    }

    public void setTargetDataSet(TargetDataSetEntity targetDataSet) {
        this.targetDataSet = targetDataSet;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

}
