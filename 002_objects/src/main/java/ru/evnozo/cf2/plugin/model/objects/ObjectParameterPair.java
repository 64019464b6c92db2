/*
 * Pairs an object with a parameter as a value whose equality and hash depend only on the ids of
 * the two parts. A missing part, or a part whose id is null, is handled the same way in both
 * equals and hashCode.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.Objects;

public class ObjectParameterPair {

    private CObject object;
    private Parameter parameter;

    public ObjectParameterPair(CObject object, Parameter parameter) {
        this.object = object;
        this.parameter = parameter;
    }

    public CObject getObject() {
        return object;
    }

    public Parameter getParameter() {
        return parameter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObjectParameterPair that = (ObjectParameterPair) o;

        // A pair with a null object matches only pairs whose object is also null, but never a pair
        // whose object merely has a null id.
        if (object != null) {
            if (that.object == null) return false;
            // Ids not yet assigned (null) are compared like any other value, as in hashCode.
            if (!Objects.equals(object.getId(), that.object.getId())) return false;
        } else {
            if (that.object != null) return false;
        }

        if (parameter != null) {
            if (that.parameter == null) return false;
            if (!Objects.equals(parameter.getId(), that.parameter.getId())) return false;
        } else {
            if (that.parameter != null) return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = (object != null && object.getId() != null ? object.getId().hashCode() : 0);
        // Multiplying by 29 mixes the two id hashes, and a null part or null id counts as 0.
        result = 29 * result + (parameter != null && parameter.getId() != null ? parameter.getId().hashCode() : 0);
        return result;
    }
}
