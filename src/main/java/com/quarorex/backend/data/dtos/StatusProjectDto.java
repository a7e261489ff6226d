/*
 * Carries only a project's id, its status and the text to it, a smaller view than ProjectDto for
 * telling whether a project is loading, finished or in error.
 */
package com.quarorex.backend.data.dtos;

import com.quarorex.backend.data.enums.Status;

public class StatusProjectDto {

    private String id;

    private Status status;

    private String statusText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
