/*
 * Maps DBObject subclasses to table names and runs post-restore and table-clearing steps on a
 * caller-supplied Session.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.Map;

import org.hibernate.Session;

public interface ISpecificDB {

    Map<Class<? extends DBObject>, String> getTableNames();

    void postRestore(Session session);

    void clearTables(Session session) throws Exception;
}
