/*
 * Keeps the tree of HierarchyElement rows consistent through Hibernate by moving an element under
 * a new parent or to the top, adding an element of a given class, and deleting one. Adding and
 * deleting come in layers. A public method opens a session, the session-context method also begins
 * and commits a transaction, and the transaction-context method does the checks and writes inside
 * a transaction the caller owns. Moves and adds require that no two siblings share an element
 * class. When a lock plugin is supplied, moves and deletes require the element to be locked by the
 * current user, and adds lock the new element.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.text.MessageFormat;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.plugin.model.objects.locks.ILockPlugin;

/**
 * The lock plugin may be null; then move and delete skip the lock check and new elements are not
 * locked.
 */
public class HierarchyProcessor implements IHierarchyProcessor {

    private Logger log = LoggerFactory.getLogger(this.getClass().getName());
    /**
     * Messages for every EDBLogicError thrown here are looked up in this bundle by key, and keys
     * with placeholders are filled in with MessageFormat.
     */
    private IResourceBundleWrapper resourceBundle = ResourcesStorage.getBundle(this.getClass());
    /**
     * Supplies the sessions; the public entry points close the sessions they take from it.
     */
    private IDBObjects dbConnector;
    private ILockPlugin lockPlugin;

    public HierarchyProcessor(IDBObjects dbConnector, ILockPlugin lockPlugin) {
        this.lockPlugin = lockPlugin;
        this.dbConnector = dbConnector;
    }

