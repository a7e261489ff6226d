/*
 * Carries a reference chart's id, name and file path without the project link ReferenceChartEntity
 * holds, so mapping an entity into it drops the project.
 */
package com.quarorex.backend.data.dtos;

public class ReferenceChartDto {

    private String id;

    private String name;

    private String filePath;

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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

}
