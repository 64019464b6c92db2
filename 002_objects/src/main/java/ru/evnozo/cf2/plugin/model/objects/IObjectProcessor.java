/*
 * Declares the operations on CObject entities: moving, adding, deleting and updating objects, and
 * hiding or showing a parameter for an object. Most operations come both in an id-only form and in
 * forms that take a Hibernate Session from the caller, so several steps can share one session. The
 * id-only add returns a Long, while the session adds return the CObject. Every method declares
 * throws Throwable, so callers must catch or rethrow it.
 */
package ru.evnozo.cf2.plugin.model.objects;

import org.hibernate.Session;

public interface IObjectProcessor {

    void moveObject(Long objectId, Long targetParentId) throws Throwable;

    Long addObject(Long parentId, Long hierarchyElementId, String name, String techNumber, String description) throws Throwable;

    CObject addObjectInSessionContext(Session session, Long parentId, Long hierarchyElementId, String name, String techNumber, String description) throws Throwable;

    CObject addObjectInSessionContextQuickly(Session session, Long parentId, Long hierarchyElementId, String name, String techNumber, String description) throws Throwable;

    void deleteObject(Long classId) throws Throwable;

    void deleteObjectInTransactionContext(Session session, Long objectId) throws Throwable;

    void updateObject(Long objectId, String name, String techNumber, String description) throws Throwable;

    void updateObjectInSession(Session session, Long objectId, String name, String techNumber, String description) throws Throwable;

    void updateObjectInTransactionContext(Session session, Long objectId, String name, String techNumber, String description) throws Throwable;

    void hideParameter(Long objectId, Long parameterId) throws Throwable;

    void hideParameterInSessionContext(Session session, Long objectId, Long parameterId) throws Throwable;

    void hideParameterInTransactionContext(Session session, Long objectId, Long parameterId) throws Throwable;

    void showParameter(Long objectId, Long parameterId) throws Throwable;

    void showParameterInSessionContext(Session session, Long objectId, Long parameterId) throws Throwable;

    /**
     * Takes the parent and hierarchy element as loaded entities, where addObjectInSessionContext
     * takes their ids.
     */
    CObject quicklyAddObjectInTransactionContext(Session session, CObject parent, HierarchyElement hierarchyElement, String name, String techNumber, String description) throws Throwable;

    /**
     * Takes object and parameter entities, where the other hide forms take ids.
     */
    void hideParameterInTransactionContextQuckly(Session session, CObject obj, Parameter param) throws Throwable;

}