    /**
     * Runs in its own session and transaction, and a null newParentId moves the element to the top
     * level. The checks run in this order: the element exists, its lock is held, the target
     * exists, no cycle is formed, and the class is unique at the target level. Then the parent is
     * set and flushed, and objects placed on the element are rechecked, so any failure rolls the
     * whole move back.
     */
    @Override
    public void moveHierarchyElement(Long movingElementId, Long newParentId) throws EDBLogicError {
        // Moving an element into itself is rejected before any session is opened; a move under its
        // own descendant is rejected once the target is read.
        if (movingElementId.equals(newParentId)) {
            throw new EDBLogicError(resourceBundle.getString("Processors_CantMoveObjectIntoItself"));
        }
        // Both stay null until opened, so the catch and finally blocks can tell how far setup got.
        Transaction transaction = null;
        Session session = null;
        try {
            session = dbConnector.getSession();
            transaction = session.beginTransaction();
            // Turns off auto-commit on the JDBC connection behind the session, as each
            // transactional method here does right after beginTransaction.
            session.doWork(connection -> connection.setAutoCommit(false));

            HierarchyElement movingElement = session.get(HierarchyElement.class, movingElementId);
            if (movingElement == null) {
                throw new EDBLogicError(MessageFormat.format(resourceBundle.getString("CantFindHierarchyElementByIdError"), movingElementId));
            }
            // With a lock plugin, the element must be locked by the current user before it can be
            // moved.
            if (lockPlugin != null && !lockPlugin.isLockedByMyself(movingElement)) {
                throw new EDBLogicError(resourceBundle.getString("Processors_CantMoveUnlockedObject"));
            }
            HierarchyElement newParent = null;
            if (!(newParentId == null)) {
                newParent = session.get(HierarchyElement.class, newParentId);
                if (newParent == null) {
                    throw new EDBLogicError(MessageFormat.format(resourceBundle.getString("HierarchyProcessor_CantFindTargetElement"), newParentId));
                }
                // Moving under one of its own descendants would close a parent cycle, so it is
                // rejected like a move into itself.
                DBUtils.checkNotMovedUnderItself(newParent, movingElementId);
                // Checked against the target's loaded child list. For example, if the target
                // already has a child of the same class other than the moving element, the move
                // fails.
                checkHierarchyElementClassUniqueForLevel(newParent, movingElement);
            } else {
                // For a top-level target, the class must be unique among parentless elements.
                checkHierarchyElementClassUniqueForTopLevel(session, movingElement);
            }
            movingElement.setParent(newParent);
            // Writes the new parent link inside the transaction before the attached objects are
            // checked, so the check queries see the moved state; a failed check still rolls it
            // back.
            session.flush();
            checkMoveAgainstExistingModel(movingElement, session);
            transaction.commit();
        } catch (EDBLogicError ex) {
            if (transaction != null && transaction.isActive()) {
                try {
                    transaction.rollback();
                } catch (Exception rollbackEx) {
                    log.error("Failed to rollback transaction {}", rollbackEx);
                }
            }
            throw ex; // Re-throw EDBLogicError as-is
        } catch (Exception ex) {
            if (transaction != null && transaction.isActive()) {
                try {
                    transaction.rollback();
                } catch (Exception rollbackEx) {
                    ex.addSuppressed(rollbackEx);
                }
            }
            throw new EDBLogicError("Failed to move hierarchy element", ex);
        } finally {
            // Closes the session on every outcome, including the rethrow paths.
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Checks the connection first, then uses a session that try-with-resources closes after the
     * element is committed, and returns only the new id.
     */
    @Override
    public Long addHierarchyElement(Long classId, Long parentId) throws Throwable {
        DBUtils.checkConnection(dbConnector);
        try (Session ses = dbConnector.getSession()) {
            HierarchyElement he = addHierarchyElementInSessionContext(ses, classId, parentId);
            return he.getId();
        }
    }

    /**
     * Validates class and parent before beginning a transaction, so a missing one fails with
     * nothing to roll back; the transaction-context call repeats these checks inside the
     * transaction. After commit the element is evicted and reloaded and the parent is reread, so
     * the caller's session holds the committed state.
     */
    @Override
    public HierarchyElement addHierarchyElementInSessionContext(Session session, Long classId, Long parentId) throws Throwable {
        COClass cl = session.get(COClass.class, classId);
        if (cl == null)
            throw new EDBLogicError(resourceBundle.getString("HierarchyProcessor_CantFindAddingElementClass"));
        HierarchyElement pr;
        if (parentId == null)
            pr = null;
        else {
            pr = session.get(HierarchyElement.class, parentId);
            if (pr == null) {
                throw new EDBLogicError(resourceBundle.getString("HierarchyProcessor_CantFindParentElement"));
            }
        }
        Transaction tx = session.beginTransaction();
        session.doWork(connection -> connection.setAutoCommit(false));
        try {
            HierarchyElement element = addHierarchyElementInTransactionContext(session, classId, parentId);
            tx.commit();
            // перечитываем элемент после фиксации транзакции
            session.evict(element);
            // session.load may return an uninitialized proxy that is fetched on first access, so
            // the session must stay open until the caller reads it.
            element = session.load(HierarchyElement.class, element.getId());
            if (pr != null)
                session.refresh(pr);
            return element;
        } catch (Throwable ex) {
            // Any failure, including the duplicate-class check, rolls the transaction back and is
            // rethrown unchanged.
            tx.rollback();
            throw ex;
        }
    }

    /**
     * Does the work in the caller's transaction and never commits. For example, if parent 5
     * already has a child of class 7, adding class 7 under 5 fails with a message naming the class
     * and the parent's class (or the root text at top level), while class 8 is saved.
     */
    @Override
    public HierarchyElement addHierarchyElementInTransactionContext(Session session, Long classId, Long parentId) throws Throwable {
        COClass cl = session.get(COClass.class, classId);
        if (cl == null)
            throw new EDBLogicError(resourceBundle.getString("HierarchyProcessor_CantFindAddingElementClass"));
        HierarchyElement pr;
        if (parentId == null)
            pr = null;
        else {
            pr = session.get(HierarchyElement.class, parentId);
            if (pr == null) {
                throw new EDBLogicError(resourceBundle.getString("HierarchyProcessor_CantFindParentElement"));
            }
        }
        List lst = null;
        // When no parent is given, the siblings are the parentless elements; otherwise they are
        // the parent's direct children.
        if (parentId == null)
            lst = session.createQuery("from HierarchyElement as he where he.parent is null").list();
        else
            lst = session.createQuery("from HierarchyElement as he where he.parent.id =:id").setParameter("id", parentId).list();
        for (Object obj : lst) {
            HierarchyElement he = (HierarchyElement) obj;
            if (he.getElementClass().getId().equals(classId))
                throw new EDBLogicError(
                        MessageFormat.format(resourceBundle.getString("HierarchyProcessor_DuplicateHierarchyElement"),
                                cl.getName(),
                                pr == null ? resourceBundle.getString("HierarchyRoot") : pr.getElementClass().getName()));
        }
        HierarchyElement he = new HierarchyElement();
        he.setParent(pr);
        he.setElementClass(cl);
        session.save(he);
        // The new element is locked for the current user, which move and delete later require.
        if (lockPlugin != null) lockPlugin.lock(he);
        he = session.load(HierarchyElement.class, he.getId());
        return he;
    }

    /**
     * Follows the same path as addHierarchyElement: a checked connection, its own session, and the
     * id of the committed element.
     */
    public Long addHierarchyElementQuickly(Long classId, Long parentId) throws Throwable {
        DBUtils.checkConnection(dbConnector);
        try (Session ses = dbConnector.getSession()) {
            HierarchyElement he = addHierarchyElementInSessionContext(ses, classId, parentId);
            return he.getId();
        }
    }

    /**
     * Uses the same validation, transaction and rollback as addHierarchyElementInSessionContext,
     * but returns the element right after commit without evicting it, reloading it or refreshing
     * the parent.
     */
    public HierarchyElement addHierarchyElementInSessionContextQuickly(Session session, Long classId, Long parentId) throws Throwable {
        COClass cl = session.get(COClass.class, classId);
        if (cl == null)
            throw new EDBLogicError(resourceBundle.getString("HierarchyProcessor_CantFindAddingElementClass"));
        HierarchyElement pr;
        if (parentId == null)
            pr = null;
        else {
            pr = session.get(HierarchyElement.class, parentId);
            if (pr == null) {
                throw new EDBLogicError(resourceBundle.getString("HierarchyProcessor_CantFindParentElement"));
            }
        }
        Transaction tx = session.beginTransaction();
        session.doWork(connection -> connection.setAutoCommit(false));
        try {
            HierarchyElement element = addHierarchyElementInTransactionContext(session, classId, parentId);
            tx.commit();
            return element;
        } catch (Throwable ex) {
            tx.rollback();
            throw ex;
        }
    }

    /**
     * Repeats the transaction-context add step by step and, unlike it, refreshes the parent inside
     * the caller's transaction after the save.
     */
    public HierarchyElement addHierarchyElementInTransactionContextQuickly(Session session, Long classId, Long parentId) throws Throwable {
        COClass cl = session.get(COClass.class, classId);
        if (cl == null)
            throw new EDBLogicError(resourceBundle.getString("HierarchyProcessor_CantFindAddingElementClass"));
        HierarchyElement pr;
        if (parentId == null)
            pr = null;
        else {
            pr = session.get(HierarchyElement.class, parentId);
            if (pr == null) {
                throw new EDBLogicError(resourceBundle.getString("HierarchyProcessor_CantFindParentElement"));
            }
        }
        List lst = null;
        if (parentId == null)
            lst = session.createQuery("from HierarchyElement as he where he.parent is null").list();
        else
            lst = session.createQuery("from HierarchyElement as he where he.parent.id =:id").setParameter("id", parentId).list();
        for (Object obj : lst) {
            HierarchyElement he = (HierarchyElement) obj;
            if (he.getElementClass().getId().equals(classId))
                throw new EDBLogicError(
                        MessageFormat.format(resourceBundle.getString("HierarchyProcessor_DuplicateHierarchyElement"),
                                cl.getName(),
                                pr == null ? resourceBundle.getString("HierarchyRoot") : pr.getElementClass().getName()));
        }
        HierarchyElement he = new HierarchyElement();
        he.setParent(pr);
        he.setElementClass(cl);
        session.save(he);
        if (lockPlugin != null) lockPlugin.lock(he);
        he = session.load(HierarchyElement.class, he.getId());
        if (pr != null)
            session.refresh(pr);
        return he;
    }

    /**
     * Runs in its own session and transaction. A rollback failure is only logged at debug level,
     * so the original error is what propagates.
     */
    @Override
    public void deleteHierarchyElement(Long id) throws Throwable {
        DBUtils.checkConnection(dbConnector);
        try (Session ses = dbConnector.getSession()) {
            Transaction tx = ses.beginTransaction();
            ses.doWork(connection -> connection.setAutoCommit(false));
            try {
                deleteHierarchyElementInTransactionContext(ses, id);
                tx.commit();
            } catch (Throwable ex) {
                try {
                    tx.rollback();
                } catch (Throwable ex2) {
                    log.debug(ex2.toString());
                }
                throw ex;
            }
        }
    }

    /**
     * Refuses, in order, a missing element, one with child elements, one not locked by the current
     * user when a lock plugin is set, and one that still has objects attached. Only then is the
     * element deleted.
     */
    @Override
    public void deleteHierarchyElementInTransactionContext(Session session, Long id) throws Throwable {
        HierarchyElement he = session.get(HierarchyElement.class, id);
        if (he == null) {
            throw new EDBLogicError(resourceBundle.getString("HierarchyProcessor_CantFindDeletingElement"));
        }
        if (!he.getChilds().isEmpty()) {
            throw new EDBLogicError(resourceBundle.getString("Processors_CantDeleteObjectWithChilds"));
        }
        if (lockPlugin != null && !lockPlugin.isLockedByMyself(he)) {
            throw new EDBLogicError(resourceBundle.getString("Processors_CantDeleteUnlockedObject"));
        }
        List lst = session.createQuery("from CObject as obj where obj.hierarchyElement.id = :id").setParameter("id", id).list();
        if (!lst.isEmpty()) {
            throw new EDBLogicError(resourceBundle.getString("HierarchyProcessor_CantDeleteElementObjectsExists"));
        }
        // After deleting, the element is also removed from the parent's in-memory child list, so
        // the loaded parent no longer lists it in this session.
        session.delete(he);
        if (he.getParent() != null) {
            he.getParent().getChilds().remove(he);
        }
    }

    /**
     * Rechecks each object attached to the moved element: parentless objects against the top-level
     * rules, nested ones against the element's new position. Any failure is replaced by one
     * message carrying the object's full path, which drops the original detail.
     */
    private void checkMoveAgainstExistingModel(HierarchyElement el, Session ses) {
        List lst = ses.createQuery("from CObject as co where co.hierarchyElement.id = :id").setParameter("id", el.getId()).list();
        for (Object obj : lst) {
            CObject co = (CObject) obj;
            CObject prnt = co.getParent();
            try {
                if (prnt == null)
                    DBUtils.checkObjectCanBeAtTopLevel(co, ses);
                else
                    DBUtils.checkObjectCanBeNestedIn(co, el);
            } catch (EDBLogicError dbl) {
                throw new EDBLogicError(
                        MessageFormat.format(
                                resourceBundle.getString("HierarchyElement_CantMoveObjectInvalid"),
                                DBUtils.fullObjectPath(co)));
            }
        }
    }

    /**
     * Compares against every other top-level element; the moving one, when it is already at the
     * top, does not clash with itself.
     */
    private void checkHierarchyElementClassUniqueForTopLevel(Session ses, HierarchyElement movingElement) {
        List hl = ses.createQuery("from HierarchyElement where parent is null").list();
        for (Object aHl : hl) {
            HierarchyElement h = (HierarchyElement) aHl;
            // Using != is enough to skip the moving element, because one session returns a single
            // instance per row.
            if (h != movingElement && h.getElementClass().getId().equals(movingElement.getElementClass().getId()))
                throw new EDBLogicError(MessageFormat.format(resourceBundle.getString("HierarchyElement_DuplicateHierarchyElementAtTopLevel"), movingElement.getElementClass().getName()));
        }
    }

    /**
     * Uses the parent's loaded child list, not a query; the moving element itself is skipped.
     */
    private void checkHierarchyElementClassUniqueForLevel(HierarchyElement pr, HierarchyElement movingElement) {
        for (HierarchyElement cld : pr.getChilds()) {
            // If the element already sits under this parent, it is in the list and skipped, so
            // moving it to its current parent passes this check.
            if (cld != movingElement && cld.getElementClass().getId().equals(movingElement.getElementClass().getId()))
                throw new EDBLogicError(MessageFormat.format(resourceBundle.getString("HierarchyProcessor_DuplicateHierarchyElement"), movingElement.getElementClass().getName(), pr.getElementClass().getName()));
        }
    }

}
