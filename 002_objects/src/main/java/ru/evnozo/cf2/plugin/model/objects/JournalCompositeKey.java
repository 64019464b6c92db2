/*
 * Composite key for a journal entry built from object id, table name, time and action. Two keys
 * are equal only when all four fields are equal, and hashCode combines the same four.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class JournalCompositeKey implements Serializable {

    private Long jnObjectId;
    private String jnTable;
    /**
     * java.util.Date compares to the millisecond, so times differing by one millisecond give
     * different keys.
     */
    private Date jnTime;
    private String jnAction;

    public Long getJnObjectId() {
        return jnObjectId;
    }

    public void setJnObjectId(Long jnObjectId) {
        this.jnObjectId = jnObjectId;
    }

    public String getJnTable() {
        return jnTable;
    }

    public void setJnTable(String jnTable) {
        this.jnTable = jnTable;
    }

    public Date getJnTime() {
        return jnTime;
    }

    public void setJnTime(Date jnTime) {
        this.jnTime = jnTime;
    }

    public String getJnAction() {
        return jnAction;
    }

    public void setJnAction(String jnAction) {
        this.jnAction = jnAction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JournalCompositeKey that = (JournalCompositeKey) o;
        // Each field of this key is dereferenced directly, so all four must be non-null before
        // equals is called on it; hashCode accepts nulls.
        return jnObjectId.equals(that.jnObjectId) &&
                jnTable.equals(that.jnTable) &&
                jnTime.equals(that.jnTime) &&
                jnAction.equals(that.jnAction);
    }

    @Override
    public int hashCode() {

        return Objects.hash(jnObjectId, jnTable, jnTime, jnAction);
    }
}
