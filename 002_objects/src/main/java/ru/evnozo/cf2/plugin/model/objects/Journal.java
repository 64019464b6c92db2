/*
 * Journal entry holding a user string and a data string, identified by a JournalCompositeKey;
 * equality and hashing use that key alone.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.io.Serializable;
import java.util.Objects;

public class Journal implements Serializable {

    private JournalCompositeKey id;

    private String jnUser;

    private String jnData;

    public JournalCompositeKey getId() {
        return id;
    }

    public void setId(JournalCompositeKey id) {
        this.id = id;
    }

    public String getJnUser() {
        return jnUser;
    }

    public void setJnUser(String jnUser) {
        this.jnUser = jnUser;
    }

    public String getJnData() {
        return jnData;
    }

    public void setJnData(String jnData) {
        this.jnData = jnData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Journal journal = (Journal) o;
        // id must be set before equals runs on this entry, since id.equals is called directly;
        // hashCode via Objects.hash accepts a null id.
        return id.equals(journal.id);
    }

    @Override
    public int hashCode() {

        return Objects.hash(id);
    }
}
