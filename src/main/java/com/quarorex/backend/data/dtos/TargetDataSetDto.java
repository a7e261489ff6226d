/*
 * Carries a target data set's id, file path and maxLength without its project link; maxLength is a
 * primitive long and stays 0 when never set.
 */
package com.quarorex.backend.data.dtos;

public class TargetDataSetDto {

    private String id;

    private String filePath;

    private long maxLength;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(long maxLength) {
        this.maxLength = maxLength;
    }

}
