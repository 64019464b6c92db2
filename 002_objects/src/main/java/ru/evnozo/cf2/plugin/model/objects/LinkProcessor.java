/*
 * Creates, deletes, queries and edits links of three shapes (object-to-object, object-to-parameter
 * and parameter-to-parameter), stored through Hibernate. Each end is either a concrete CObject or
 * a COClass. Session-less add methods open a session from the connector and start a transaction.
 * They then reload the ends, check locks, property-group rules and duplicates, save the link and
 * one property row per descriptor property, and commit or roll back as one unit. The
 * InTransactionContext and InSessionContext variants work on a caller's session and reuse the same
 * private create, duplicate and rule helpers. A saved link that reports isLinkTemplate is expanded
 * into concrete links for the objects of its classes, inside the same transaction.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;
import org.hibernate.query.Query;

import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.plugin.model.objects.link.Link;
import ru.evnozo.cf2.plugin.model.objects.link.LinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.LinkProperty;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.locks.ILockPlugin;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2BooleanPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2FloatPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2IntegerPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2PropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2StringPropertyDescriptor;

public class LinkProcessor implements ILinkProcessor {

    /**
     * Localized bundle for this class; most error texts come from it, apart from the fixed
     * messages in the session-context add methods, addLinkInSessionContext and the typed
     * setPropertyValue.
     */
    private IResourceBundleWrapper resourceBundle = ResourcesStorage.getBundle(getClass());
    /**
     * Supplies sessions, the descriptor registry returned by getLinks (keyed by descriptor class),
     * and the property and parameter processors used for property-group and hidden-parameter
     * tests.
     */
    private IDBObjects dbConnector;
    /**
     * May be null; every lock test in this class first checks it, so without a plugin links can be
     * added, edited and deleted with no locks held.
     */
    private ILockPlugin lockPlugin;

    /**
     * Both collaborators are stored as given; lockPlugin may be null, dbConnector is used by every
     * database path.
     */
    public LinkProcessor(IDBObjects dbConnector, ILockPlugin lockPlugin) {
        this.lockPlugin = lockPlugin;
        this.dbConnector = dbConnector;
    }

    /**
     * Creates a link between two concrete objects and returns the new link id. A fresh instance of
     * linkClass serves as the descriptor, read only for its endpoint rules, duplicate policy and
     * property list. Ends are reloaded by id in a new session so all checks see the current
     * database rows. The link and its property rows are committed together, or rolled back with
     * the original exception rethrown.
     */
    @Override
    public Long addObjectToObjectLink(CObject fromObject, CObject toObject, Class<? extends O2OLinkDescriptor> linkClass) throws Throwable {
        checkCreateLinkParameter(fromObject, "fromObject");
        checkCreateLinkParameter(toObject, "toObject");
        checkCreateLinkParameter(linkClass, "linkClass");

        O2OLinkDescriptor desc;
        try {
            // newInstance needs an accessible no-argument constructor; any reflective failure is
            // wrapped as a logic error before a session is opened.
            desc = linkClass.newInstance();
        } catch (Throwable ex) {
            throw new EDBLogicError(ex);
        }

        // Runs before the session is opened, so a failure here leaves no transaction to roll back.
        DBUtils.checkConnection(dbConnector);
        // try-with-resources closes the session after commit or rollback, including when the
        // exception is rethrown.
        try (Session ses = dbConnector.getSession()) {
            Transaction tx = ses.beginTransaction();
            // Turns off auto-commit on the JDBC connection behind the session, so each statement
            // below stays inside tx until the explicit commit or rollback.
            ses.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });

            try {
                // Only the ids of the caller's objects are used; the session copies replace them,
                // and a missing id aborts with CantFindObjectByIdError.
                fromObject = refreshObjectInSession(ses, fromObject.getId());
                toObject = refreshObjectInSession(ses, toObject.getId());

                // Both ends must be locked by the current user. The from end is tested first, so
                // when neither is locked only the from-object message is reported.
                if (lockPlugin != null) {
                    checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
                    checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
                }

                // A null endpoint rule on the descriptor accepts any object; otherwise the object
                // must own a property group of that class.
                checkObjectPropertyGroup(ses, fromObject, desc.getFromObject(), "LinkProcessor_InvalidFromObject");
                checkObjectPropertyGroup(ses, toObject, desc.getToObject(), "LinkProcessor_InvalidToObject");

                // In this overload the duplicate key is the two object ids plus the descriptor
                // class name stored in descriptorClassH; class ends are not considered.
                if (!desc.canBeDuplicate()) {
                    List lnkList = ses.createQuery("from O2OLink lnk where lnk.fromObject.id=:id1 and lnk.toObject.id=:id2 and lnk.descriptorClassH=:name")
                            .setParameter("id1", fromObject.getId())
                            .setParameter("id2", toObject.getId())
                            .setParameter("name", linkClass.getName()).list();
                    // Any existing row counts as a duplicate; the message names the descriptor and
                    // the full paths of both objects.
                    if (!lnkList.isEmpty()) {
                        throw new EDBLogicError(MessageFormat.format(
                                resourceBundle.getString("LinkProcessor_DuplicateO2OLink"), desc.getName(),
                                DBUtils.fullObjectPath(fromObject), DBUtils.fullObjectPath(toObject)));
                    }
                }

                // values is null, so each property row starts at its descriptor default.
                O2OLink link = createO2OLinkInTransactionContext(fromObject, toObject, desc, ses, null);

                // The id read below was assigned when the link was saved; commit makes the link
                // and its property rows visible together.
                tx.commit();

                return link.getId();
            } catch (Throwable ex) {
                tx.rollback();
                throw ex;
            }
        }

    }

    /**
     * Creates an object-to-object link whose ends may each be a concrete object or a class, and
     * returns that link's id. The descriptor comes from the connector's registry, or a fresh
     * instance when not registered. When the saved link reports isLinkTemplate, concrete links are
     * also created for objects of its classes in the same transaction. One commit therefore covers
     * the first link and all its expansions, and one rollback removes them all.
     */
    @Override
    public Long addObjectToObjectLink(DBObject fromObject, DBObject toObject, Class<? extends O2OLinkDescriptor> linkClass) throws Throwable {
        checkCreateLinkParameter(fromObject, "fromObject");
        checkCreateLinkParameter(toObject, "toObject");
        checkCreateLinkParameter(linkClass, "linkClass");

        // Only COClass and CObject ends are accepted; anything else fails before a session is
        // opened.
        checkLinkObject(fromObject);
        checkLinkObject(toObject);

        O2OLinkDescriptor desc;
        try {
            // A registry miss falls back to instantiating linkClass, so unregistered descriptors
            // still work here. A failed cast or construction is wrapped as a logic error.
            desc = (O2OLinkDescriptor) dbConnector.getLinks().get(linkClass);
            if (desc == null) {
                desc = linkClass.newInstance();
            }
        } catch (Throwable ex) {
            throw new EDBLogicError(ex);
        }
        DBUtils.checkConnection(dbConnector);
        try (Session ses = dbConnector.getSession()) {
            Transaction tx = ses.beginTransaction();
            ses.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });

            try {
                // Reloads each end through DBUtils, keeping its kind; a null result aborts with
                // CantFindObjectByIdError for the original id.
                fromObject = refreshDBObjectInSession(ses, fromObject);
                toObject = refreshDBObjectInSession(ses, toObject);

                if (lockPlugin != null) {
                    checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
                    checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
                }

                checkObjectPropertyGroup(ses, fromObject, desc.getFromObject(), "LinkProcessor_InvalidFromObject");
                checkObjectPropertyGroup(ses, toObject, desc.getToObject(), "LinkProcessor_InvalidToObject");

                // Unlike the CObject overload, this test tells class ends from object ends and is
                // skipped entirely when the descriptor allows duplicates.
                if (hasDuplicateO2OLink(ses, fromObject, toObject, desc)) {
                    throw new EDBLogicError(MessageFormat.format(
                            resourceBundle.getString("LinkProcessor_DuplicateO2OLink"), desc.getName(),
                            DBUtils.getObjectPath(fromObject),
                            DBUtils.getObjectPath(toObject)));
                }

                // Saved with default property values; the expansion below reuses desc, so
                // generated links carry defaults too.
                O2OLink link = createO2OLinkInTransactionContext(fromObject, toObject, desc, ses, null);
                if (link.isLinkTemplate()) {
                    // A null class id means that end is a concrete object.
                    Long fromClassId = link.getFromClass() != null ? link.getFromClass().getId() : null;
                    Long toClassId = link.getToClass() != null ? link.getToClass().getId() : null;
                    // Chooses between a cross product and per-object self-links. Example: from
                    // class 5 to class 9 crosses all class-5 objects with all class-9 objects.
                    // From class 5 to one object crosses all class-5 objects with that single
                    // object. From class 7 to class 7 takes the else branch and links each class-7
                    // object to itself.
                    if (!(Objects.equals(fromClassId, toClassId)) || fromClassId == null) {
                        List<CObject> fromObjects;
                        if (fromClassId != null) {
                            fromObjects = getAllObjectsByClass(ses, fromClassId);
                        } else {
                            // With an object as the from end, the cross product has exactly one
                            // from element, that object.
                            fromObjects = new ArrayList<>();
                            fromObjects.add(link.getFromObject());
                        }
                        List<CObject> toObjects;
                        if (toClassId != null) {
                            toObjects = getAllObjectsByClass(ses, toClassId);
                        } else {
                            toObjects = new ArrayList<>();
                            toObjects.add(link.getToObject());
                        }
                        // Pairs failing a property-group rule or already linked are skipped, but
                        // an unlocked object throws, and that rolls back the first link as well.
                        addO2OLinks(ses, fromObjects, toObjects, desc);
                    } else {
                        // Same class on both ends: each object of the class is linked to itself,
                        // not to the other objects of the class.
                        List<CObject> objects = getAllObjectsByClass(ses, fromClassId);
                        addO2OLinks(ses, objects, desc);
                    }
                }
                tx.commit();

                return link.getId();
            } catch (Throwable ex) {
                tx.rollback();
                throw ex;
            }
        }
    }

    /**
     * Deletes one object-to-object link by id, in its own session and transaction. A null id fails
     * before any database work. An unknown id fails with the link class name and the id in the
     * message.
     */
    @Override
    public void deleteObjectToObjectLink(Long id) throws Throwable {
        if (id == null) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_DeleteLinkError")
                    + ' '
                    + resourceBundle.getString("LinkProcessor_DeletingLinkUndefined"));
        }
        DBUtils.checkConnection(dbConnector);
        try (Session ses = dbConnector.getSession()) {
            Transaction tx = ses.beginTransaction();
            ses.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });
            try {
                O2OLink link = ses.get(O2OLink.class, id);
                if (link == null) {
                    throw new EDBLogicError(
                            resourceBundle.getString("LinkProcessor_DeleteLinkError")
                            + ' '
                            + MessageFormat.format(
                                    resourceBundle.getString("CantFindLinkByIdError"),
                                    O2OLink.class.getSimpleName(), id));
                }
                // Refused only when neither end is locked by the current user; a lock on either
                // end is enough to delete.
                if (lockPlugin != null
                        && !lockPlugin.isLockedByMyself(link.getFrom())
                        && !lockPlugin.isLockedByMyself(link.getTo())) {
                    throw new EDBLogicError(
                            resourceBundle.getString("LinkProcessor_DeleteLinkError")
                            + ' '
                            + resourceBundle.getString("LinkProcessor_CantDeleteUnlockedLink"));
                }
                ses.delete(link);
                tx.commit();
            } catch (Throwable ex) {
                tx.rollback();
                throw ex;
            }
        }
    }

    /**
     * Same checks and delete as deleteObjectToObjectLink, but on the caller's session. It still
     * begins and commits, or rolls back, its own transaction there, so the delete is committed
     * when this returns. The session stays open for the caller.
     */
    @Override
    public void deleteO2OLinkInSessionContext(Session session, Long linkId) throws Throwable {
        if (linkId == null) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_DeleteLinkError")
                    + ' '
                    + resourceBundle.getString("LinkProcessor_DeletingLinkUndefined"));
        }
        Transaction tx = session.beginTransaction();
        session.doWork(new Work() {
            @Override
            public void execute(Connection connection) throws SQLException {
                connection.setAutoCommit(false);
            }
        });
        try {
            O2OLink link = session.get(O2OLink.class, linkId);
            if (link == null) {
                throw new EDBLogicError(
                        resourceBundle.getString("LinkProcessor_DeleteLinkError")
                        + ' '
                        + MessageFormat.format(
                                resourceBundle.getString("CantFindLinkByIdError"),
                                O2OLink.class.getSimpleName(), linkId));
            }
            if (lockPlugin != null
                    && !lockPlugin.isLockedByMyself(link.getFrom())
                    && !lockPlugin.isLockedByMyself(link.getTo())) {
                throw new EDBLogicError(
                        resourceBundle.getString("LinkProcessor_DeleteLinkError")
                        + ' '
                        + resourceBundle.getString("LinkProcessor_CantDeleteUnlockedLink"));
            }
            session.delete(link);
            tx.commit();
        } catch (Throwable ex) {
            tx.rollback();
            throw ex;
        }
    }

    /**
     * Creates a link from a concrete object to a parameter of another concrete object, and returns
     * its id. The flow matches the CObject object-to-object overload, with the parameter also
     * reloaded by id and tested against the descriptor's parameter rule. Only the two objects are
     * lock-checked, not the parameter.
     */
    @Override
    public Long addObjectToParameterLink(CObject fromObject, CObject toObject, Parameter toParameter,
            Class<? extends O2PLinkDescriptor> linkClass) throws Throwable {
        checkCreateLinkParameter(fromObject, "fromObject");
        checkCreateLinkParameter(toObject, "toObject");
        checkCreateLinkParameter(toParameter, "toParameter");
        checkCreateLinkParameter(linkClass, "linkClass");

        O2PLinkDescriptor desc;
        try {
            desc = linkClass.newInstance();
        } catch (Throwable ex) {
            throw new EDBLogicError(ex);
        }
        DBUtils.checkConnection(dbConnector);
        try (Session ses = dbConnector.getSession()) {
            Transaction tx = ses.beginTransaction();
            ses.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });
            try {
                fromObject = refreshObjectInSession(ses, fromObject.getId());
                toObject = refreshObjectInSession(ses, toObject.getId());
                // A missing parameter row raises CantFindParameterByIdError under the create-error
                // prefix.
                toParameter = refreshParameterInSession(ses, toParameter.getId());

                if (lockPlugin != null) {
                    checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
                    checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
                }

                checkObjectPropertyGroup(ses, fromObject, desc.getFromObject(), "LinkProcessor_InvalidFromObject");
                checkObjectPropertyGroup(ses, toObject, desc.getToObject(), "LinkProcessor_InvalidToObject");
                // The parameter rule is evaluated with toObject, because for a concrete object the
                // parameter's property group is resolved per owning object.
                checkParameterPropertyGroup(ses, toObject, toParameter, desc.getToParameter(), "LinkProcessor_InvalidToParameter");

                // Duplicate key: from object id, to object id, to parameter id and descriptor
                // class name.
                if (!desc.canBeDuplicate()) {
                    List lnkList = ses.createQuery("from O2PLink lnk where lnk.fromObject.id=:id1 and lnk.toObject.id=:id2 and lnk.toParameter.id=:id3 and lnk.descriptorClassH=:name")
                            .setParameter("id1", fromObject.getId())
                            .setParameter("id2", toObject.getId())
                            .setParameter("id3", toParameter.getId())
                            .setParameter("name", linkClass.getName()).list();
                    if (!lnkList.isEmpty()) {
                        throw new EDBLogicError(MessageFormat.format(
                                resourceBundle.getString("LinkProcessor_DuplicateO2PLink"), desc.getName(),
                                DBUtils.fullObjectPath(fromObject), toParameter.getName(), DBUtils.fullObjectPath(toObject)));
                    }
                }

                // Built inline rather than through createO2PLinkInTransactionContext. The stored
                // descriptor class is linkClass, and the link is saved before its property rows so
                // they can reference it.
                O2PLink link = new O2PLink();
                link.setDescriptorClass(linkClass);
                link.setFromObject(fromObject);
                link.setToParameter(toParameter);
                link.setToObject(toObject);
                ses.save(link);

                // One row per descriptor property, each holding the descriptor default.
                for (CF2PropertyDescriptor propertyDesc : desc.getProperties().values()) {
                    LinkProperty property = createDefaultPropertyValue(propertyDesc);
                    property.setO2pLink(link);
                    ses.save(property);
                }

                tx.commit();

                return link.getId();
            } catch (Throwable ex) {
                tx.rollback();
                throw ex;
            }
        }

    }

    /**
     * Class-or-object counterpart of the previous overload, for object-to-parameter links. The
     * descriptor is always instantiated from linkClass, with no registry lookup. A link reporting
     * isLinkTemplate is expanded with the same parameter on each matching target object. Targets
     * where that parameter is hidden, where the property groups are missing or where the link
     * already exists are skipped.
     */
    @Override
    public Long addObjectToParameterLink(DBObject fromObject, DBObject toObject, Parameter toParameter,
            Class<? extends O2PLinkDescriptor> linkClass) throws Throwable {
        checkCreateLinkParameter(fromObject, "fromObject");
        checkCreateLinkParameter(toObject, "toObject");
        checkCreateLinkParameter(toParameter, "toParameter");
        checkCreateLinkParameter(linkClass, "linkClass");

        checkLinkObject(fromObject);
        checkLinkObject(toObject);

        O2PLinkDescriptor desc;
        try {
            desc = linkClass.newInstance();
        } catch (Throwable ex) {
            throw new EDBLogicError(ex);
        }

        DBUtils.checkConnection(dbConnector);
        try (Session ses = dbConnector.getSession()) {
            Transaction tx = ses.beginTransaction();
            ses.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });
            try {
                fromObject = refreshDBObjectInSession(ses, fromObject);
                toObject = refreshDBObjectInSession(ses, toObject);
                toParameter = refreshParameterInSession(ses, toParameter.getId());

                if (lockPlugin != null) {
                    checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
                    checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
                }

                checkObjectPropertyGroup(ses, fromObject, desc.getFromObject(), "LinkProcessor_InvalidFromObject");
                checkObjectPropertyGroup(ses, toObject, desc.getToObject(), "LinkProcessor_InvalidToObject");
                // For a class end the parameter's own group definitions decide; for an object end
                // the property processor resolves the group for that object and parameter.
                checkParameterPropertyGroup(ses, toObject, toParameter, desc.getToParameter(), "LinkProcessor_InvalidToParameter");

                if (hasDuplicateO2PLink(ses, fromObject, toObject, toParameter, desc)) {
                    throw new EDBLogicError(MessageFormat.format(
                            resourceBundle.getString("LinkProcessor_DuplicateO2PLink"), desc.getName(),
                            DBUtils.getObjectPath(fromObject),
                            toParameter.getName(), DBUtils.getObjectPath(toObject)));
                }

                O2PLink link = createO2PLinkInTransactionContext(fromObject, toObject, toParameter, desc, ses, null);

                if (link.isLinkTemplate()) {
                    Long fromClassId = link.getFromClass() != null ? link.getFromClass().getId() : null;
                    Long toClassId = link.getToClass() != null ? link.getToClass().getId() : null;
                    // Same branch choice as the object-to-object overload; toParameter stays fixed
                    // across every generated link.
                    if (!(Objects.equals(fromClassId, toClassId)) || fromClassId == null) {
                        List<CObject> fromObjects;
                        if (fromClassId != null) {
                            fromObjects = getAllObjectsByClass(ses, fromClassId);
                        } else {
                            fromObjects = new ArrayList<>();
                            fromObjects.add(link.getFromObject());
                        }
                        List<CObject> toObjects;
                        if (toClassId != null) {
                            toObjects = getAllObjectsByClass(ses, toClassId);
                        } else {
                            toObjects = new ArrayList<>();
                            toObjects.add(link.getToObject());
                        }
                        addO2PLinks(ses, fromObjects, toObjects, toParameter, desc);
                    } else {
                        List<CObject> objects = getAllObjectsByClass(ses, fromClassId);
                        addO2PLinks(ses, objects, toParameter, desc);
                    }
                }
                tx.commit();

                return link.getId();
            } catch (Throwable ex) {
                tx.rollback();
                throw ex;
            }
        }
    }

    /**
     * Wraps deleteO2PLinkInSessionContext in a fresh session and transaction, committing only when
     * lookup, lock test and delete all succeed.
     */
    @Override
    public void deleteObjectToParameterLink(Long id) throws Throwable {
        if (id == null) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_DeleteLinkError")
                    + ' '
                    + resourceBundle.getString("LinkProcessor_DeletingLinkUndefined"));
        }
        DBUtils.checkConnection(dbConnector);
        try (Session ses = dbConnector.getSession()) {
            Transaction tx = ses.beginTransaction();
            ses.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });
            try {
                deleteO2PLinkInSessionContext(id, ses);
                tx.commit();
            } catch (Throwable ex) {
                tx.rollback();
                throw ex;
            }
        }
    }

    /**
     * Deletes an object-to-parameter link on the caller's session without starting or committing a
     * transaction, so the row goes only when the caller commits. A null id, an unknown id and
     * unlocked ends fail as in deleteObjectToObjectLink.
     */
    @Override
    public void deleteO2PLinkInSessionContext(Long id, Session session) throws Throwable {
        if (id == null) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_DeleteLinkError")
                    + ' '
                    + resourceBundle.getString("LinkProcessor_DeletingLinkUndefined"));
        }
        DBUtils.checkConnection(dbConnector);
        O2PLink link = session.get(O2PLink.class, id);
        if (link == null) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_DeleteLinkError")
                    + ' '
                    + MessageFormat.format(
                            resourceBundle.getString("CantFindLinkByIdError"),
                            O2PLink.class.getSimpleName(), id));
        }
        if (lockPlugin != null
                && !lockPlugin.isLockedByMyself(link.getFrom())
                && !lockPlugin.isLockedByMyself(link.getTo())) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_DeleteLinkError")
                    + ' '
                    + resourceBundle.getString("LinkProcessor_CantDeleteUnlockedLink"));
        }
        session.delete(link);
    }

    /**
     * Creates a link from a parameter of one concrete object to a parameter of another, and
     * returns its id. Unlike the other CObject overloads, the descriptor must already be
     * registered with the connector; a missing entry fails with Link_DescClassNotFoundError. All
     * four ends are reloaded by id and both objects are lock-checked. Rules run in the order
     * from-object, from-parameter, to-object, to-parameter, so the first failing rule decides the
     * message.
     */
    @Override
    public Long addParameterToParameterLink(CObject fromObject, Parameter fromParameter, CObject toObject, Parameter toParameter,
            Class<? extends P2PLinkDescriptor> linkClass) throws Throwable {
        checkCreateLinkParameter(fromObject, "fromObject");
        checkCreateLinkParameter(fromParameter, "fromParameter");
        checkCreateLinkParameter(toObject, "toObject");
        checkCreateLinkParameter(toParameter, "toParameter");
        checkCreateLinkParameter(linkClass, "linkClass");

        P2PLinkDescriptor desc;
        try {
            // A failing lookup or wrong-type cast is wrapped here; a plain miss yields null and is
            // handled just below.
            desc = (P2PLinkDescriptor) dbConnector.getLinks().get(linkClass);
        } catch (Throwable ex) {
            throw new EDBLogicError(ex);
        }
        if (desc == null) {
            throw new EDBLogicError(MessageFormat.format(resourceBundle.getString("Link_DescClassNotFoundError"), linkClass.getName()));
        }
        DBUtils.checkConnection(dbConnector);
        try (Session ses = dbConnector.getSession()) {
            Transaction tx = ses.beginTransaction();
            ses.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });
            try {
                fromObject = refreshObjectInSession(ses, fromObject.getId());
                fromParameter = refreshParameterInSession(ses, fromParameter.getId());
                toObject = refreshObjectInSession(ses, toObject.getId());
                toParameter = refreshParameterInSession(ses, toParameter.getId());

                if (lockPlugin != null) {
                    checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
                    checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
                }

                checkObjectPropertyGroup(ses, fromObject, desc.getFromObject(), "LinkProcessor_InvalidFromObject");
                checkParameterPropertyGroup(ses, fromObject, fromParameter, desc.getFromParameter(), "LinkProcessor_InvalidFromParameter");
                checkObjectPropertyGroup(ses, toObject, desc.getToObject(), "LinkProcessor_InvalidToObject");
                checkParameterPropertyGroup(ses, toObject, toParameter, desc.getToParameter(), "LinkProcessor_InvalidToParameter");

                // Duplicate key: both object ids, both parameter ids and the descriptor class
                // name.
                if (!desc.canBeDuplicate()) {
                    List lnkList = ses.createQuery("from P2PLink lnk where lnk.fromObject.id=:id1 and lnk.fromParameter.id=:id2 and lnk.toObject.id=:id3 and lnk.toParameter.id=:id4 and lnk.descriptorClassH=:name")
                            .setParameter("id1", fromObject.getId())
                            .setParameter("id2", fromParameter.getId())
                            .setParameter("id3", toObject.getId())
                            .setParameter("id4", toParameter.getId())
                            .setParameter("name", linkClass.getName()).list();
                    if (!lnkList.isEmpty()) {
                        throw new EDBLogicError(MessageFormat.format(
                                resourceBundle.getString("LinkProcessor_DuplicateP2PLink"), desc.getName(),
                                fromParameter.getName(),
                                DBUtils.fullObjectPath(fromObject), toParameter.getName(), DBUtils.fullObjectPath(toObject)));
                    }
                }

                // Built inline, with linkClass as the stored descriptor class; saved before the
                // property rows that point at it.
                P2PLink link = new P2PLink();
                link.setDescriptorClass(linkClass);
                link.setFromObject(fromObject);
                link.setFromParameter(fromParameter);
                link.setToParameter(toParameter);
                link.setToObject(toObject);
                ses.save(link);

                for (CF2PropertyDescriptor propertyDesc : desc.getProperties().values()) {
                    LinkProperty property = createDefaultPropertyValue(propertyDesc);
                    property.setP2pLink(link);
                    ses.save(property);
                }

                tx.commit();

                return link.getId();
            } catch (Throwable ex) {
                tx.rollback();
                throw ex;
            }
        }
    }

    /**
     * Class-or-object counterpart for parameter-to-parameter links; the descriptor must be
     * registered. A link reporting isLinkTemplate is expanded with both parameters fixed. Pairs
     * are skipped where either parameter is hidden on its object, where a property-group rule
     * fails, or where the link already exists.
     */
    @Override
    public Long addParameterToParameterLink(DBObject fromObject, Parameter fromParameter, DBObject toObject, Parameter toParameter,
            Class<? extends P2PLinkDescriptor> linkClass) throws Throwable {
        checkCreateLinkParameter(fromObject, "fromObject");
        checkCreateLinkParameter(fromParameter, "fromParameter");
        checkCreateLinkParameter(toObject, "toObject");
        checkCreateLinkParameter(toParameter, "toParameter");
        checkCreateLinkParameter(linkClass, "linkClass");

        checkLinkObject(fromObject);
        checkLinkObject(toObject);

        P2PLinkDescriptor desc;
        try {
            desc = (P2PLinkDescriptor) dbConnector.getLinks().get(linkClass);
        } catch (Throwable ex) {
            throw new EDBLogicError(ex);
        }

        if (desc == null) {
            throw new EDBLogicError(MessageFormat.format(resourceBundle.getString("Link_DescClassNotFoundError"), linkClass.getName()));
        }
        DBUtils.checkConnection(dbConnector);

        try (Session ses = dbConnector.getSession()) {
            Transaction tx = ses.beginTransaction();
            ses.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });
            try {
                fromObject = refreshDBObjectInSession(ses, fromObject);
                fromParameter = refreshParameterInSession(ses, fromParameter.getId());
                toObject = refreshDBObjectInSession(ses, toObject);
                toParameter = refreshParameterInSession(ses, toParameter.getId());

                if (lockPlugin != null) {
                    checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
                    checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
                }

                checkObjectPropertyGroup(ses, fromObject, desc.getFromObject(), "LinkProcessor_InvalidFromObject");
                checkParameterPropertyGroup(ses, fromObject, fromParameter, desc.getFromParameter(), "LinkProcessor_InvalidFromParameter");
                checkObjectPropertyGroup(ses, toObject, desc.getToObject(), "LinkProcessor_InvalidToObject");
                checkParameterPropertyGroup(ses, toObject, toParameter, desc.getToParameter(), "LinkProcessor_InvalidToParameter");

                // Skipped when the descriptor allows duplicates; otherwise matches ends by kind
                // together with both parameter ids.
                if (hasDuplicateP2PLink(ses, fromObject, fromParameter, toObject, toParameter, desc)) {
                    throw new EDBLogicError(MessageFormat.format(
                            resourceBundle.getString("LinkProcessor_DuplicateP2PLink"), desc.getName(),
                            fromParameter.getName(),
                            DBUtils.getObjectPath(fromObject),
                            toParameter.getName(), DBUtils.getObjectPath(toObject)));
                }

                P2PLink link = createP2PLinkInTransactionContext(fromObject, fromParameter, toObject, toParameter, desc, ses, null);

                if (link.isLinkTemplate()) {
                    Long fromClassId = link.getFromClass() != null ? link.getFromClass().getId() : null;
                    Long toClassId = link.getToClass() != null ? link.getToClass().getId() : null;
                    // Example: from class 2 to class 2 links each class-2 object's fromParameter
                    // to its own toParameter. From class 2 to one object links every class-2
                    // object's fromParameter to that object's toParameter.
                    if (!(Objects.equals(fromClassId, toClassId)) || fromClassId == null) {
                        List<CObject> fromObjects;
                        if (fromClassId != null) {
                            fromObjects = getAllObjectsByClass(ses, fromClassId);
                        } else {
                            fromObjects = new ArrayList<>();
                            fromObjects.add(link.getFromObject());
                        }
                        List<CObject> toObjects;
                        if (toClassId != null) {
                            toObjects = getAllObjectsByClass(ses, toClassId);
                        } else {
                            toObjects = new ArrayList<>();
                            toObjects.add(link.getToObject());
                        }
                        addP2PLinks(ses, fromObjects, toObjects, fromParameter, toParameter, desc);
                    } else {
                        List<CObject> objects = getAllObjectsByClass(ses, fromClassId);
                        addP2PLinks(ses, objects, fromParameter, toParameter, desc);
                    }
                }
                tx.commit();

                return link.getId();
            } catch (Throwable ex) {
                tx.rollback();
                throw ex;
            }
        }
    }

    /**
     * Wraps deleteP2PLinkInSessionContext in a fresh session and transaction, rolling back if any
     * check fails.
     */
    @Override
    public void deleteParameterToParameterLink(Long linkId) throws Throwable {
        if (linkId == null) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_DeleteLinkError")
                    + ' '
                    + resourceBundle.getString("LinkProcessor_DeletingLinkUndefined"));
        }
        DBUtils.checkConnection(dbConnector);
        try (Session ses = dbConnector.getSession()) {
            Transaction tx = ses.beginTransaction();
            ses.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });
            try {
                deleteP2PLinkInSessionContext(linkId, ses);
                tx.commit();
            } catch (Throwable ex) {
                tx.rollback();
                throw ex;
            }
        }
    }

    /**
     * Deletes an already loaded link of any shape on the caller's session, with no transaction
     * handling and no id lookup. A null link is rejected with the not-found message, and the
     * either-end lock rule applies.
     */
    @Override
    public void deleteLinkInTransactionContext(Session session, Link link) throws Throwable {
        if (link == null) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_DeleteLinkError")
                    + ' '
                    + MessageFormat.format(
                            resourceBundle.getString("CantFindLinkByIdError"),
                            Link.class.getSimpleName(), link));
        }
        if (lockPlugin != null
                && !lockPlugin.isLockedByMyself(link.getFrom())
                && !lockPlugin.isLockedByMyself(link.getTo())) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_DeleteLinkError")
                    + ' '
                    + resourceBundle.getString("LinkProcessor_CantDeleteUnlockedLink"));
        }
        session.delete(link);

    }

    /**
     * Parameter-to-parameter counterpart of deleteO2PLinkInSessionContext: looks the link up by id
     * on the caller's session and deletes it without committing.
     */
    @Override
    public void deleteP2PLinkInSessionContext(Long linkId, Session session) throws Throwable {
        if (linkId == null) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_DeleteLinkError")
                    + ' '
                    + resourceBundle.getString("LinkProcessor_DeletingLinkUndefined"));
        }
        DBUtils.checkConnection(dbConnector);

        P2PLink link = session.get(P2PLink.class, linkId);
        if (link == null) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_DeleteLinkError")
                    + ' '
                    + MessageFormat.format(
                            resourceBundle.getString("CantFindLinkByIdError"),
                            P2PLink.class.getSimpleName(), linkId));
        }
        if (lockPlugin != null
                && !lockPlugin.isLockedByMyself(link.getFrom())
                && !lockPlugin.isLockedByMyself(link.getTo())) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_DeleteLinkError")
                    + ' '
                    + resourceBundle.getString("LinkProcessor_CantDeleteUnlockedLink"));
        }
        session.delete(link);
    }

    /**
     * Returns object-to-parameter links ending at the given parameter of a concrete object or of a
     * class, as a new mutable list. The query is widened by end kind. A concrete object then
     * matches only links whose to end is that object, and a class matches only links whose to end
     * is that class.
     */
    @Override
    public List<O2PLink> getO2PLinks(Session session, DBObject toObject, Parameter toParameter) {
        checkMethodParameter(toObject, "getO2PLinks", "objectId");
        checkMethodParameter(toParameter, "getO2PLinks", "parameterId");
        DBUtils.checkConnection(dbConnector);
        String queryStr = "from O2PLink l where l.toParameter.id=:id1";
        // Example: a CObject with id 10 and parameter 4 yield the conditions toParameter.id=4,
        // toObject.id=10 and toClass is null.
        if (toObject instanceof CObject) {
            queryStr += " and l.toObject.id=:id2 and l.toClass is null";
        } else if (toObject instanceof COClass) {
            queryStr += " and l.toClass.id=:id2 and l.toObject is null";
        }
        List lst = session.createQuery(queryStr)
                .setParameter("id1", toParameter.getId())
                .setParameter("id2", toObject.getId()).list();
        // Copying gives the caller a list it can change without touching the query result.
        return new ArrayList(lst);
    }
    
    /**
     * Id-based lookup of links ending at an object's parameter. It has no class-end clause, and
     * class-ended links store no toObject, so it finds only object-ended links.
     */
    @Override
    public List<O2PLink> getO2PLinks(Session session, Long objectId, Long parameterId) {
        checkMethodParameter(objectId, "getO2PLinks", "objectId");
        checkMethodParameter(parameterId, "getO2PLinks", "parameterId");
        DBUtils.checkConnection(dbConnector);
        List<O2PLink> lst = session.createQuery("from O2PLink as l where l.toObject.id = :id1 and l.toParameter.id = :id2", O2PLink.class)
                .setParameter("id1", objectId).setParameter("id2", parameterId)
                .getResultList();
        return new ArrayList<>(lst);
    }

    /**
     * Opens a short-lived session; once it closes the returned links are detached, so lazy
     * associations not yet loaded may be unavailable to the caller.
     */
    @Override
    public List<O2PLink> getO2PLinks(Long objectId, Long parameterId) {
        try (Session session = dbConnector.getSession()) {
            return getO2PLinks(session, objectId, parameterId);
        }
    }

    @Override
    public List<O2PLink> getO2PLinks(DBObject toObject, Parameter toParameter) {
        try (Session session = dbConnector.getSession()) {
            return getO2PLinks(session, toObject, toParameter);
        }
    }

    /**
     * Links starting at the given object id and parameter id; class-ended links have no fromObject
     * and so are not matched.
     */
    @Override
    public List<P2PLink> getP2PFromLinks(Session session, Long fromObjectId, Long fromParameterId) {
        checkMethodParameter(fromObjectId, "getP2PFromLinks", "fromObjectId");
        checkMethodParameter(fromParameterId, "getP2PFromLinks", "fromParameterId");
        DBUtils.checkConnection(dbConnector);

        List<P2PLink> lst = session.createQuery("from P2PLink as l where l.fromObject.id = :id1 and l.fromParameter.id = :id2", P2PLink.class)
                .setParameter("id1", fromObjectId).setParameter("id2", fromParameterId)
                .getResultList();
        return new ArrayList<>(lst);

    }

    /**
     * From-side counterpart of the DBObject getO2PLinks: a CObject matches only object-ended
     * links, a COClass only class-ended ones.
     */
    @Override
    public List<P2PLink> getP2PFromLinks(Session session, DBObject fromObject, Parameter fromParameter) {
        checkMethodParameter(fromObject, "getP2PFromLinks", "fromObject");
        checkMethodParameter(fromParameter, "getP2PFromLinks", "fromParameter");
        DBUtils.checkConnection(dbConnector);

        String queryString = "from P2PLink l  where l.fromParameter.id=:id1";
        if (fromObject instanceof CObject) {
            queryString += " and l.fromObject.id=:id2 and l.fromClass is null";
        } else if (fromObject instanceof COClass) {
            queryString += " and l.fromClass.id=:id2 and l.fromObject is null";
        }

        List<P2PLink> lst = session.createQuery(queryString, P2PLink.class)
                .setParameter("id1", fromParameter.getId())
                .setParameter("id2", fromObject.getId()).getResultList();
        return new ArrayList<>(lst);
    }

    /**
     * Links ending at the given object id and parameter id.
     */
    @Override
    public List<P2PLink> getP2PToLinks(Session session, Long toObjectId, Long toParameterId) {
        checkMethodParameter(toObjectId, "getP2PToLinks", "toObjectId");
        checkMethodParameter(toParameterId, "getP2PToLinks", "toParameterId");
        DBUtils.checkConnection(dbConnector);

        List<P2PLink> lst = session.createQuery("from P2PLink as l where l.toObject.id = :id1 and l.toParameter.id = :id2", P2PLink.class)
                .setParameter("id1", toObjectId).setParameter("id2", toParameterId).getResultList();
        return new ArrayList<>(lst);
    }

    /**
     * To-side lookup by end kind, mirroring the DBObject getO2PLinks.
     */
    @Override
    public List<P2PLink> getP2PToLinks(Session session, DBObject toObject, Parameter toParameter) {
        checkMethodParameter(toObject, "getP2PToLinks", "toObject");
        checkMethodParameter(toParameter, "getP2PToLinks", "toParameter");
        DBUtils.checkConnection(dbConnector);
        String queryString = "from P2PLink l where l.toParameter.id=:id1";
        if (toObject instanceof CObject) {
            queryString += " and l.toObject.id=:id2 and l.toClass is null";
        } else if (toObject instanceof COClass) {
            queryString += " and l.toClass.id=:id2 and l.toObject is null";
        }
        List<P2PLink> lst = session.createQuery(queryString, P2PLink.class)
                .setParameter("id1", toParameter.getId())
                .setParameter("id2", toObject.getId()).getResultList();
        return new ArrayList<>(lst);

    }

    /**
     * Session-opening wrapper; results are detached when the session closes, as with getO2PLinks.
     */
    @Override
    public List<P2PLink> getP2PFromLinks(Long fromObjectId, Long fromParameterId) {
        try (Session session = dbConnector.getSession()) {
            return getP2PFromLinks(session, fromObjectId, fromParameterId);
        }
    }

    @Override
    public List<P2PLink> getP2PFromLinks(DBObject fromObject, Parameter fromParameter) {
        try (Session session = dbConnector.getSession()) {
            return getP2PFromLinks(session, fromObject, fromParameter);
        }
    }

    @Override
    public List<P2PLink> getP2PToLinks(Long toObjectId, Long toParameterId) {
        try (Session session = dbConnector.getSession()) {
            return getP2PToLinks(session, toObjectId, toParameterId);
        }
    }

    @Override
    public List<P2PLink> getP2PToLinks(DBObject toObject, Parameter toParameter) {
        try (Session session = dbConnector.getSession()) {
            return getP2PToLinks(session, toObject, toParameter);
        }
    }

    /**
     * Typed overloads each put their value in one of four slots of the private setPropertyValue
     * and null in the other three. Setting a value therefore clears any value of another type held
     * in the same property row. Example: setPropertyValue(id, a string) stores that string and
     * nulls the integer, boolean and float columns.
     */
    @Override
    public void setPropertyValue(Long propertyId, Long value) throws Throwable {
        setPropertyValue(propertyId, value, null, null, null);
    }

    @Override
    public void setPropertyValue(Long propertyId, String value) throws Throwable {
        setPropertyValue(propertyId, null, null, value, null);
    }

    @Override
    public void setPropertyValue(Long propertyId, Boolean value) throws Throwable {
        setPropertyValue(propertyId, null, value, null, null);
    }

    @Override
    public void setPropertyValue(Long propertyId, Double value) throws Throwable {
        setPropertyValue(propertyId, null, null, null, value);
    }

    /**
     * Same slot mapping as the session-less overloads, but the row is changed on the caller's
     * session and reaches the database when the caller flushes or commits.
     */
    @Override
    public void setPropertyValueInTransactionContext(Session session, Long propertyId, Long value) throws Throwable {
        setPropertyValueInTransactionContext(session, propertyId, value, null, null, null);
    }

    @Override
    public void setPropertyValueInTransactionContext(Session session, Long propertyId, String value) throws Throwable {
        setPropertyValueInTransactionContext(session, propertyId, null, null, value, null);
    }

    @Override
    public void setPropertyValueInTransactionContext(Session session, Long propertyId, Boolean value) throws Throwable {
        setPropertyValueInTransactionContext(session, propertyId, null, value, null, null);
    }

    @Override
    public void setPropertyValueInTransactionContext(Session session, Long propertyId, Double value) throws Throwable {
        setPropertyValueInTransactionContext(session, propertyId, null, null, null, value);
    }

    /**
     * Deletes every link created with the given descriptor's class, for whichever of the three
     * shapes the descriptor is, in one transaction. If some links start at objects not locked by
     * the current user, nothing is deleted and the set of those from-objects is returned, so the
     * caller can lock them and retry. Otherwise the links are deleted and committed, and null is
     * returned.
     */
    @Override
    public Set<DBObject> deleteAllLinks(LinkDescriptor linkDescriptor) throws Throwable {
        try (Session ses = dbConnector.getSession()) {
            Transaction transaction = ses.beginTransaction();
            ses.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });

            try {
                // Only the from end is considered here, unlike single deletes, which accept a lock
                // on either end.
                if (linkDescriptor instanceof P2PLinkDescriptor) {
                    List list = ses.createQuery("from P2PLink l where l.descriptorClassH=:className")
                            .setParameter("className", linkDescriptor.getClass().getName()).list();
                    // Within one session Hibernate returns one instance per row, so an object
                    // starting ten links is added to the set once.
                    Set<DBObject> objectsToLock = new HashSet<>();
                    for (Object obj : list) {
                        P2PLink link = (P2PLink) obj;
                        if (lockPlugin != null && !lockPlugin.isLockedByMyself(link.getFrom())) {
                            objectsToLock.add(link.getFrom());
                        }
                    }
                    // Returns before anything is deleted, so no row has been changed.
                    if (!objectsToLock.isEmpty()) {
                        return objectsToLock;
                    }
                    for (Object obj : list) {
                        ses.delete(obj);
                    }
                } else if (linkDescriptor instanceof O2OLinkDescriptor) {
                    // Same collect-then-delete pattern as the parameter-to-parameter branch, keyed
                    // on the O2OLink table.
                    List list = ses.createQuery("from O2OLink l where l.descriptorClassH=:className")
                            .setParameter("className", linkDescriptor.getClass().getName()).list();
                    Set<DBObject> objectsToLock = new HashSet<>();
                    for (Object obj : list) {
                        O2OLink link = (O2OLink) obj;
                        if (lockPlugin != null && !lockPlugin.isLockedByMyself(link.getFrom())) {
                            objectsToLock.add(link.getFrom());
                        }
                    }
                    if (!objectsToLock.isEmpty()) {
                        return objectsToLock;
                    }
                    for (Object obj : list) {
                        ses.delete(obj);
                    }
                } else if (linkDescriptor instanceof O2PLinkDescriptor) {
                    // Same pattern again for object-to-parameter links.
                    List list = ses.createQuery("from O2PLink l where l.descriptorClassH=:className")
                            .setParameter("className", linkDescriptor.getClass().getName()).list();
                    Set<DBObject> objectsToLock = new HashSet<>();
                    for (Object obj : list) {
                        O2PLink link = (O2PLink) obj;
                        if (lockPlugin != null && !lockPlugin.isLockedByMyself(link.getFrom())) {
                            objectsToLock.add(link.getFrom());
                        }
                    }
                    if (!objectsToLock.isEmpty()) {
                        return objectsToLock;
                    }
                    for (Object obj : list) {
                        ses.delete(obj);
                    }
                }
                // A descriptor of none of the three kinds reaches here with nothing deleted and
                // still commits.
                transaction.commit();
            } catch (Throwable ex) {
                transaction.rollback();
                throw ex;
            }

            // null signals that the deletion happened, as opposed to a non-empty set of objects
            // still to lock.
            return null;
        }
    }

    /**
     * Saves a new object-to-object link and one property row per descriptor property on the given
     * session, with no transaction handling or validation; callers run the lock, rule and
     * duplicate checks first. Each end goes into the object or the class slot by runtime type,
     * leaving the other slot null. When values is given it overrides defaults by property id, and
     * ids absent from the map keep their default.
     */
    private O2OLink createO2OLinkInTransactionContext(DBObject fromObject,    
            DBObject toObject,
            O2OLinkDescriptor desc,
            Session ses,
            Map<Integer, Object> values) throws Throwable {
        O2OLink link = new O2OLink();
        // Later queries compare descriptorClassH with this class's name, so the descriptor's
        // runtime class identifies the link kind.
        link.setDescriptorClass(desc.getClass());
        if (fromObject instanceof CObject) {
            link.setFromObject((CObject) fromObject);
        } else if (fromObject instanceof COClass) {
            link.setFromClass((COClass) fromObject);
        }
        if (toObject instanceof CObject) {
            link.setToObject((CObject) toObject);
        } else if (toObject instanceof COClass) {
            link.setToClass((COClass) toObject);
        }
        // Saved first so the property rows below can reference a persisted link.
        ses.save(link);
        for (CF2PropertyDescriptor propertyDesc : desc.getProperties().values()) {
            LinkProperty property = createDefaultPropertyValue(propertyDesc);
            property.setO2oLink(link);
            // Example: values holding only property 3 overrides property 3 and leaves every other
            // property at its default; a value of the wrong type throws.
            if (values != null && values.containsKey(propertyDesc.getPropertyId())) {
                Object value = values.get(propertyDesc.getPropertyId());
                setPropertyValue(property, propertyDesc, value);
            }
            ses.save(property);
        }

        return link;
    }

    /**
     * Object-to-parameter form of createO2OLinkInTransactionContext; the parameter is attached as
     * given, without reloading.
     */
    private O2PLink createO2PLinkInTransactionContext(DBObject fromObject,
            DBObject toObject, Parameter toParameter, O2PLinkDescriptor desc, Session ses, Map<Integer, Object> values) throws Throwable {
        O2PLink link = new O2PLink();
        link.setDescriptorClass(desc.getClass());
        if (fromObject instanceof CObject) {
            link.setFromObject((CObject) fromObject);
        } else if (fromObject instanceof COClass) {
            link.setFromClass((COClass) fromObject);
        }

        if (toObject instanceof CObject) {
            link.setToObject((CObject) toObject);
        } else if (toObject instanceof COClass) {
            link.setToClass((COClass) toObject);
        }
        link.setToParameter(toParameter);
        ses.save(link);

        for (CF2PropertyDescriptor propertyDesc : desc.getProperties().values()) {
            LinkProperty property = createDefaultPropertyValue(propertyDesc);
            property.setO2pLink(link);
            if (values != null && values.containsKey(propertyDesc.getPropertyId())) {
                setPropertyValue(property, propertyDesc, values.get(propertyDesc.getPropertyId()));
            }
            ses.save(property);
        }

        return link;
    }

    /**
     * Parameter-to-parameter form; both parameters are attached as given and the same values
     * override applies.
     */
    private P2PLink createP2PLinkInTransactionContext(DBObject fromObject,
            Parameter fromParameter, DBObject toObject, Parameter toParameter, P2PLinkDescriptor desc, Session ses, Map<Integer, Object> values) throws Throwable {
        P2PLink link = new P2PLink();
        link.setDescriptorClass(desc.getClass());
        
        if (fromObject instanceof CObject) {
            link.setFromObject((CObject) fromObject);
        } else if (fromObject instanceof COClass) {
            link.setFromClass((COClass) fromObject);
        }

        if (toObject instanceof CObject) {
            link.setToObject((CObject) toObject);
        } else if (toObject instanceof COClass) {
            link.setToClass((COClass) toObject);
        }
        link.setFromParameter(fromParameter);
        link.setToParameter(toParameter);
        ses.save(link);

        for (CF2PropertyDescriptor propertyDesc : desc.getProperties().values()) {
            LinkProperty property = createDefaultPropertyValue(propertyDesc);
            property.setP2pLink(link);
            if (values != null && values.containsKey(propertyDesc.getPropertyId())) {
                setPropertyValue(property, propertyDesc, values.get(propertyDesc.getPropertyId()));
            }
            ses.save(property);
        }

        return link;
    }

    /**
     * Validates the three arguments with fixed messages, then delegates to addLinkInSessionContext
     * by object ids. No lock, property-group or duplicate test is made.
     */
    @Override
    public O2OLink addO2OLinkInSessionContext(CObject fromObject, CObject toObject, O2OLinkDescriptor linkDescriptor, Map<Integer, Object> values, Session session) throws Throwable {
        if (fromObject == null) {
            throw new EDBLogicError("Не указан объект начала связи.");
        }
        if (toObject == null) {
            throw new EDBLogicError("Не указан объект конца связи.");
        }
        if (linkDescriptor == null) {
            throw new EDBLogicError("Не указан описатель связи");
        }
        return (O2OLink) addLinkInSessionContext(null, fromObject.getId(), null, null, toObject.getId(), null, linkDescriptor,
                values, session);
    }

    /**
     * Same as addO2OLinkInSessionContext with a required toParameter, passed on by id so
     * addLinkInSessionContext picks the object-to-parameter shape.
     */
    @Override
    public O2PLink addO2PLinkInSessionContext(CObject fromObject, CObject toObject, Parameter toParameter,
            O2PLinkDescriptor linkDescriptor, Map<Integer, Object> values, Session session) throws Throwable {
        if (fromObject == null) {
            throw new EDBLogicError("Не указан объект начала связи.");
        }
        if (toObject == null) {
            throw new EDBLogicError("Не указан объект конца связи.");
        }
        if (toParameter == null) {
            throw new EDBLogicError("Не указан параметр конца связи.");
        }
        if (linkDescriptor == null) {
            throw new EDBLogicError("Не указан описатель связи");
        }
        return (O2PLink) addLinkInSessionContext(null, fromObject.getId(), null, null, toObject.getId(), toParameter.getId(), linkDescriptor,
                values, session);
    }

    /**
     * Passes both parameter ids so addLinkInSessionContext picks the parameter-to-parameter shape;
     * each argument is checked for null first.
     */
    @Override
    public P2PLink addP2PLinkInSessionContext(CObject fromObject, Parameter fromParameter, CObject toObject, Parameter toParameter,
            P2PLinkDescriptor linkDescriptor, Map<Integer, Object> values, Session session) throws Throwable {
        if (fromObject == null) {
            throw new EDBLogicError("Не указан объект начала связи.");
        }
        if (fromParameter == null) {
            throw new EDBLogicError("Не указан параметр начала связи.");
        }
        if (toObject == null) {
            throw new EDBLogicError("Не указан объект конца связи.");
        }
        if (toParameter == null) {
            throw new EDBLogicError("Не указан параметр конца связи.");
        }
        if (linkDescriptor == null) {
            throw new EDBLogicError("Не указан описатель связи");
        }
        return (P2PLink) addLinkInSessionContext(null, fromObject.getId(), fromParameter.getId(), null,
                toObject.getId(), toParameter.getId(), linkDescriptor, values, session);
    }

    /**
     * Creates a link of whatever shape the ids describe, on the caller's session, inside a
     * transaction it begins and commits itself. For each end a class id wins over an object id,
     * and an end with neither fails. No parameter ids gives object-to-object, both give
     * parameter-to-parameter, and any other combination gives object-to-parameter using toParamID.
     * A descriptor of the wrong kind fails before the transaction starts. No lock, rule or
     * duplicate test is made.
     */
    @Override
    public Link addLinkInSessionContext(Long fromClassID, Long fromObjectID, Long fromParamID,
            Long toClassID, Long toObjectID, Long toParamID, LinkDescriptor descr,
            Map<Integer, Object> values, Session session) throws Throwable {
        Link link = null;

        DBObject toObject = null;
        DBObject fromObject = null;

        if (toClassID != null) {
            // session.load may return an uninitialised proxy without querying, so a missing row
            // can surface only when the end is first used.
            toObject = session.load(COClass.class, toClassID);
        } else if (toObjectID != null) {
            toObject = session.load(CObject.class, toObjectID);
        } else {
            throw new EDBLogicError("Конец связи null");
        }

        if (fromClassID != null) {
            fromObject = session.load(COClass.class, fromClassID);
        } else if (fromObjectID != null) {
            fromObject = session.load(CObject.class, fromObjectID);
        } else {
            throw new EDBLogicError("Конец связи null");
        }

        // Example: fromObjectID 10, toObjectID 20 and no parameter ids with an O2OLinkDescriptor
        // give a link from object 10 to object 20; the same ids with a P2PLinkDescriptor fail with
        // the wrong-ends message.
        if (toParamID == null && fromParamID == null) {
            if (!(descr instanceof O2OLinkDescriptor)) {
                throw new EDBLogicError("Неверно указаны концы для связи " + descr.getName());
            }
            Transaction tx = session.beginTransaction();
            session.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });
            try {
                link = createO2OLinkInTransactionContext(fromObject, toObject, (O2OLinkDescriptor) descr, session, values);
                tx.commit();
            } catch (Throwable e) {
                tx.rollback();
                throw e;
            }

        } else if (toParamID != null && fromParamID != null) {
            // Both parameters are loaded before the descriptor check, so a wrong descriptor still
            // fails before any write.
            Parameter toParam = session.load(Parameter.class, toParamID);
            Parameter fromParam = session.load(Parameter.class, fromParamID);
            if (!(descr instanceof P2PLinkDescriptor)) {
                throw new EDBLogicError("Неверно указаны концы для связи " + descr.getName());
            }
            Transaction tx = session.beginTransaction();
            session.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });
            try {
                link = createP2PLinkInTransactionContext(fromObject, fromParam, toObject,
                        toParam, (P2PLinkDescriptor) descr, session, values);
                tx.commit();
            } catch (Throwable e) {
                tx.rollback();
                throw e;
            }
        } else {
            // Reached when exactly one parameter id is set; only toParamID is used.
            Parameter toParam = session.load(Parameter.class, toParamID);
            if (!(descr instanceof O2PLinkDescriptor)) {
                throw new EDBLogicError("Неверно указаны концы для установки связи " + descr.getName());
            }
            Transaction tx = session.beginTransaction();
            session.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });
            try {
                link = createO2PLinkInTransactionContext(fromObject, toObject, toParam,
                        (O2PLinkDescriptor) descr, session, values);
                tx.commit();
            } catch (Throwable e) {
                tx.rollback();
                throw e;
            }
        }
        return link;
    }

    /**
     * Overwrites only those properties of an existing link whose ids appear in values, saving each
     * changed row, then refreshes the link from the database. A link with null properties is left
     * as it is. Trace lines go to standard output.
     */
    @Override
    public void setLinkProperties(Link link, Map<Integer, Object> values, Session session) {
        System.out.println("LinkProcessor.setLinkProperties");
        if (link.getProperties() != null) {
            for (LinkProperty property : link.getProperties()) {
                if (values != null && values.containsKey(property.getPropertyId())) {
                    Object value = values.get(property.getPropertyId());
                    setPropertyValue(property, property.getPropertyDescriptor(), value);
                    session.save(property);
                }
            }
            System.out.println("refreshLink");
            session.refresh(link);
            System.out.println("endRefresh");
        }
    }

    /**
     * Writes one value into the column matching the descriptor type; the value must be exactly the
     * matching wrapper type, or null. Example: an integer descriptor accepts Long 5 but rejects
     * Integer 5, and a float descriptor accepts Double 1.5 but not Float 1.5. A rejected value
     * throws with the link descriptor's name and the value's type.
     */
    private void setPropertyValue(LinkProperty property, CF2PropertyDescriptor desc, Object value) {
        System.out.println("LinkProcessor.setPropertyValue " + value);
        if (desc instanceof CF2BooleanPropertyDescriptor && (value instanceof Boolean || value == null)) {
            property.setBooleanValue((Boolean) value);
        } else if (desc instanceof CF2FloatPropertyDescriptor && (value instanceof Double || value == null)) {
            property.setFloatValue((Double) value);
        } else if (desc instanceof CF2IntegerPropertyDescriptor && (value instanceof Long || value == null)) {
            property.setIntegerValue((Long) value);
        } else if (desc instanceof CF2StringPropertyDescriptor && (value instanceof String || value == null)) {
            property.setStringValue((String) value);
        } else {
            throw new EDBLogicError("Ошибка при установке значения свойства связи "
                    + property.getLink().getDescriptor().getName()
                    + " имеет не верный тип значения "
                    + value.getClass().getSimpleName()
                    + ", когда ожидается " + desc.getPropertyType());
        }
    }

    /**
     * Builds an unsaved property row with the descriptor's property id and its default in the
     * column matching the descriptor type. Any other descriptor type throws
     * Property_UnknownPropertyDescriptorType. The caller attaches the row to a link and saves it.
     */
    private LinkProperty createDefaultPropertyValue(CF2PropertyDescriptor propertyDesc) throws Throwable {
        LinkProperty result = new LinkProperty();
        result.setPropertyId(propertyDesc.getPropertyId());
        if (propertyDesc instanceof CF2BooleanPropertyDescriptor) {
            result.setBooleanValue(((CF2BooleanPropertyDescriptor) propertyDesc).getDefaultValue());
        } else if (propertyDesc instanceof CF2IntegerPropertyDescriptor) {
            result.setIntegerValue(((CF2IntegerPropertyDescriptor) propertyDesc).getDefaultValue());
        } else if (propertyDesc instanceof CF2StringPropertyDescriptor) {
            result.setStringValue(((CF2StringPropertyDescriptor) propertyDesc).getDefaultValue());
        } else if (propertyDesc instanceof CF2FloatPropertyDescriptor) {
            result.setFloatValue(((CF2FloatPropertyDescriptor) propertyDesc).getDefaultValue());
        } else {
            throw new EDBLogicError(
                    MessageFormat.format(
                            resourceBundle.getString("Property_UnknownPropertyDescriptorType"),
                            propertyDesc.getClass().getName()));
        }
        return result;
    }

    /**
     * Opens a session and transaction, delegates, and commits, or rolls back and rethrows.
     */
    private void setPropertyValue(Long propertyId, Long valueLong, Boolean valueBoolean, String valueString, Double valueDouble)
            throws Throwable {
        checkMethodParameter(propertyId, "setPropertyValue", "propertyId");
        DBUtils.checkConnection(dbConnector);
        try (Session ses = dbConnector.getSession()) {
            Transaction tx = ses.beginTransaction();
            ses.doWork(new Work() {
                @Override
                public void execute(Connection connection) throws SQLException {
                    connection.setAutoCommit(false);
                }
            });
            try {
                setPropertyValueInTransactionContext(ses, propertyId, valueLong, valueBoolean, valueString, valueDouble);
                tx.commit();
            } catch (Throwable ex) {
                tx.rollback();
                throw ex;
            }
        }
    }

    /**
     * Loads the property row by id and applies the either-end lock rule to its link. It then
     * writes all four typed columns at once, so only the single non-null argument survives.
     * Changes reach the database when the session flushes.
     */
    private void setPropertyValueInTransactionContext(Session session,
            Long propertyId, Long valueLong, Boolean valueBoolean, String valueString, Double valueDouble) throws Throwable {
        checkMethodParameter(propertyId, "setPropertyValue", "propertyId");
        DBUtils.checkConnection(dbConnector);

        LinkProperty prop = session.get(LinkProperty.class, propertyId);
        if (prop == null) {
            throw new EDBLogicError(MessageFormat.format(
                    resourceBundle.getString("CantFindPropertyByIdError"),
                    propertyId));
        }

        if (lockPlugin != null) {
            Link link = prop.getLink();
            if (!lockPlugin.isLockedByMyself(link.getFrom())
                    && !lockPlugin.isLockedByMyself(link.getTo())) {
                throw new EDBLogicError(
                        resourceBundle.getString("LinkProcessor_CantEditUnlockedLink"));
            }
        }
        prop.setIntegerValue(valueLong);
        prop.setBooleanValue(valueBoolean);
        prop.setStringValue(valueString);
        prop.setFloatValue(valueDouble);
    }

    /**
     * Guards add-method arguments; the message is the create-error text followed by the argument
     * name, for example toObject == null.
     */
    private void checkCreateLinkParameter(Object parameter, String parameterName) throws EDBLogicError {
        if (parameter == null) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_LinkCreateError")
                    + ' '
                    + parameterName + " == null");
        }
    }

    /**
     * Guards query and setter arguments; the method name and the parameter name are formatted into
     * Processors_IllegalMethodParametersError.
     */
    private void checkMethodParameter(Object parameter, String methodName, String parameterName) throws EDBLogicError {
        if (parameter == null) {
            throw new EDBLogicError(
                    MessageFormat.format(
                            resourceBundle.getString("Processors_IllegalMethodParametersError"),
                            methodName, parameterName + "==null"));
        }
    }

    /**
     * Rejects ends that are neither COClass nor CObject, null included, naming both allowed
     * classes and the offending value.
     */
    private void checkLinkObject(DBObject object) {
        if (!(object instanceof COClass) && !(object instanceof CObject)) {
            throw new EDBLogicError(
                    resourceBundle.getStringFormat(
                            "LinkProcessor_IllegalLinkObject",
                            new Object[]{COClass.class.getName(), CObject.class.getName(), object}));
        }
    }

    /**
     * Throws the create error, with the given key and the required group class name, when the end
     * fails its rule; a null rule always passes.
     */
    private void checkObjectPropertyGroup(Session ses, DBObject object, Class objectPG,
            String resourceBundleErrorKey) throws Throwable {
        boolean hasPropertyGroup = hasObjectPropertyGroup(ses, object, objectPG);
        if (!hasPropertyGroup) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_LinkCreateError")
                    + ' '
                    + MessageFormat.format(
                            resourceBundle.getString(resourceBundleErrorKey),
                            objectPG.getName()));
        }
    }

    /**
     * Decides whether an end meets a descriptor's property-group rule. A null rule passes. A
     * concrete object is asked through the property processor on this session, and a class answers
     * from its own group definitions. Any other type throws.
     */
    private boolean hasObjectPropertyGroup(Session ses, DBObject object, Class objectPG) throws Throwable {
        if (objectPG == null) {
            return true;
        }
        boolean hasPropertyGroup;
        if (object instanceof CObject) {
            hasPropertyGroup = dbConnector.getPropertyProcessor().getObjectPropertyGroup(ses, (CObject) object, objectPG) != null;
        } else if (object instanceof COClass) {
            hasPropertyGroup = ((COClass) object).hasPropertyGroupWithClass(objectPG);
        } else {
            throw new EDBLogicError(resourceBundle.getStringFormat(
                    "LinkProcessor_IllegalLinkObject",
                    new Object[]{COClass.class.getName(), CObject.class.getName(), object}));
        }
        return hasPropertyGroup;
    }

    /**
     * Reports whether a link of this descriptor already joins the same ends and parameter; false
     * at once when duplicates are allowed. Each end adds a clause for its kind, and a non-CObject
     * end is treated as a class. Example: from object 10, to class 3 and parameter 4 give
     * toParameter.id=4, fromObject.id=10 with fromClass null, and toClass.id=3 with toObject null.
     */
    private boolean hasDuplicateO2PLink(Session session, DBObject fromObject,
            DBObject toObject, Parameter toParameter, O2PLinkDescriptor desc) {
        if (desc.canBeDuplicate()) {
            return false;
        }
        String queryString = "from O2PLink lnk where lnk.descriptorClassH=:name and lnk.toParameter.id=:id1";
        if (fromObject instanceof CObject) {
            queryString += " and lnk.fromObject.id=:id2 and lnk.fromClass is null";
        } else {
            queryString += " and lnk.fromClass.id=:id2 and lnk.fromObject is null";
        }
        if (toObject instanceof CObject) {
            queryString += " and lnk.toObject.id=:id3 and lnk.toClass is null";
        } else {
            queryString += " and lnk.toClass.id=:id3 and lnk.toObject is null";
        }

        Query query = session.createQuery(queryString);
        query.setParameter("name", desc.getClass().getName());
        query.setParameter("id1", toParameter.getId());
        query.setParameter("id2", fromObject.getId());
        query.setParameter("id3", toObject.getId());

        return !query.list().isEmpty();
    }

    /**
     * Object-to-object duplicate test with the same per-end clauses; the descriptor's runtime
     * class name is the kind key.
     */
    private boolean hasDuplicateO2OLink(Session session, DBObject fromObject,
            DBObject toObject, O2OLinkDescriptor desc) {
        if (desc.canBeDuplicate()) {
            return false;
        }
        String queryString = "from O2OLink lnk where lnk.descriptorClassH=:name";
        if (fromObject instanceof CObject) {
            queryString += " and lnk.fromObject.id=:id1 and lnk.fromClass is null";
        } else {
            queryString += " and lnk.fromClass.id=:id1 and lnk.fromObject is null";
        }
        if (toObject instanceof CObject) {
            queryString += " and lnk.toObject.id=:id2 and lnk.toClass is null";
        } else {
            queryString += " and lnk.toClass.id=:id2 and lnk.toObject is null";
        }
        Query query = session.createQuery(queryString);
        query.setParameter("name", desc.getClass().getName());
        query.setParameter("id1", fromObject.getId());
        query.setParameter("id2", toObject.getId());

        return !query.list().isEmpty();
    }

    /**
     * Parameter-to-parameter duplicate test: descriptor class and both parameter ids, then one
     * clause per end kind.
     */
    private boolean hasDuplicateP2PLink(Session session, DBObject fromObject,
            Parameter fromParameter, DBObject toObject, Parameter toParameter, P2PLinkDescriptor desc) {
        if (desc.canBeDuplicate()) {
            return false;
        }
        String queryString = "from P2PLink lnk where lnk.descriptorClassH=:name and lnk.fromParameter.id=:id1 and lnk.toParameter.id=:id2";
        if (fromObject instanceof CObject) {
            queryString += " and lnk.fromObject.id=:id3 and lnk.fromClass is null";
        } else {
            queryString += " and lnk.fromClass.id=:id3 and lnk.fromObject is null";
        }
        if (toObject instanceof CObject) {
            queryString += " and lnk.toObject.id=:id4 and lnk.toClass is null";
        } else {
            queryString += " and lnk.toClass.id=:id4 and lnk.toObject is null";
        }

        Query query = session.createQuery(queryString);
        query.setParameter("name", desc.getClass().getName());
        query.setParameter("id1", fromParameter.getId());
        query.setParameter("id2", toParameter.getId());
        query.setParameter("id3", fromObject.getId());
        query.setParameter("id4", toObject.getId());

        return !query.list().isEmpty();
    }

    /**
     * Parameter counterpart of checkObjectPropertyGroup; the rule is tested for the parameter as
     * owned by the given end.
     */
    private void checkParameterPropertyGroup(Session ses, DBObject object, Parameter parameter, Class parameterPG,
            String resourceBundleErrorKey) throws Throwable {
        if (!hasParameterPropertyGroup(ses, object, parameter, parameterPG)) {
            throw new EDBLogicError(resourceBundle.getString("LinkProcessor_LinkCreateError") + ' '
                    + MessageFormat.format(resourceBundle.getString(resourceBundleErrorKey), parameterPG.getName()));
        }
    }

    /**
     * A null rule passes. For a concrete object the property processor resolves the parameter's
     * group on that object in this session. For a class, the parameter's own group definitions
     * decide.
     */
    private boolean hasParameterPropertyGroup(Session ses, DBObject object, Parameter parameter, Class parameterPG) throws Throwable {
        if (parameterPG == null) {
            return true;
        }
        boolean hasPropertyGroup;
        if (object instanceof CObject) {
            hasPropertyGroup = dbConnector.getPropertyProcessor().getParameterPropertyGroup(ses, (CObject) object, parameter, parameterPG) != null;
        } else if (object instanceof COClass) {
            hasPropertyGroup = parameter.hasPropertyGroupWithClass(parameterPG);
        } else {
            throw new EDBLogicError(resourceBundle.getStringFormat(
                    "LinkProcessor_IllegalLinkObject",
                    new Object[]{COClass.class.getName(), CObject.class.getName(), object}));
        }
        return hasPropertyGroup;
    }

    /**
     * Loads an object by id in this session; a missing row becomes a create error naming the id,
     * so it belongs on add paths.
     */
    private CObject refreshObjectInSession(Session ses, Long objectId) throws EDBLogicError {
        CObject object = ses.get(CObject.class, objectId);
        if (object == null) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_LinkCreateError")
                    + ' '
                    + MessageFormat.format(
                            resourceBundle.getString("CantFindObjectByIdError"),
                            objectId));
        }
        return object;
    }

    /**
     * Reloads an end of either kind through DBUtils; the error message uses the original end's id.
     */
    private DBObject refreshDBObjectInSession(Session ses, DBObject object) {
        DBObject refreshedObject = DBUtils.refreshObjectInSession(ses, object);
        if (refreshedObject == null) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_LinkCreateError")
                    + ' '
                    + MessageFormat.format(
                            resourceBundle.getString("CantFindObjectByIdError"),
                            object.getId()));
        }
        return refreshedObject;
    }

    /**
     * Loads a parameter by id for add paths; a missing row raises CantFindParameterByIdError under
     * the create-error prefix.
     */
    private Parameter refreshParameterInSession(Session ses, Long parameterId) throws EDBLogicError {
        Parameter parameter = ses.get(Parameter.class, parameterId);
        if (parameter == null) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_LinkCreateError")
                    + ' '
                    + MessageFormat.format(
                            resourceBundle.getString("CantFindParameterByIdError"),
                            parameterId));
        }
        return parameter;
    }

    /**
     * Does nothing without a lock plugin; otherwise the object must be locked by the current user,
     * or the create fails with the given key.
     */
    private void checkObjectLock(DBObject object, String resourceBundleErrorKey) throws EDBLogicError {
        if (lockPlugin != null && !lockPlugin.isLockedByMyself(object)) {
            throw new EDBLogicError(
                    resourceBundle.getString("LinkProcessor_LinkCreateError")
                    + ' '
                    + resourceBundle.getString(resourceBundleErrorKey));
        }
    }

    /**
     * Concrete objects whose hierarchy element belongs to the class with this id; an empty list
     * makes the expansion create nothing.
     */
    private List<CObject> getAllObjectsByClass(Session session, Long classID) {
        return session.createQuery(
                "from CObject obj where obj.hierarchyElement.elementClass.id=:id",
                CObject.class)
                .setParameter("id", classID).getResultList();
    }

    /**
     * Expansion over a cross product. Each from object meeting the from rule must be locked, or
     * the whole call throws. Each to object meeting the to rule and not yet linked must also be
     * locked, and then gets a link with default properties. Example: 3 qualifying from objects and
     * 4 qualifying to objects, with one pair already linked, create 11 links.
     */
    private void addO2OLinks(Session session, List<CObject> fromObjects, List<CObject> toObjects,
            O2OLinkDescriptor linkDescriptor) throws Throwable {
        for (CObject fromObject : fromObjects) {
            if (hasObjectPropertyGroup(session, fromObject, linkDescriptor.getFromObject())) {
                checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
                for (CObject toObject : toObjects) {
                    if (hasObjectPropertyGroup(session, toObject, linkDescriptor.getToObject())
                            && !hasDuplicateO2OLink(session, fromObject, toObject, linkDescriptor)) {
                        checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
                        createO2OLinkInTransactionContext(fromObject, toObject, linkDescriptor, session, null);
                    }
                }
            }
        }
    }

    /**
     * Object-to-parameter cross product. A pair is skipped when the parameter is hidden on the
     * target, the target fails its object or parameter rule, or the link exists. Lock failures
     * throw rather than skip.
     */
    private void addO2PLinks(Session session, List<CObject> fromObjects,
            List<CObject> toObjects, Parameter toParameter, O2PLinkDescriptor linkDescriptor) throws Throwable {

        for (CObject fromObject : fromObjects) {
            if (hasObjectPropertyGroup(session, fromObject, linkDescriptor.getFromObject())) {
                checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
                for (CObject toObject : toObjects) {
                    boolean parameterIsHidden = dbConnector.getParameterProcessor().
                            isParameterHiddenInSessionContext(toObject, toParameter);
                    if (!parameterIsHidden && hasObjectPropertyGroup(session, toObject, linkDescriptor.getToObject())
                            && hasParameterPropertyGroup(session, toObject, toParameter, linkDescriptor.getToParameter())
                            && !hasDuplicateO2PLink(session, fromObject, toObject, toParameter, linkDescriptor)) {
                        checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
                        createO2PLinkInTransactionContext(fromObject, toObject, toParameter, linkDescriptor, session, null);
                    }
                }
            }
        }
    }

    /**
     * Parameter-to-parameter cross product: from objects are filtered by a hidden from parameter
     * and the from rules, then targets by a hidden to parameter, the to rules and the duplicate
     * test.
     */
    private void addP2PLinks(Session session, List<CObject> fromObjects, List<CObject> toObjects,
            Parameter fromParameter, Parameter toParameter, P2PLinkDescriptor linkDescriptor) throws Throwable {
        for (CObject fromObject : fromObjects) {
            boolean parameterIsHidden = dbConnector.getParameterProcessor().isParameterHiddenInSessionContext(fromObject, fromParameter);
            if (!parameterIsHidden && hasObjectPropertyGroup(session, fromObject, linkDescriptor.getFromObject())
                    && hasParameterPropertyGroup(session, fromObject, fromParameter,
                    linkDescriptor.getFromParameter())) {
                checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
                for (CObject toObject : toObjects) {
                    boolean toParameterIsHidden = dbConnector.getParameterProcessor().isParameterHiddenInSessionContext(toObject, toParameter);
                    if (!toParameterIsHidden && hasObjectPropertyGroup(session, toObject, linkDescriptor.getToObject())
                            && hasParameterPropertyGroup(session, toObject, toParameter,
                            linkDescriptor.getToParameter())
                            && !hasDuplicateP2PLink(session, fromObject, fromParameter, toObject, toParameter, linkDescriptor)) {
                        checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
                        createP2PLinkInTransactionContext(fromObject, fromParameter, toObject, toParameter,
                                linkDescriptor, session, null);
                    }
                }
            }
        }
    }

    /**
     * Same-class expansion: each object meeting the from rule is lock-checked, then linked to
     * itself unless that self-link already exists.
     */
    private void addO2OLinks(Session session, List<CObject> objects, O2OLinkDescriptor linkDescriptor) throws Throwable {
        for (CObject object : objects) {
            if (hasObjectPropertyGroup(session, object, linkDescriptor.getFromObject())) {
                checkObjectLock(object, "LinkProcessor_LinkFromObjectUnlocked");
                boolean duplicate = hasDuplicateO2OLink(session, object, object, linkDescriptor);
                if (!duplicate) {
                    createO2OLinkInTransactionContext(object, object, linkDescriptor, session, null);
                }
            }
        }
    }

    /**
     * Same-class object-to-parameter expansion: after the from rule and lock check, each object is
     * linked to its own toParameter, unless that parameter is hidden, fails its rule or is already
     * linked.
     */
    private void addO2PLinks(Session session, List<CObject> objects, 
            Parameter toParameter, O2PLinkDescriptor linkDescriptor) throws Throwable {
        for (CObject object : objects) {
            if (hasObjectPropertyGroup(session, object, linkDescriptor.getFromObject())) {
                checkObjectLock(object, "LinkProcessor_LinkFromObjectUnlocked");
                boolean parameterIsHidden = dbConnector.getParameterProcessor().
                        isParameterHiddenInSessionContext(object, toParameter);
                if (!parameterIsHidden
                        && hasParameterPropertyGroup(session, object, toParameter, linkDescriptor.getToParameter())
                        && !hasDuplicateO2PLink(session, object, object, toParameter, linkDescriptor)) {
                    createO2PLinkInTransactionContext(object, object, toParameter, linkDescriptor, session, null);
                }
            }
        }
    }

    /**
     * Same-class parameter-to-parameter expansion: links each object's fromParameter to its own
     * toParameter when neither is hidden and the rules and duplicate test pass.
     */
    private void addP2PLinks(Session session, List<CObject> objects,
            Parameter fromParameter, Parameter toParameter, P2PLinkDescriptor linkDescriptor) throws Throwable {
        for (CObject object : objects) {
            if (hasObjectPropertyGroup(session, object, linkDescriptor.getFromObject())
                    && hasParameterPropertyGroup(session, object, fromParameter,
                    linkDescriptor.getFromParameter())) {
                checkObjectLock(object, "LinkProcessor_LinkFromObjectUnlocked");
                boolean fromParameterIsHidden = dbConnector.getParameterProcessor().
                        isParameterHiddenInSessionContext(object, fromParameter);
                boolean toParameterIsHidden = dbConnector.getParameterProcessor().
                        isParameterHiddenInSessionContext(object, toParameter);
                if (!fromParameterIsHidden && !toParameterIsHidden
                        && hasParameterPropertyGroup(session, object, toParameter, linkDescriptor.getToParameter())
                        && !hasDuplicateP2PLink(session, object, fromParameter, object, toParameter, linkDescriptor)) {
                    createP2PLinkInTransactionContext(object, fromParameter, object, toParameter, linkDescriptor, session, null);
                }
            }
        }
    }

    /**
     * Creates one link for a template pair on the caller's session. Checks run in order: from
     * rule, from lock, to rule, duplicate test, to lock. Returns null when a rule or the duplicate
     * test says skip, but a missing lock throws. values sets initial property values.
     */
    @Override
    public O2OLink addLinkByTemplateInTransaction(Session session,
            CObject fromObject, CObject toObject, O2OLinkDescriptor descriptor, Map<Integer, Object> values) throws Throwable {
        O2OLink result = null;
        boolean hasObjectPropertyGroup = hasObjectPropertyGroup(session, fromObject, descriptor.getFromObject());
        if (hasObjectPropertyGroup) {
            checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
            if (hasObjectPropertyGroup(session, toObject, descriptor.getToObject())
                    && !hasDuplicateO2OLink(session, fromObject, toObject, descriptor)) {
                checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
                result = createO2OLinkInTransactionContext(fromObject, toObject, descriptor, session, values);
            }
        }
        return result;
    }

    /**
     * Fast path with only the two lock checks; property-group and duplicate tests are left to the
     * caller.
     */
    @Override
    public O2OLink addLinkByTemplateInTransactionQuickly(Session session,
            CObject fromObject, CObject toObject, O2OLinkDescriptor descriptor, Map<Integer, Object> values) throws Throwable {
        checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
        checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
        return createO2OLinkInTransactionContext(fromObject, toObject, descriptor, session, values);
    }

    /**
     * Checks the from lock, then returns null without creating anything when the parameter is
     * hidden on the target; otherwise checks the to lock and creates the link.
     */
    @Override
    public O2PLink addLinkByTemplateInTransactionQuickly(Session session,
            CObject fromObject, CObject toObject, Parameter toParameter, O2PLinkDescriptor descriptor, Map<Integer, Object> values) throws Throwable {
        checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
        boolean parameterIsHidden = dbConnector.getParameterProcessor()
                .isParameterHiddenInSessionContext(toObject, toParameter);
        if (!parameterIsHidden) {
            checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
            return createO2PLinkInTransactionContext(fromObject, toObject, toParameter, descriptor, session, values);
        }
        return null;
    }

    /**
     * Returns null when either parameter is hidden on its object; the from lock is checked even
     * then.
     */
    @Override
    public P2PLink addLinkByTemplateInTransactionQuickly(Session session, 
            CObject fromObject, Parameter fromParameter, CObject toObject, 
            Parameter toParameter, P2PLinkDescriptor descriptor, Map<Integer,
            Object> values) throws Throwable {
        checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
        boolean fromParameterIsHidden = dbConnector.getParameterProcessor()
                .isParameterHiddenInSessionContext(fromObject, fromParameter);
        boolean toParameterIsHidden = dbConnector.getParameterProcessor()
                .isParameterHiddenInSessionContext(toObject, toParameter);
        if (!fromParameterIsHidden && !toParameterIsHidden) {
            checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
            return createP2PLinkInTransactionContext(fromObject, fromParameter, toObject,
                    toParameter, descriptor, session, values);
        }
        return null;
    }
    
    /**
     * Full-check object-to-parameter template step; null means the pair was skipped.
     */
    @Override
    public O2PLink addLinkByTemplateInTransaction(Session session,
            CObject fromObject, CObject toObject, Parameter toParameter, 
            O2PLinkDescriptor descriptor, Map<Integer, Object> values) throws Throwable {
        O2PLink result = null;
        boolean hasObjectPropertyGroup = hasObjectPropertyGroup(session, fromObject,
                descriptor.getFromObject());
        if (hasObjectPropertyGroup) {
            checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
            boolean parameterIsHidden = dbConnector.getParameterProcessor()
                    .isParameterHiddenInSessionContext(toObject, toParameter);
            if (!parameterIsHidden && hasObjectPropertyGroup(session, toObject, descriptor.getToObject())
                    && hasParameterPropertyGroup(session, toObject, toParameter, descriptor.getToParameter())
                    && !hasDuplicateO2PLink(session, fromObject, toObject, toParameter, descriptor)) {
                checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
                result = createO2PLinkInTransactionContext(fromObject, toObject, toParameter,
                        descriptor, session, values);
            }
        }
        return result;
    }

    /**
     * Full-check parameter-to-parameter template step; both parameters' rules and hidden states
     * gate creation.
     */
    @Override
    public P2PLink addLinkByTemplateInTransaction(Session session, 
            CObject fromObject, Parameter fromParameter, CObject toObject,
            Parameter toParameter, P2PLinkDescriptor descriptor, Map<Integer, Object> values) throws Throwable {
        P2PLink result = null;
        if (hasObjectPropertyGroup(session, fromObject, descriptor.getFromObject())
                && hasParameterPropertyGroup(session, fromObject, fromParameter, descriptor.getFromParameter())) {
            checkObjectLock(fromObject, "LinkProcessor_LinkFromObjectUnlocked");
            boolean fromParameterIsHidden = dbConnector.getParameterProcessor()
                    .isParameterHiddenInSessionContext(fromObject, fromParameter);
            boolean toParameterIsHidden = dbConnector.getParameterProcessor()
                    .isParameterHiddenInSessionContext(toObject, toParameter);
            if (!fromParameterIsHidden && !toParameterIsHidden
                    && hasObjectPropertyGroup(session, toObject, descriptor.getToObject())
                    && hasParameterPropertyGroup(session, toObject, toParameter, descriptor.getToParameter())
                    && !hasDuplicateP2PLink(session, fromObject, fromParameter, toObject, toParameter, descriptor)) {
                checkObjectLock(toObject, "LinkProcessor_LinkToObjectUnlocked");
                result = createP2PLinkInTransactionContext(fromObject, fromParameter, toObject,
                        toParameter, descriptor, session, values);
            }
        }
        return result;
    }

    /**
     * Finds concrete links matching a template with one class end and one object end. It looks for
     * links of the same descriptor class whose object on the class side belongs to that class and
     * whose other end equals the template's object. Templates with two class ends or two object
     * ends match neither branch and give an empty set. Example: a template from class 5 to object
     * 20 returns each link from any class-5 object to object 20.
     */
    @Override
    public Set<O2OLink> findAllO2OLinksByTemplate(O2OLink templateLink, Session session)
            throws Throwable {
        Set<O2OLink> links = new HashSet<>();
        if (templateLink.getToObject() != null && templateLink.getFromClass() != null) {
            List list = session.createQuery("select l from O2OLink l where "
                    + "l.fromObject.hierarchyElement.elementClass.id=:fromClassId " // параметр
                    + " and l.toObject.id = :toObjectId and l.descriptorClassH=:linkDesc").
                    setParameter("fromClassId", templateLink.getFromClass().getId()).
                    setParameter("toObjectId", templateLink.getToObject().getId()).
                    setParameter("linkDesc", templateLink.getDescriptorClassH()).list();
            for (Object o : list) {
                links.add((O2OLink) o);
            }
        } else if (templateLink.getFromObject() != null && templateLink.getToClass() != null) {
            // The from end is bound as an entity here rather than by id; both forms compare the
            // same row.
            List list = session.createQuery("select l from O2OLink l where "
                    + "l.toObject.hierarchyElement.elementClass.id=:toClassId " // параметр
                    + " and l.fromObject = :fromObject and l.descriptorClassH=:linkDesc").
                    setParameter("toClassId", templateLink.getToClass().getId()).
                    setParameter("fromObject", templateLink.getFromObject()).
                    setParameter("linkDesc", templateLink.getDescriptorClassH()).list();
            for (Object o : list) {
                links.add((O2OLink) o);
            }
        }
        return links;
    }

    /**
     * Object-to-parameter version: the to parameter must also match, and a template without a to
     * parameter gives an empty set.
     */
    @Override
    public Set<O2PLink> findAllO2PLinksByTemplate(O2PLink templateLink, Session session)
            throws Throwable {
        Set<O2PLink> links = new HashSet<>();
        if (templateLink.getFromClass() != null && templateLink.getToObject() != null
                && templateLink.getToParameter() != null) {
            List list = session.createQuery("select l from O2PLink l where "
                    + "l.fromObject.hierarchyElement.elementClass.id=:fromClassId " // параметр
                    + " and l.toObject.id = :toObjectId and l.toParameter.id=:toParameterId "
                    + "and l.descriptorClassH=:linkDesc").
                    setParameter("fromClassId", templateLink.getFromClass().getId()).
                    setParameter("toObjectId", templateLink.getToObject().getId()).
                    setParameter("toParameterId", templateLink.getToParameter().getId()).
                    setParameter("linkDesc", templateLink.getDescriptorClassH()).list();
            for (Object o : list) {
                links.add((O2PLink) o);
            }
        } else
        if (templateLink.getFromObject() != null && templateLink.getToClass() != null
                && templateLink.getToParameter() != null) {
            List list = session.createQuery("select l from O2PLink l where "
                    + "l.toObject.hierarchyElement.elementClass.id=:toClassId " // параметр
                    + " and l.fromObject.id = :fromObjectId and l.toParameter.id=:toParameterId "
                    + "and l.descriptorClassH=:linkDesc").
                    setParameter("toClassId", templateLink.getToClass().getId()).
                    setParameter("fromObjectId", templateLink.getFromObject().getId()).
                    setParameter("toParameterId", templateLink.getToParameter().getId()).
                    setParameter("linkDesc", templateLink.getDescriptorClassH()).list();
            for (Object o : list) {
                links.add((O2PLink) o);
            }
        }
        return links;
    }

    /**
     * Parameter-to-parameter version with three accepted template shapes: object to class, class
     * to object, and class to class when both classes are the same. A class-to-class template with
     * different classes gives an empty set.
     */
    @Override
    public Set<P2PLink> findAllP2PLinksByTemplate(P2PLink templateLink, Session session)
            throws Throwable {
        Set<P2PLink> links = new HashSet<>();
        if (templateLink.getFromObject() != null && templateLink.getFromParameter() != null
                && templateLink.getToClass() != null && templateLink.getToParameter() != null) {
            List list = session.createQuery("select l from P2PLink l where "
                    + "l.fromObject.id=:fromObjectId and l.fromParameter.id=:fromParameterId "
                    + "and l.toObject.hierarchyElement.elementClass.id=:toClassId and "
                    + "l.toParameter.id=:toParameterId and l.descriptorClassH=:linkDesc").
                    setParameter("fromObjectId", templateLink.getFromObject().getId()).
                    setParameter("fromParameterId", templateLink.getFromParameter().getId()).
                    setParameter("toClassId", templateLink.getToClass().getId()).
                    setParameter("toParameterId", templateLink.getToParameter().getId()).
                    setParameter("linkDesc", templateLink.getDescriptorClassH()).list();
            for (Object o : list) {
                links.add((P2PLink) o);
            }
        } else
        if (templateLink.getFromClass() != null && templateLink.getFromParameter() != null
                && templateLink.getToObject() != null && templateLink.getToParameter() != null) {
            List list = session.createQuery("select l from P2PLink l where "
                    + "l.fromObject.hierarchyElement.elementClass.id=:fromClassId and "
                    + "l.fromParameter.id=:fromParameterId and l.toObject.id=:toObjectId "
                    + "and l.toParameter.id=:toParameterId and l.descriptorClassH=:linkDesc").
                    setParameter("fromClassId", templateLink.getFromClass().getId()).
                    setParameter("fromParameterId", templateLink.getFromParameter().getId()).
                    setParameter("toObjectId", templateLink.getToObject().getId()).
                    setParameter("toParameterId", templateLink.getToParameter().getId()).
                    setParameter("linkDesc", templateLink.getDescriptorClassH()).list();
            for (Object o : list) {
                links.add((P2PLink) o);
            }
        } else 
        if (templateLink.getFromClass() != null && templateLink.getFromParameter() != null
                && templateLink.getToClass() != null && templateLink.getToParameter() != null &&
                templateLink.getFromClass().getId().equals(templateLink.getToClass().getId())) {
            List list = session.createQuery("select l from P2PLink l where "
                    + "l.fromObject.hierarchyElement.elementClass.id=:fromClassId and "
                    + "l.fromParameter.id=:fromParameterId and l.toObject.hierarchyElement.elementClass.id=:toClassId "
                    + "and l.toParameter.id=:toParameterId and l.descriptorClassH=:linkDesc").
                    setParameter("fromClassId", templateLink.getFromClass().getId()).
                    setParameter("fromParameterId", templateLink.getFromParameter().getId()).
                    setParameter("toClassId", templateLink.getToClass().getId()).
                    setParameter("toParameterId", templateLink.getToParameter().getId()).
                    setParameter("linkDesc", templateLink.getDescriptorClassH()).list();
            for (Object o : list) {
                links.add((P2PLink) o);
            }
        }
        return links;
    }

    /**
     * Moves an existing object-to-object link to new object ends on the caller's session and
     * flushes. The update is sent to the database but committed only with the caller's
     * transaction. Class slots are not touched.
     */
    @Override
    public void updateO2OLinkInTransactionContext(Session session, 
            Link link, CObject fromObject, CObject toObject) throws Throwable {
        O2OLink linkNew = session.get(O2OLink.class, link.getId());
        linkNew.setFromObject(fromObject);
        linkNew.setToObject(toObject);
        session.flush();
    }

    /**
     * Object-to-parameter form: sets both objects and the to parameter, then flushes within the
     * caller's transaction.
     */
    @Override
    public void updateO2PLinkInTransactionContext(Session session, 
            Link link, CObject fromObject, CObject toObject, Parameter toParameter) throws Throwable {
        O2PLink linkNew = session.get(O2PLink.class, link.getId());
        linkNew.setFromObject(fromObject);
        linkNew.setToObject(toObject);
        linkNew.setToParameter(toParameter);
        session.flush();
    }

    /**
     * Parameter-to-parameter form: sets both objects and both parameters, then flushes; committing
     * is left to the caller.
     */
    @Override
    public void updateP2PLinkInTransactionContext(Session session, 
            Link link, CObject fromObject, CObject toObject, Parameter fromParameter, 
            Parameter toParameter) throws Throwable {
        P2PLink linkNew = session.get(P2PLink.class, link.getId());
        linkNew.setFromObject(fromObject);
        linkNew.setToObject(toObject);
        linkNew.setToParameter(toParameter);
        linkNew.setFromParameter(fromParameter);
        session.flush();
    }

}
