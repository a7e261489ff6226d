/*
 * Carries an indicator's id, the id of its reference chart and its file paths; unlike
 * IndicatorEntity it holds the chart only as an id and has no project link.
 */
package com.quarorex.backend.data.dtos;

import java.util.Set;

public class IndicatorDto {

    private String id;

    private String referenceChartId;

    private Set<String> filePaths;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReferenceChartId() {
        return referenceChartId;
    }

    public void setReferenceChartId(String referenceChartId) {
        this.referenceChartId = referenceChartId;
    }

    public Set<String> getFilePaths() {
        return filePaths;
    }

    public void setFilePaths(Set<String> filePaths) {
        this.filePaths = filePaths;
    }

}
