/*
 * States a project can be in, stored by name in ProjectEntity.
 */
package com.quarorex.backend.data.enums;

public enum Status {
    LOADING,
    FINISHED,
    ERROR
}
