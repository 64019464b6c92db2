/*
 * Carries the outcome of copying parameters: errors keyed by id and the ids of added parameters,
 * both stored and returned as the very collections passed in.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.Map;
import java.util.Set;

public class CopyParametersResult {
    private Map<Long, Throwable> copyErrors;
    private Set<Long> addedParameterIds;

    public CopyParametersResult(Map<Long, Throwable> copyErrors, Set<Long> addedParameterIds) {
        this.copyErrors = copyErrors;
        this.addedParameterIds = addedParameterIds;
    }

    public Set<Long> getAddedParameterIds() {
        return addedParameterIds;
    }
    public Map<Long, Throwable> getCopyErrors() {
        return copyErrors;
    }
}
