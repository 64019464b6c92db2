/*
 * Holds an object id and a parameter id, set only in the constructor, with equals and hashCode
 * over both so pairs can serve as hash map or set keys.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.Objects;

public class IdPair {

    private Long objectId;

    private Long parameterId;

    public IdPair(Long objectId, Long parameterId) {
        this.objectId = objectId;
        this.parameterId = parameterId;
    }

    public Long getObjectId() {
        return objectId;
    }

    public Long getParameterId() {
        return parameterId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison means a subclass instance never equals an IdPair.
        if (o == null || getClass() != o.getClass()) return false;
        IdPair idPair = (IdPair) o;
        return Objects.equals(objectId, idPair.objectId) &&
                Objects.equals(parameterId, idPair.parameterId);
    }

    @Override
    public int hashCode() {

        return Objects.hash(objectId, parameterId);
    }
}
