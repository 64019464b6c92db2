/*
 * Declares the hierarchy-tree operations: a move, an add in three forms (own session, caller's
 * session, caller's transaction) and a delete in two (own session, caller's transaction), all
 * declared to throw Throwable.
 */
package ru.evnozo.cf2.plugin.model.objects;

import org.hibernate.Session;

public interface IHierarchyProcessor {

    void moveHierarchyElement(Long movingElementId, Long newParentId) throws Throwable;

    Long addHierarchyElement(Long classId, Long parentId) throws Throwable;

    HierarchyElement addHierarchyElementInSessionContext(Session session, Long classId, Long parentId) throws Throwable;

    HierarchyElement addHierarchyElementInTransactionContext(Session session, Long classId, Long parentId) throws Throwable;

    void deleteHierarchyElement(Long id) throws Throwable;

    void deleteHierarchyElementInTransactionContext(Session session, Long id) throws Throwable;

}
