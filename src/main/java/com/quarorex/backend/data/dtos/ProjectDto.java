/*
 * Flat view of a project as UserService returns it. ModelMapper fills it from ProjectEntity by
 * matching names, so id, name, userId, status and statusText carry over, and by name matching
 * targetDataSetId corresponds to the entity's targetDataSet.id. DetailProjectDto extends it with
 * charts and indicators.
 */
package com.quarorex.backend.data.dtos;

import com.quarorex.backend.data.enums.Status;

public class ProjectDto {

    private String id;

    private String name;

    private String userId;

    private String targetDataSetId;

    /**
     * Uses the same Status enum as ProjectEntity, so the value maps across unchanged.
     */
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

    public String getTargetDataSetId() {
        return targetDataSetId;
    }

    public void setTargetDataSetId(String targetDataSetId) {
        this.targetDataSetId = targetDataSetId;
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
