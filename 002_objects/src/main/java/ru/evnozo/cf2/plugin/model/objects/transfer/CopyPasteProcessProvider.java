/*
 * Implements copy-paste transfer for the model. It finds entities in the current Hibernate session
 * that match transfer containers, and it recreates classes, objects, hierarchy elements,
 * parameters, property groups and links from those containers. The lookup methods
 * (allActualParameters, the link queries, getEqualGroup, getEqualParameter) find what already
 * exists, and the unpack methods call them first so that a paste reuses or renames rather than
 * duplicating. Most container-taking overloads resolve the container with findEqual and delegate
 * to the entity overload, reporting a miss as an error in the TransferResult, or as a null or
 * empty result. Writes go through the processor getters on the shared session field. setProperties
 * (for objects) and both addPropertyGroup methods open their own transactions, and timing counters
 * feed printStat.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.DBUtils;
import ru.evnozo.cf2.plugin.model.objects.EDBLogicError;
import ru.evnozo.cf2.plugin.model.objects.HierarchyElement;
import ru.evnozo.cf2.plugin.model.objects.IDBObjects;
import ru.evnozo.cf2.plugin.model.objects.ModelView;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.link.Link;
import ru.evnozo.cf2.plugin.model.objects.link.LinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2Property;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.HiddenPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.HierarchyElementPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.CF2TransferContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.CF2TreeContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.COClassContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.CObjectContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.DBObjectContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.HierarchyElementContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.LinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.O2OLinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.O2PLinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ObjectPropertyGroupContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.P2PLinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ParameterContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ParameterPropertyGroupContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ParameterWithGroupsContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.PropertyGroupContainer;

public class CopyPasteProcessProvider extends AbstractTransferProvider {
    public CopyPasteProcessProvider(IDBObjects modelPlugin) {
        super(modelPlugin);
    }

    public CopyPasteProcessProvider(IDBObjects modelPlugin, Session session, ModelView modelView) {
        super(modelPlugin, session, modelView);
    }



    /**
     * Reloads the owner by id through session.load before asking the parameter processor, so the
     * lookup works on this session's instance rather than on the passed one. The list is copied
     * into a HashSet, which drops entries that are equal under Parameter.equals. Only CObject and
     * COClass are accepted; any other DBObject subtype gets an IllegalArgumentException.
     * getEqualParameter and unpackParameter use this to see which parameters already exist.
     */
    @Override
    public Set<Parameter> allActualParameters(DBObject cobject) throws IllegalArgumentException {
        if (cobject instanceof CObject) {
            CObject obj = session.load(CObject.class, cobject.getId());
            return new HashSet<>(getParameterProcessor().getAllObjectActualParameters(obj));
        } else if (cobject instanceof COClass) {
            COClass obj = session.load(COClass.class, cobject.getId());
            return new HashSet<>(getParameterProcessor().getAllClassActualParameters(obj));
        } else {
            throw new IllegalArgumentException("Объект неподходящего типа: "+cobject.getClass().getName()+"\n"+"Допустимы только COClass и CObject.");
        }
    }

    /**
     * Returns every object-to-parameter link that touches cobject at either end: a CObject is
     * compared with the object ends and a COClass with the class ends. The type check runs first
     * because the query choice treats everything that is not a CObject as a class.
     */
    @Override
    public Set<O2PLink> allO2PLinks(DBObject cobject) throws IllegalArgumentException {
        checkDBObjectType(cobject);
        // A CObject is matched on the object ends and a COClass on the class ends.
        String sql = (cobject instanceof CObject)
                ? "SELECT l FROM O2PLink AS l WHERE l.toObject.id = (:o_id) OR l.fromObject.id = (:o_id)"
                : "SELECT l FROM O2PLink AS l WHERE l.toClass.id = (:o_id) OR l.fromClass.id = (:o_id)";
        List<O2PLink> links = session.createQuery(sql, O2PLink.class)
                .setParameter("o_id", cobject.getId())
                .getResultList();
        return new HashSet<>(links);
    }

    /**
     * Narrows allO2PLinks to one direction: from=true keeps links that start at cobject, and false
     * keeps links that end at it. sql is assigned only in the two type branches, which is why
     * checkDBObjectType must run first.
     */
    @Override
    public Set<O2PLink> allO2PLinks(DBObject cobject, boolean from) throws IllegalArgumentException {
        checkDBObjectType(cobject);
        String sql = null;
        if (cobject instanceof CObject) {
            if (from) {
                sql = "SELECT l FROM O2PLink AS l WHERE l.fromObject.id = (:o_id)";
            } else {
                sql = "SELECT l FROM O2PLink AS l WHERE l.toObject.id = (:o_id)";
            }
        } else if (cobject instanceof COClass) {
            if (from) {
                sql = "SELECT l FROM O2PLink AS l WHERE l.fromClass.id = (:o_id)";
            } else {
                sql = "SELECT l FROM O2PLink AS l WHERE l.toClass.id = (:o_id)";
            }
        }
        List<O2PLink> links = session.createQuery(sql, O2PLink.class)
                .setParameter("o_id", cobject.getId())
                .getResultList();
        return new HashSet<>(links);
    }

    /**
     * Directional parameter-to-parameter link query. The IS NULL condition limits a CObject to
     * ends that carry no class, and a COClass to class-level ends that carry no object. For
     * example, a link whose from end is an object of class C is not returned when asking with
     * class C and from=true.
     */
    @Override
    public Set<P2PLink> allP2PLinks(DBObject cobject, boolean from) throws IllegalArgumentException {
        checkDBObjectType(cobject);
        String sql = null;
        if (cobject instanceof CObject) {
            if (from) {
                sql = "FROM P2PLink l WHERE l.fromObject.id = (:O_id) AND l.fromClass IS NULL";
            } else {
                sql = "FROM P2PLink l WHERE l.toObject.id = (:O_id) AND l.toClass IS NULL";
            }
        } else if (cobject instanceof COClass) {
            if (from) {
                sql = "FROM P2PLink l WHERE l.fromClass.id = (:O_id) AND l.fromObject IS NULL";
            } else {
                sql = "FROM P2PLink l WHERE l.toClass.id = (:O_id) AND l.toObject IS NULL";
            }
        }
        List<P2PLink> links = session.createQuery(sql, P2PLink.class)
                .setParameter("O_id", cobject.getId())
                .getResultList();
        return new HashSet<>(links);
    }

    /**
     * Accepts only COClass and CObject. A null argument is an instance of neither, so it reaches
     * the message and fails there with a NullPointerException from getClass.
     */
    private static void checkDBObjectType(DBObject cobject) throws IllegalArgumentException {
        if (!(cobject instanceof COClass) && !(cobject instanceof CObject)) {
            throw new IllegalArgumentException("Объект не подходящего типа: "+cobject.getClass().getName()+"\n"+"Допустимы только COClass и CObject.");
        }
    }

    /**
     * Covers both directions in one query, with the same object-level and class-level restrictions
     * as the directional overload. links stays null only for other types, which checkDBObjectType
     * has already rejected, so the empty-set fallback is just a guard.
     */
    @Override
    public Set<P2PLink> allP2PLinks(DBObject cobject) throws IllegalArgumentException {
        checkDBObjectType(cobject);
        List<P2PLink> links = null;
        if (cobject instanceof CObject) {
            links = session.createQuery("FROM P2PLink l WHERE (l.toObject.id = (:O_id) AND l.toClass IS NULL) OR (l.fromObject.id = (:O_id) AND l.fromClass IS NULL)", P2PLink.class)
                    .setParameter("O_id", cobject.getId())
                    .getResultList();
        } else if (cobject instanceof COClass) {
            // For a COClass the class ends are matched, so the links whose class end is this class
            // are returned.
            links = session.createQuery("FROM P2PLink l WHERE (l.toClass.id = (:O_id) AND l.toObject IS NULL) OR (l.fromClass.id = (:O_id) AND l.fromObject IS NULL)", P2PLink.class)
                    .setParameter("O_id", cobject.getId())
                    .getResultList();
        }
        return links != null ? new HashSet<>(links) : new HashSet<>();
    }

    /**
     * Keeps only links that end at cobject and whose end parameter equals the given one. The from
     * end is not consulted because an O2PLink carries its parameter on the to end; its
     * fromParameter is passed as null when such links are created below. Removal goes through the
     * iterator so the set can be filtered while it is walked.
     */
    @Override
    public Set<O2PLink> allO2PLinks(DBObject cobject, Parameter parameter) {
        Set<O2PLink> result = allO2PLinks(cobject, false);
        for (Iterator<O2PLink> iterator = result.iterator(); iterator.hasNext(); ) {
            O2PLink link = iterator.next();
            if (!link.getToParameter().equals(parameter)) {
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * Starts from all P2P links touching cobject in either direction and keeps a link when its to
     * parameter or its from parameter equals the given one. Which end belongs to cobject is not
     * checked, so a link from cobject's parameter A to another node's parameter B is kept when
     * filtering by either A or B.
     */
    @Override
    public Set<P2PLink> allP2PLinks(DBObject cobject, Parameter parameter) {
        Set<P2PLink> result = allP2PLinks(cobject);
        for (Iterator<P2PLink> iterator = result.iterator(); iterator.hasNext(); ) {
            P2PLink link = iterator.next();
            if (!link.getToParameter().equals(parameter) && !link.getFromParameter().equals(parameter)) {
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * Direction-aware filter: with from=true the from parameter must equal the given one,
     * otherwise the to parameter must, matching the end that allP2PLinks(cobject, from) selected.
     */
    @Override
    public Set<P2PLink> allP2PLinks(DBObject cobject, Parameter parameter, boolean from) {
        Set<P2PLink> result = allP2PLinks(cobject, from);
        for (Iterator<P2PLink> iterator = result.iterator(); iterator.hasNext(); ) {
            P2PLink link = iterator.next();
            if (from ? !link.getFromParameter().equals(parameter) : !link.getToParameter().equals(parameter)) {
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * Both allPropertyGroups overloads pass straight through to the model view, with no session
     * reload, unlike getEqualGroup.
     */
    @Override
    public List<PropertyGroup> allPropertyGroups(CObject cobject)  {
        return getModelView().allPropertyGroups(cobject);
    }

    @Override
    public List<PropertyGroup> allPropertyGroups(CObject cobject, Parameter parameter) {
        return getModelView().allPropertyGroups(cobject, parameter);
    }


    /**
     * Cumulative nanoseconds spent in getActualCF2PropertyMap and the number of calls, kept for
     * the trace output of printStat; the shown code only ever increases them.
     */
    private long getActualCF2PropertyMapTime = 0;
    private long getActualCF2PropertyMapCalls = 0;

    /**
     * Times the model-view lookup with System.nanoTime and adds the elapsed time and one call to
     * the counters above. The returned Integer-keyed map has the same shape as the values maps
     * passed to setProperties.
     */
    @Override
    public Map<Integer, Object> getActualCF2PropertyMap(CObject owner, PropertyGroup group) {
        long start = System.nanoTime();
        Map<Integer, Object> result = getModelView().getActualCF2PropertyMap(owner, group);
        getActualCF2PropertyMapTime += System.nanoTime() - start;
        getActualCF2PropertyMapCalls ++;
        return result;
    }

    /**
     * Resolves the container to a local CObject through findEqual and reuses the timed overload,
     * so these calls are counted too.
     */
    @Override
    public Map<Integer, Object> getActualCF2PropertyMap(CObjectContainer equalOwner, PropertyGroup group) {
        CObject owner = (CObject) findEqual(equalOwner);
        return getActualCF2PropertyMap(owner, group);
    }

    /**
     * Loads the owner by id into this session, turns the container's descriptor class name into a
     * Class, and lets the model view list the object's groups of that class. A name that cannot be
     * loaded yields an empty set rather than an exception, so callers treat it as no matching
     * group.
     */
    @Override
    public Set<PropertyGroup> getEqualGroup(PropertyGroupContainer container, CObject owner) {
        owner = session.load(CObject.class, owner.getId());

        try {
            Class descrClass = Class.forName(container.getDescriptionClassName());
            List<PropertyGroup> result = getModelView().getPropertyGroupsListByClass(owner, descrClass);
            return new HashSet<>(result);
        } catch (ClassNotFoundException e) {
            return new HashSet<>();
        }
    }

    /**
     * For a class, the match compares descriptor class names as strings against the class's own
     * property groups. No class loading is needed, and an unknown name simply matches nothing.
     */
    @Override
    public Set<PropertyGroup> getEqualGroup(PropertyGroupContainer container, COClass owner) {
        owner = session.load(COClass.class, owner.getId());
        Set<ClassPropertyGroup> groups = owner.getClassPropertyGroups();
        Set<PropertyGroup> result = new HashSet<>();
        for (PropertyGroup group : groups) {
            if (group.getGroupDescriptorClass().getName().equals(container.getDescriptionClassName())) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Uses the same string comparison of descriptor class names, over the hierarchy element's
     * property groups.
     */
    @Override
    public Set<PropertyGroup> getEqualGroup(PropertyGroupContainer container, HierarchyElement owner) {
        owner = session.load(HierarchyElement.class, owner.getId());
        Set<HierarchyElementPropertyGroup> groups = owner.getHierarchyPropertyGroups();
        Set<PropertyGroup> result = new HashSet<>();
        for (PropertyGroup group : groups) {
            if (group.getGroupDescriptorClass().getName().equals(container.getDescriptionClassName())) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Like the sibling overloads, an unmatched owner gives null.
     */
    public Set<PropertyGroup> getEqualGroup(PropertyGroupContainer container, CObjectContainer equlaOwner) {
        CObject owner = (CObject) findEqual(equlaOwner);
        if (owner==null) return null;

        return getEqualGroup(container, owner);
    }

    /**
     * Mirrors the CObjectContainer overload for classes: an unmatched owner returns null, not an
     * empty set.
     */
    public Set<PropertyGroup> getEqualGroup(PropertyGroupContainer container, COClassContainer equlaOwner) {
        COClass owner = (COClass) findEqual(equlaOwner);
        if (owner==null) return null;

        return getEqualGroup(container, owner);
    }

    /**
     * Hierarchy-element variant of the same lookup; callers must handle a null return.
     */
    public Set<PropertyGroup> getEqualGroup(PropertyGroupContainer container, HierarchyElementContainer equalOwner) {
        HierarchyElement owner = (HierarchyElement) findEqual(equalOwner);
        if (owner==null) return null;

        return getEqualGroup(container, owner);
    }

    /**
     * Dispatches on the runtime type in the order CObject, COClass, HierarchyElement; any other
     * DBObject gets an IllegalArgumentException.
     */
    @Override
    public Set<PropertyGroup> getEqualGroup(PropertyGroupContainer container, DBObject equalOwner) {
        if (equalOwner instanceof CObject) {
            return getEqualGroup(container, (CObject)equalOwner);
        }
        if (equalOwner instanceof COClass) {
            return getEqualGroup(container, (COClass)equalOwner);
        }
        if (equalOwner instanceof HierarchyElement) {
            return getEqualGroup(container, (HierarchyElement)equalOwner);
        }
        throw new IllegalArgumentException("Объект не подходящего типа: "+equalOwner.getClass().getName()+"\n"+"Допустимы только COClass, CObject и HierarchyElement.");
    }

    /**
     * Generic container entry: findEqual picks the local entity, then the dispatcher above chooses
     * the owner-specific search. A null return means no local owner was found.
     */
    @Override
    public Set<PropertyGroup> getEqualGroup(PropertyGroupContainer container, DBObjectContainer equlaOwner) {
        DBObject owner = findEqual(equlaOwner);
        if (owner==null) return null;

        return getEqualGroup(container, owner);
    }

    /**
     * Parameter-scoped variant for objects. Both owner and parameter are reloaded in the session,
     * and the model view filters the object's groups by parameter and descriptor class. A class
     * name that cannot be loaded gives an empty set.
     */
    @Override
    public Set<PropertyGroup> getEqualGroup(PropertyGroupContainer container, CObject owner, Parameter param) {
        owner = session.load(CObject.class, owner.getId());
        param = session.load(Parameter.class, param.getId());

        try {
            Class descrClass = Class.forName(container.getDescriptionClassName());
            List<PropertyGroup> result = getModelView().getPropertyGroupsListByClass(owner, param, descrClass);
            return new HashSet<>(result);
        } catch (ClassNotFoundException e) {
            return new HashSet<>();
        }
    }

    /**
     * For a class, the candidates are the parameter's class-level property groups, filtered by
     * descriptor class name.
     */
    @Override
    public Set<PropertyGroup> getEqualGroup(PropertyGroupContainer container, COClass owner, Parameter param) {
        owner = session.load(COClass.class, owner.getId());
        param = session.load(Parameter.class, param.getId());

        Set<ClassParameterPropertyGroup> groups = param.getClassPropertyGroups();
        Set<PropertyGroup> result = new HashSet<>();
        for (PropertyGroup group : groups) {
            if (group.getGroupDescriptorClass().getName().equals(container.getDescriptionClassName())) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Only CObject and COClass owners have parameter-level groups here. A HierarchyElement is not
     * among the branches and falls through to the IllegalArgumentException.
     */
    @Override
    public Set<PropertyGroup> getEqualGroup(PropertyGroupContainer container, DBObject equalOwner, Parameter param) {
        if (equalOwner instanceof CObject) {
            return getEqualGroup(container, (CObject)equalOwner, param);
        }
        if (equalOwner instanceof COClass) {
            return getEqualGroup(container, (COClass)equalOwner, param);
        }
        throw new IllegalArgumentException("Объект не подходящего типа: "+equalOwner.getClass().getName()+"\n"+"Допустимы только COClass и CObject");
    }

    /**
     * Resolves the owner and then, within it, the parameter before searching. If either lookup
     * fails, the method returns an empty set, not null, so for the caller a missing owner or
     * parameter looks the same as having no such groups.
     */
    @Override
    public Set<PropertyGroup> getEqualGroup(PropertyGroupContainer container, DBObjectContainer equlaOwner, ParameterContainer param) {
        DBObject owner = findEqual(equlaOwner);
        if (owner==null) {
            TransferResult result = new TransferResult();
            result.appendError("Не найден объект для вставки ГС: "+equlaOwner.getMnemonicName());
            return new HashSet<>();
        }
        Parameter parameter = getEqualParameter(param, owner);
        if (parameter==null) {
            TransferResult result = new TransferResult();
            result.appendError("Не найден параметр для вставки ГС: "+param.getMnemonicName());
            return new HashSet<>();
        }

        return getEqualGroup(container, owner, parameter);
    }

    /**
     * Linear search over the owner's actual parameters using the container's isEqual. The first
     * match in HashSet iteration order wins, so with several equal candidates the choice is not
     * fixed. Returns null when nothing matches; a wrong owner type propagates the
     * IllegalArgumentException from allActualParameters.
     */
    @Override
    public Parameter getEqualParameter(ParameterContainer equalParameter, DBObject inObject) throws IllegalArgumentException {
        Set<Parameter> params = allActualParameters(inObject);
        for (Parameter p : params) {
            if (equalParameter.isEqual(p)) return p;
        }
        return null;
    }

    @Override
    public Parameter getEqualParameter(ParameterContainer equalParameter, DBObjectContainer inEqualObject) {
        DBObject owner = findEqual(inEqualObject);
        // If the owner is not found, there is no parameter to return.
        if (owner==null) return null;
        return getEqualParameter(equalParameter, owner);
    }

    /**
     * Validates the arguments, then routes to the object processor for a CObject or to the type
     * processor for a COClass; the two processors take the session in different argument
     * positions. Any Throwable from the processor is logged and becomes an error in the result
     * instead of escaping. On success the result carries the hidden parameter.
     */
    @Override
    public TransferResult hideParameter(Parameter parameter, DBObject inObject) throws IllegalArgumentException {
        if (parameter==null || inObject==null) throw new NullPointerException();

        if (!(inObject instanceof CObject) && !(inObject instanceof COClass)) {
            throw new IllegalArgumentException("Объект не подходящего типа: " + inObject.getClass().getName() + "\n" + "Допустимы только COClass и CObject.");
        }

        TransferResult result = new TransferResult();

        try {
            if (inObject instanceof CObject) {
                getObjectProcessor().hideParameterInSessionContext(session, inObject.getId(), parameter.getId());
            } else {
                getTypeProcessor().hideParameterInSessionContext(inObject.getId(), parameter.getId(), session);
            }
            result.setResult(parameter);
        } catch (Throwable e) {
            log.warn("Ошибка при сокрытии параметра {}:\n{}", parameter.getName(), LoggingUtils.dumpThrowable(e));
            result.appendError("Не удалось скрыть параметр:\n"+e.getMessage());
        }

        return result;
    }

    /**
     * Resolves the owner container first; a missing owner becomes an error result and
     * hideParameter is not attempted.
     */
    @Override
    public TransferResult hideParameter(Parameter parameter, DBObjectContainer inEqualObject) throws IllegalArgumentException {
        DBObject owner = findEqual(inEqualObject);
        if (owner==null) {
            TransferResult result = new TransferResult();
            result.appendError("Объект "+inEqualObject.getMnemonicName()+" не найден.");
            return result;
        }

        return hideParameter(parameter, owner);
    }

    /**
     * Looks for the parameter container among the owner's actual parameters. A miss is reported in
     * the result, while a wrong owner type still throws from getEqualParameter.
     */
    @Override
    public TransferResult hideParameter(ParameterContainer equalParameter, DBObject inObject) throws IllegalArgumentException {
        Parameter parameter = getEqualParameter(equalParameter, inObject);
        if (parameter==null) {
            TransferResult result = new TransferResult();
            result.appendError("Параметр "+equalParameter.getMnemonicName()+" не найден.");
            return result;
        }

        return hideParameter(parameter, inObject);
    }

    /**
     * Resolves in two steps, the owner and then the parameter within that owner, and each miss
     * returns its own error before the entity overload runs.
     */
    @Override
    public TransferResult hideParameter(ParameterContainer equalParameter, DBObjectContainer inEqualObject) throws IllegalArgumentException {
        DBObject owner = findEqual(inEqualObject);
        if (owner==null) {
            TransferResult result = new TransferResult();
            result.appendError("Объект "+inEqualObject.getMnemonicName()+" не найден.");
            return result;
        }
        Parameter parameter = getEqualParameter(equalParameter, owner);
        if (parameter==null) {
            TransferResult result = new TransferResult();
            result.appendError("Параметр "+equalParameter.getMnemonicName()+" не найден.");
            return result;
        }

        return hideParameter(parameter, owner);
    }

    /**
     * Delegates the update to the link processor and always returns an empty TransferResult with
     * no result object. Failures from the processor are not caught here and reach the caller.
     */
    @Override
    public TransferResult setLinkProperties(Link link, Map<Integer, Object> values) {
        getLinkProcessor().setLinkProperties(link, values, session);
        return new TransferResult();
    }

    /**
     * Finds the local link that matches the container and applies the values to it through the
     * overload above.
     */
    @Override
    public TransferResult setLinkProperties(LinkContainer equalLink, Map<Integer, Object> values) {
        Link link = (Link) findEqual(equalLink);
        return setLinkProperties(link, values);
    }

    /**
     * Writes the given values onto the group's properties. Only properties whose id is a key in
     * values are touched; the rest keep their values. For a CObject all writes share one
     * transaction, so any failure rolls back every write of the group and adds a single error. For
     * COClass and HierarchyElement owners each property is written separately in the session
     * context, so one failing property is logged and reported while the others are still written.
     * A null group, owner or values gives a NullPointerException.
     */
    @Override
    public TransferResult setProperties(PropertyGroup group, DBObject owner, Map<Integer, Object> values) throws IllegalArgumentException {
        log.trace("\tsetProperties {}", values);
        if ((group==null) || (owner==null) || (values==null)) throw new NullPointerException();
        TransferResult result = new TransferResult();

        if (owner instanceof CObject) {
            // Switches autocommit off on the session's JDBC connection after beginning the
            // transaction, so the writes below are held until the commit or undone by the
            // rollback.
            Transaction transaction = session.beginTransaction();
            session.doWork(connection -> {
                connection.setAutoCommit(false);
            });
            log.trace("\topen Transaction");
            try {
                Set<CF2Property> properties = group.getProperties();
                log.trace("\t\t Свойств в группе = {}", properties.size());
                for (CF2Property property : properties) {
                    log.trace("\t\tcurrentProperty = {}", property.getPropertyId());
                    if (values.containsKey(property.getPropertyId())) {
                        Integer id = property.getPropertyId();
                        Object newValue = values.get(id);

                       log.debug("Переопределяю свойство : id = {} value = {}", id, newValue);
                       // Object-level writes pass the owner to the property processor, while the
                       // class and hierarchy branch below passes only the property.
                       getPropertyProcessor().setPropertyValueInTransactionContext(this.session, (CObject)owner, property, newValue);
                    }
                }
                transaction.commit();
                log.trace("\tcommit Transaction");
            } catch (Throwable e) {
                // Rollback undoes the values already written in this loop, so the group keeps its
                // earlier values.
                transaction.rollback();
                log.warn("Ошибка при изменении свойства:\n {}", LoggingUtils.dumpThrowable(e));
                result.appendError("Не удалось изменить значения ГС "+group.getGroupDescriptorClassH());
            }
        } else {
            if ((owner instanceof COClass) || (owner instanceof HierarchyElement)) {
                Set<CF2Property> properties = group.getProperties();
                for (CF2Property property : properties)
                    if (values.containsKey(property.getPropertyId())) {
                        try {
                           getPropertyProcessor().setPropertyValueInSessionContext( this.session, property, values.get(property.getPropertyId()));
                        } catch (Throwable e) {
                            log.warn("Ошибка при установке значения свойства:\n"+e);
                            result.appendError("Не удалось изменить значения ГС "+group.getGroupDescriptorClassH());
                        }
                    }
                // Returns directly, so the shared return at the end is reached only by the CObject
                // branch.
                return result;
            } else {
                throw new IllegalArgumentException("Объект не подходящего типа: "+owner.getClass().getName()+"\n"+"Допустимы только COClass и CObject.");
            }
        }


        return result;
    }

    /**
     * Creates a new class from the container under parent (a null parent passes a null parent id),
     * choosing a name that is not yet taken. Errors from the type processor are caught: an
     * EDBLogicError contributes its message and any other Throwable its toString, and in both
     * cases the result carries no class.
     */
    @Override
    public TransferResult unpackCOClass(COClassContainer container, COClass parent) {
        TransferResult result = new TransferResult();

        COClass coClass = null;
        // подбираем свободное имя класса
        String name = container.getName();
        String className = name;
        // Fetches every existing class name that begins with the container's name, so the
        // free-name search below only needs an in-memory contains check.
        List<String> list = session.createQuery("select c.name from COClass c where c.name like :name", String.class)
                .setParameter("name", name + "%")
                .getResultList();
        // Tries name, then name 1, name 2 and so on until a candidate is not in the list. For
        // example, with Pump and Pump 1 present, i becomes 1 giving Pump 1 (taken), then 2 giving
        // Pump 2, which is used. The loop body is empty; all the work is in its update clause.
        for (int i = 0; list!=null && list.contains(className); i++, className = name + ' ' + i);

        try {
            coClass = getTypeProcessor().addTypeInSessionContext( session ,className, parent!=null?parent.getId():null, container.getDescription(), container.getTagPrefix(), container.getOnlySuffixInTagName());
        } catch (EDBLogicError e) {
            result.appendError("Не удалось добавить тип "+container.getMnemonicName()+":\n"+e.getMessage());
            log.warn("Не удалось добавить тип:\n {}", LoggingUtils.dumpThrowable(e));
            return result;
        } catch (Throwable e) {
            result.appendError("Не удалось добавить тип "+container.getMnemonicName()+":\n"+e);
            log.warn("Не удалось добавить тип {}:\n{}", container.getMnemonicName(), LoggingUtils.dumpThrowable(e));
            return result;
        }


        result.setResult(coClass);
        return result;
    }

    /**
     * Resolves the parent container to a local class. Unlike the entity overload, a missing parent
     * stops here with an error instead of a null parent being passed on.
     */
    @Override
    public TransferResult unpackCOClass(COClassContainer container, COClassContainer equalParent) {
        COClass parent = (COClass) findEqual(equalParent);
        if (parent==null) {
            TransferResult result = new TransferResult();
            result.appendError("Не удалось вставить класс "+container.getMnemonicName()+": не найден узел для вставки.");
            return result;
        }
        return unpackCOClass(container, parent);
    }

    /**
     * Finds or creates the hierarchy element for likeHE's class directly under parent, so repeated
     * pastes reuse one element per class and level. Returns null only when the class itself has no
     * local match, in which case an error is appended to the caller's result. Failures while
     * creating an element propagate as a Throwable.
     */
    protected HierarchyElement findOneLevelHE(HierarchyElementContainer likeHE, HierarchyElement parent, TransferResult result) throws Throwable {
        COClass equalClass = (COClass) findEqual(likeHE.getClassContainer());
        if (equalClass==null) {
            result.appendError("Не могу распаковать объект. Не найден класс "+likeHE.getClassContainer().getMnemonicName());
            return null;
        }

        HierarchyElement he = null;
        if (parent==null) { //для 0-го не проверяем повторений
            //Пробуем найти
            List<HierarchyElement> list = session.createQuery("from HierarchyElement he where he.parent is null and he.elementClass.id=:id", HierarchyElement.class).setParameter("id",equalClass.getId() ).getResultList();
            // When several root elements share the class, the first one in query order is taken.
            if (!list.isEmpty()) {
                he = list.get(0);
            }
        } else { //проверяем, нет ли такого на уровне под parent-ом
            Set<HierarchyElement> children = parent.getChilds();
            COClassContainer heClass = likeHE.getClassContainer();
            // Under a parent, children are compared by class through the container's isEqual. The
            // loop does not stop at a match, so if several children match, the last one iterated
            // is used.
            for (HierarchyElement elem : children) {
                COClass c = elem.getElementClass();
                if (heClass.isEqual(c)) {
                    he = elem;
                }
            }
        }

        if (he == null) {
            //не нашли нужный дочерний, создаём
            he = createNewHierarchyElement(parent, equalClass);
        }

        return he;
    }



    /**
     * Delegates element creation to the hierarchy processor in this session, sending a null parent
     * as a null parent id.
     */
    private HierarchyElement createNewHierarchyElement(HierarchyElement parent, COClass coClass) throws Throwable {
        //didn't find suitable child
        return getModelPlugin().getHierarchyProcessor().addHierarchyElementInSessionContext(session, coClass.getId(), parent==null?null:parent.getId());
    }

    /**
     * Recreates an object from the container under parent, or at the top level when parent is
     * null. It first finds the hierarchy element for the container's element class one level below
     * the parent's element, then makes the technical number unique among siblings, and finally
     * asks the object processor to create the object. Every failure ends in an error result rather
     * than an exception.
     */
    @Override
    public TransferResult unpackCObject(CObjectContainer container, CObject parent) {
        TransferResult result = new TransferResult();

        // Reloads the parent by id so that getHierarchyElement below is read from this session; a
        // database error here aborts with an error result.
        if (parent!=null) {
            try {
                parent = session.load(CObject.class, parent.getId());
            } catch (HibernateException e) {
                log.warn("Ошибка БД:\n{}", LoggingUtils.dumpThrowable(e));
                result.appendError("Ошибка работы с БД при распаковке объекта "+container.getMnemonicName());
                return result;
            }
        }


        HierarchyElement localHE = null;
        try {
            // Exceptions from the search are only logged; they show up as a null element and the
            // generic error below. If the class itself was missing, findOneLevelHE has already
            // added its own error, so the result then carries two messages.
            localHE = findOneLevelHE(container.getHierarchyElement(), parent==null?null:parent.getHierarchyElement(), result);
        } catch (Throwable e) {
            log.warn("В процессе поиска подходящего ЭИ произошла ошибка:\n{}", LoggingUtils.dumpThrowable(e));
        }
        if (localHE == null) {
            //не удалось найти ЭИ для объекта, возвращаем ошибку
            result.appendError("Объект "+container.getMnemonicName()+' '+"не может быть добавлен: не удалось найти соответствующий ЭИ.");
            return result;
        }



        // Technical numbers are deduplicated only when the container has one; a null number is
        // passed through unchanged.
        String tn = container.getTechNumber();
        if (tn != null) {
            List list;
            // Siblings are the objects with the same hierarchy element and the same parent, or
            // with no parent at the top level; only their technical numbers are fetched.
            if (parent != null) {
                list = session.createQuery("select c.techNumber from CObject c where c.hierarchyElement.id = :heId and c.parent.id = :parentId")
                        .setParameter("heId", localHE.getId())
                        .setParameter("parentId", parent.getId())
                        .list();
            } else {
                list = session.createQuery("select c.techNumber from CObject c where c.hierarchyElement.id = :heId and c.parent.id is null")
                        .setParameter("heId", localHE.getId())
                        .list();
            }
            // Appends _1, _2 and so on to the container's number until it is free. For example,
            // with TN and TN_1 among the siblings, the candidates are TN, TN_1 and TN_2, and TN_2
            // is used.
            for (int i = 0; list!=null && list.contains(tn); i++, tn = container.getTechNumber() + '_' + i );
        }



        CObject coobject = null;
        try {
            // The object is created with the possibly renamed tn; the name and description are
            // copied from the container unchanged.
            coobject = getObjectProcessor().addObjectInSessionContext(session, (parent!=null)?parent.getId():null, localHE.getId(), container.getName(), tn, container.getDescription());
        } catch (Throwable e) {
            result.appendError("Не удалось добавить объект "+container.getMnemonicName()+":\n"+e.getMessage());
            log.warn("Не удалось добавить тип:\n{}", LoggingUtils.dumpThrowable(e));
            return result;
        }
        result.setResult(coobject);
        return result;
    }

    /**
     * Resolves the parent container first; a miss is reported instead of placing the object at the
     * top level.
     */
    @Override
    public TransferResult unpackCObject(CObjectContainer container, CObjectContainer equalParent) {
        CObject parent = (CObject) findEqual(equalParent);
        if (parent==null) {
            TransferResult result = new TransferResult();
            result.appendError("Не удалось вставить Объект "+container.getMnemonicName()+": не найден узел для вставки.");
            return result;
        }
        return unpackCObject(container, parent);
    }

    /**
     * Always creates a new hierarchy element for the matched class under parent, whereas
     * findOneLevelHE reuses an existing one. Returns an error result when the class has no local
     * match or creation fails.
     */
    @Override
    public TransferResult unpackHierarchyElement(HierarchyElementContainer container, HierarchyElement parent) {
        TransferResult result = new TransferResult();
        HierarchyElement element = null;
        COClass coclass = (COClass) findEqual(container.getClassContainer());
        if (coclass==null) {
            result.appendError("Не могу распаковать объект. Не найден класс "+container.getClassContainer().getMnemonicName());
            return result;
        }

        try {
            element = getHierarchyProcessor().addHierarchyElementInSessionContext( session, coclass.getId(), parent==null ? null : parent.getId() );
        } catch (EDBLogicError e) {
            result.appendError("Не удалось добавить элемент иерархии "+container.getMnemonicName()+":\n"+e.getMessage());
            log.warn("Не удалось добавить элемент иерархии: {}:\n{}", container.getMnemonicName(), LoggingUtils.dumpThrowable(e));
            return result;
        } catch (Throwable e) {
            result.appendError("Не удалось добавить элемент иерархии "+container.getMnemonicName()+":\n"+e);
            log.warn("Не удалось добавить элемент иерархии: classId = {}:\n{}", container.getMnemonicName(), LoggingUtils.dumpThrowable(e));
            return result;
        }
        result.setResult(element);
        return result;
    }

    /**
     * Container form: the parent element must already exist locally, otherwise an error result is
     * returned without creating anything.
     */
    @Override
    public TransferResult unpackHierarchyElement(HierarchyElementContainer container, HierarchyElementContainer equalParent) {
        HierarchyElement parent = (HierarchyElement) findEqual(equalParent);

        if (parent==null) {
            TransferResult result = new TransferResult();
            result.appendError("Не удалось вставить Объект "+container.getMnemonicName()+": не найден узел для вставки.");
            return result;
        }

        return unpackHierarchyElement(container, parent);
    }

    /**
     * Builds an HQL query for links of the entity named className with the given descriptor class
     * name and the same ends. Each end matches by object id when one is given, otherwise by class
     * id with no object, so an object-level link never counts as a duplicate of a class-level one.
     * Parameter conditions are added only for non-null ids, so a null parameter id leaves that
     * end's parameter unconstrained. Named parameters are bound in the same branches that added
     * them, because Hibernate rejects binding a name the query does not contain.
     */
    protected List<Link> getDuplicateLinks(String className, String linkClassName, Long fromClass, Long fromObject, Long fromParameter, Long toClass, Long toObject, Long toParameter) {
        String queryString = "from " + className + " lnk where lnk.descriptorClassH= :name";
        if (fromObject != null) {
            queryString += " and lnk.fromObject.id=(:fromO)";
        } else {
            queryString += " and lnk.fromClass.id=(:fromC) and lnk.fromObject is null";
        }
        if (toObject != null) {
            queryString += " and lnk.toObject.id=(:toO)";
        } else {
            queryString += " and lnk.toClass.id=(:toC) and lnk.toObject is null";
        }

        if (toParameter != null) queryString += " and lnk.toParameter.id=(:toP)";
        if (fromParameter != null) queryString += " and lnk.fromParameter.id=(:fromP)";

        Query query = session.createQuery(queryString).setParameter("name", linkClassName);

        if (fromObject != null) {
            query.setParameter("fromO", fromObject);
        } else {
            query.setParameter("fromC", fromClass);
        }

        if (toObject != null) {
            query.setParameter("toO", toObject);
        } else {
            query.setParameter("toC", toClass);
        }


        if (toParameter != null) query.setParameter("toP", toParameter);
        if (fromParameter != null) query.setParameter("fromP", fromParameter);

        return query.list();
    }

    /**
     * Hides the group for the given object through the property processor. Any failure is logged
     * and reported in the result; on success the result holds the group.
     */
    @Override
    public TransferResult hidePropertyGroup(CObject owner, PropertyGroup group) {
        TransferResult result = new TransferResult();

        try {
            getPropertyProcessor().hidePropertyGroupInSessionContext(owner, group, session);
            result.setResult(group);
        } catch (Throwable e) {
            log.warn("Ошибка при сокрытии ГС\n{}", LoggingUtils.dumpThrowable(e));
            result.appendError("Ошибка при сокрытии ГС : "+e.getMessage());
        }

        return result;
    }

    /**
     * Shows a hidden group again by its id, with the same error handling as hidePropertyGroup.
     */
    @Override
    public TransferResult showPropertyGroup(HiddenPropertyGroup group) {
        TransferResult result = new TransferResult();
        try {
            getPropertyProcessor().showPropertyGroupInSessionContext(group.getId(), session);
            result.setResult(group);
        } catch (Throwable e) {
            log.warn("Ошибка при открытии ГС\n{}", LoggingUtils.dumpThrowable(e));
            result.appendError("Ошибка при открытии ГС : "+e.getMessage());
        }
        return result;
    }

    /**
     * Counterpart of hideParameter, with the same argument checks and processor routing. On
     * success the result is built with the parameter through the constructor; on failure the error
     * text names the parameter and the object.
     */
    @Override
    public TransferResult showParameter(Parameter parameter, DBObject inObject) throws IllegalArgumentException {
        if ((parameter==null) || (inObject==null)) throw new NullPointerException();

        checkDBObjectType(inObject);

        try {
            if (inObject instanceof CObject) {
                getObjectProcessor().showParameterInSessionContext(session, inObject.getId(), parameter.getId());
            } else {
                getTypeProcessor().showParameterInSessionContext(inObject.getId(), parameter.getId(), session);
            }
        } catch (Throwable e) {
            log.warn("Ошибка при открытии параметра\n{}", LoggingUtils.dumpThrowable(e));
            TransferResult result = new TransferResult();
            result.appendError("Не удалось открыть параметр. "+parameter.getName()+" @ "+inObject);
            return result;
        }

        return new TransferResult(parameter);
    }

    /**
     * Resolves the owner container, then shows the entity parameter in it.
     */
    @Override
    public TransferResult showParameter(Parameter parameter, DBObjectContainer inEqualObject) throws IllegalArgumentException {
        TransferResult result = new TransferResult();
        DBObject owner = findEqual(inEqualObject);
        if (owner==null) {
            result.appendError("Объект "+inEqualObject.getMnemonicName()+" не найден.");
            return result;
        }

        return showParameter(parameter, owner);
    }

    /**
     * Finds the parameter among the object's actual parameters before showing it; a miss gives an
     * error result.
     */
    @Override
    public TransferResult showParameter(ParameterContainer equalParameter, DBObject inObject) throws IllegalArgumentException {
        TransferResult result = new TransferResult();
        Parameter parameter = getEqualParameter(equalParameter, inObject);
        if (parameter==null) {
            result.appendError("параметр "+equalParameter.getMnemonicName()+" не найден.");
            return result;
        }
        return showParameter(parameter, inObject);
    }


    /**
     * Pastes a link without duplicating it. If a link with the same table, descriptor class, ends
     * and parameters already exists, the first one found is reused and, when values is not empty,
     * its properties are overwritten; otherwise a new link is created with the values. values must
     * not be null, because isEmpty is called on it. This method takes to before from, while
     * getDuplicateLinks takes from before to, and the call below passes the ids in
     * getDuplicateLinks' order.
     */
    protected Link unpackLink(String tableName, LinkDescriptor descr, Long toObj, Long toClass, Long toParam, Long fromObj, Long fromClass, Long fromParam, Map<Integer, Object> values) throws Throwable {
        String descrClassH = descr.getClass().getName();
        List lnkList = getDuplicateLinks(tableName, descrClassH, fromClass, fromObj, fromParam, toClass, toObj, toParam);
        Link link;
        if (lnkList.isEmpty()) {
            // вставляемой связи еще нет, добавляем
            link = getLinkProcessor().addLinkInSessionContext(fromClass, fromObj, fromParam, toClass, toObj, toParam, descr, values, session);
        } else {
            //нашлась дублирующая связь
            link = (Link) lnkList.get(0);
            //иногда нужно установить доп. св-ва
            if(!values.isEmpty()) {
                getLinkProcessor().setLinkProperties(link, values, session);
            }
        }
        return link;
    }

    /**
     * Turns each end into either an object id or a class id and leaves the other null, matching
     * the object-or-class form of each end that getDuplicateLinks uses. A missing or wrongly typed
     * end throws IllegalArgumentException rather than returning an error result; a null end
     * reaches the explicit null branch because instanceof is false for null. Both parameter ids
     * stay null, so duplicate detection ignores parameters.
     */
    @Override
    public TransferResult unpackLink(O2OLinkContainer container, DBObject from, DBObject to) {
        Long fromObj, fromClass, toObj, toClass;
        fromClass = toClass = null;
        fromObj = toObj = null;
        Long toParam = null; //this link type has no parameters
        Long fromParam = null;

        if (from instanceof CObject) {
            fromObj = from.getId();
        } else if (from instanceof COClass) {
            fromClass = from.getId();
        } else if (from == null) {
            throw new IllegalArgumentException("Не указан объект начала связи.");
        } else {
            throw new IllegalArgumentException("Объект не подходящего типа: "+from.getClass().getName()+"\n"+"Допустимы только COClass и CObject.");
        }

        if (to instanceof CObject) {
            toObj = to.getId();
        } else if (to instanceof COClass) {
            toClass = to.getId();
        } else if (to == null) {
            throw new IllegalArgumentException("Не указан объект конца связи.");
        } else {
            throw new IllegalArgumentException("Объект не подходящего типа: "+to.getClass().getName()+"\n"+"Допустимы только COClass и CObject.");
        }

        O2OLinkDescriptor descr = null;
        try {
            // Looks up the descriptor by the container's link class name in the plugin's
            // registered links. An unknown class name is only logged and leads to the
            // not-registered error below, as does a class with no registered descriptor.
            descr = (O2OLinkDescriptor) getModelPlugin().getLinks().get(Class.forName(container.getLinkClassName()));
        } catch (ClassNotFoundException e) {
            log.warn("Не найден описатель связи {}\n{}" , container.getMnemonicName(), LoggingUtils.dumpThrowable(e));
        }

        if (descr == null) {
            String err = "Связь " + container.getMnemonicName() + " не зарегистрирована в системе.";
            TransferResult transferResult = new TransferResult();
            transferResult.appendError(err);
            return transferResult;
        }

        TransferResult result = new TransferResult();
        Link link = null;
        // An EDBLogicError contributes its message to the result and any other Throwable its
        // toString; either way the result has no link.
        try {
            link = unpackLink("O2OLink", descr, toObj, toClass, toParam, fromObj, fromClass, fromParam, container.getValues());
        } catch (EDBLogicError e) {
            result.appendError("Не удалось добавить связь " + container.getMnemonicName()+":\n"+e.getMessage());
            log.warn("Не удалось добавить связь {}:\n{}" , container.getMnemonicName(), LoggingUtils.dumpThrowable(e));
            return result;
        } catch (Throwable e) {
            result.appendError("Не удалось добавить связь " + container.getMnemonicName()+":\n"+e);
            log.warn("Не удалось добавить связь {}:\n{}" , container.getMnemonicName(), LoggingUtils.dumpThrowable(e));
            return result;
        }

        result.setResult(link);
        return result;
    }

    /**
     * Handles the ends the same way as the object-to-object form, plus a mandatory end parameter.
     * The start parameter id stays null, so duplicates are matched on the end parameter only.
     */
    @Override
    public TransferResult unpackLink(O2PLinkContainer container, DBObject from, DBObject to, Parameter toParam) {
        Long fromObj, fromClass, toObj, toClass;
        fromClass = toClass = null;
        fromObj = toObj = null;
        Long fromParam = null; //this link type has objects at the source and parameter at the end

        if (from instanceof CObject) {
            fromObj = from.getId();
        } else if (from instanceof COClass) {
            fromClass = from.getId();
        } else if (from == null) {
            throw new IllegalArgumentException("Не указан объект начала связи.");
        } else {
            throw new IllegalArgumentException("Объект не подходящего типа: "+from.getClass().getName()+"\n"+"Допустимы только COClass и CObject.");
        }
        if (to instanceof CObject) {
            toObj = to.getId();
        } else if (to instanceof COClass) {
            toClass = to.getId();
        } else if (to == null) {
            throw new IllegalArgumentException("Не указан объект конца связи.");
        } else {
            throw new IllegalArgumentException("Объект не подходящего типа: "+to.getClass().getName()+"\n"+"Допустимы только COClass и CObject.");
        }
        if (toParam == null) throw new IllegalArgumentException("Не указан параметр конца связи");


        O2PLinkDescriptor descr = null;
        try {
            descr = (O2PLinkDescriptor) getModelPlugin().getLinks().get(Class.forName(container.getLinkClassName()));
        } catch (ClassNotFoundException e) {
            log.warn("Не найден описатель связи {}\n{}" , container.getMnemonicName(), LoggingUtils.dumpThrowable(e));
        }

        if (descr == null) {
            String err = "Связь " + container.getMnemonicName() + " не зарегистрирована в системе.";
            TransferResult transferResult = new TransferResult();
            transferResult.appendError(err);
            return transferResult;
        }
        TransferResult result = new TransferResult();
        Link link = null;
        try {
            link = unpackLink("O2PLink", descr, toObj, toClass, toParam.getId(), fromObj, fromClass, fromParam, container.getValues());
        } catch (EDBLogicError e) {
            result.appendError("Не удалось добавить связь " + container.getMnemonicName()+":\n"+e.getMessage());
            log.warn("Не удалось добавить связь {}:\n{}" , container.getMnemonicName(), LoggingUtils.dumpThrowable(e));
            return result;
        } catch (Throwable e) {
            result.appendError("Не удалось добавить связь " + container.getMnemonicName()+":\n"+e);
            log.warn("Не удалось добавить связь {}:\n{}" , container.getMnemonicName(), LoggingUtils.dumpThrowable(e));
            return result;
        }

        result.setResult(link);
        return result;
    }

    /**
     * Both parameters are mandatory here, and both ids take part in duplicate detection, so a link
     * is reused only when the ends and both parameters match.
     */
    @Override
    public TransferResult unpackLink(P2PLinkContainer container, DBObject from, Parameter fromParam, DBObject to, Parameter toParam) {
        Long fromObj, fromClass, toObj, toClass;
        fromClass = toClass = null;
        fromObj = toObj = null;

        if (from instanceof CObject) {
            fromObj = from.getId();
        } else if (from instanceof COClass) {
            fromClass = from.getId();
        } else if (from == null) {
            throw new IllegalArgumentException("Не указан объект начала связи.");
        } else {
            throw new IllegalArgumentException("Объект неподходящего типа: "+from.getClass().getName()+"\n"+"Допустимы только COClass и CObject.");
        }
        if (to instanceof CObject) {
            toObj = to.getId();
        } else if (to instanceof COClass) {
            toClass = to.getId();
        } else if (to == null) {
            throw new IllegalArgumentException("Не указан объект конца связи.");
        } else {
            throw new IllegalArgumentException("Объект не подходящего типа: "+to.getClass().getName()+"\n"+"Допустимы только COClass и CObject.");
        }
        if (fromParam == null) throw new IllegalArgumentException("Не указан параметр начала связи");
        if (toParam == null) throw new IllegalArgumentException("Не указан параметр конца связи");


        P2PLinkDescriptor descr = null;
        try {
            descr = (P2PLinkDescriptor) getModelPlugin().getLinks().get(Class.forName(container.getLinkClassName()));
        } catch (ClassNotFoundException e) {
            log.warn("Не найден описатель связи {}\n{}" , container.getMnemonicName(), LoggingUtils.dumpThrowable(e));
        }

        if (descr == null) {
            String err = "Связь " + container.getMnemonicName() + " не зарегистрирована в системе.";
            TransferResult transferResult = new TransferResult();
            transferResult.appendError(err);
            return transferResult;
        }
        TransferResult result = new TransferResult();
        Link link = null;
        try {
            link = unpackLink("P2PLink", descr, toObj, toClass, toParam.getId(), fromObj, fromClass, fromParam.getId(), container.getValues());
        } catch (EDBLogicError e) {
            result.appendError("Не удалось добавить связь " + container.getMnemonicName()+":\n"+e.getMessage());
            log.warn("Не удалось добавить связь {}:\n{}" , container.getMnemonicName(), LoggingUtils.dumpThrowable(e));
            return result;
        } catch (Throwable e) {
            result.appendError("Не удалось добавить связь " + container.getMnemonicName()+":\n"+e);
            log.warn("Не удалось добавить связь {}:\n{}" , container.getMnemonicName(), LoggingUtils.dumpThrowable(e));
            return result;
        }

        result.setResult(link);
        return result;
    }

    /**
     * Adds a parameter to the class, keeping its tag suffix unique among the class's actual
     * parameters; the name is taken from the container as it is. For example, with S and S_1
     * already used, the candidates S, S_1 and S_2 are tried and S_2 is chosen.
     */
    @Override
    public TransferResult unpackParameter(ParameterContainer container, COClass owner) {
        Set<String> suffixes = new HashSet<>();
        Set<String> names = new HashSet<>();
        // Reloaded so that allActualParameters and the processor call work on this session's
        // class.
        owner = session.load(COClass.class, owner.getId());
        for (Parameter p : allActualParameters(owner)) {
            suffixes.add(p.getTagSuffix());
            names.add(p.getName());
        }

        String suffix = container.getTagSuffix();
        // The loop body is empty. The update clause builds each candidate from the container's
        // suffix, not from the previous candidate, so suffixes never stack into forms like S_1_2.
        for(int i=0; suffixes.contains(suffix); i++, suffix = container.getTagSuffix() + '_' + i );
        String name = container.getName();

        TransferResult result = new TransferResult();

        // The processor receives the container's type and origin as they are. An EDBLogicError
        // reports its message and any other Throwable its toString, and in both cases no parameter
        // is set as the result.
        try {
            result.setResult(getParameterProcessor().addParameterInSessionContext(session, owner.getId(), container.getType(), container.getOrigin(), name, suffix, container.getDescription()));
        } catch (EDBLogicError e) {
            result.appendError("Не удалось добавить параметр: "+e.getMessage());
            log.warn("Не удалось добавить параметр:\n{}", e);
            return result;
        } catch (Throwable e) {
            result.appendError("Не удалось добавить параметр: "+e);
            log.warn("Не удалось добавить параметр:\n{}", e);
            return result;
        }

        return result;

    }

    /**
     * Resolves the owning class container locally; a miss is reported and no parameter is created.
     */
    @Override
    public TransferResult unpackParameter(ParameterContainer container, COClassContainer equalOwner) {
        TransferResult result = new TransferResult();

        COClass owner = (COClass) findEqual(equalOwner);
        if (owner==null) {
            result.appendError("Не найден класс для вставки параметра: "+equalOwner.getMnemonicName());
            return result;
        }

        return unpackParameter(container, owner);

    }

    /**
     * Creates a new property group of the descriptor's kind on a class, hierarchy element or
     * object, seeded with values, inside its own transaction. On success the transaction is
     * committed. On any Throwable, including ETransferException for an unsupported owner or a
     * ClassCastException when descriptor is not an ObjectPropertyGroupDescriptor, the transaction
     * is rolled back and the exception is rethrown for unpackPropertyGroup to turn into an error.
     */
    protected PropertyGroup addPropertyGroup(DBObject owner, PropertyGroupDescriptor descriptor, Map<Integer, Object> values) throws Throwable {
        Transaction transaction = null;

        PropertyGroup result;
        try {
            transaction = session.beginTransaction();
            session.doWork(connection -> {
                connection.setAutoCommit(false);
            });


            if (owner instanceof COClass) {
                COClass coClass = session.load(COClass.class, owner.getId());
                long id = coClass.getId();
                log.debug("Добавляю новую ГС в класс (id = {})", id);
                result = getPropertyProcessor().addCOClassPropertyGroupInSessionContext(session, id, (ObjectPropertyGroupDescriptor) descriptor, values);
            } else if (owner instanceof HierarchyElement) {
                HierarchyElement elem = session.load(HierarchyElement.class, owner.getId());
                result = getPropertyProcessor().addHierarchyPropertyGroupInSessionContext(session,
                        (elem==null)?null:elem.getId(), (ObjectPropertyGroupDescriptor) descriptor, values);
            } else if (owner instanceof CObject) {
                CObject obj = session.load(CObject.class, owner.getId());

                log.debug("Добавляю ГС в объект (id = {})", obj.getId());
                result = getPropertyProcessor().addPropertyGroupInSessionContext(obj, (ObjectPropertyGroupDescriptor) descriptor, session, values);
            } else {
                throw new ETransferException("Группу свойств "+descriptor.getName()+" нельзя добавить к указанному узлу.");
            }

            transaction.commit();
        } catch (Throwable e) {
            if (transaction!=null) {
                transaction.rollback();
            }
            throw e;
        }
        return result;
    }

    /**
     * Parameter-level counterpart. A COClass owner gets a class-parameter group attached to the
     * parameter, and a CObject owner gets an object-parameter group tied to both the parameter and
     * the object. It uses the same commit, or rollback and rethrow, handling as the other
     * addPropertyGroup.
     */
    protected PropertyGroup addPropertyGroup(DBObject owner, Parameter parameter, ParameterPropertyGroupDescriptor descriptor, Map<Integer, Object> values) throws Throwable {
        Transaction transaction = null;
        PropertyGroup result;
        try {
            transaction = session.beginTransaction();
            session.doWork(connection -> {
                connection.setAutoCommit(false);
            });

            if (owner instanceof COClass) {
                long id = parameter.getId();
                log.debug("Добавляю новую ГС в параметр (id = {})", id);
                result = getPropertyProcessor().addClassParameterPropertyGroupInSessionContext(session, id, descriptor, values);
                // Re-fetches the created group by id through the session as
                // ClassParameterPropertyGroup, so the returned value is the session's reference of
                // the concrete type; the object branch does the same with
                // ObjectParameterPropertyGroup.
                result = session.load(ClassParameterPropertyGroup.class, result.getId());
            } else if (owner instanceof CObject) {
                CObject obj = (CObject) owner;
                log.debug("Добавляю ГС в объект (id = {})", obj.getId());
                result = getPropertyProcessor().addObjectParameterPropertyGroupInSessionContext(session, parameter.getId(), obj.getId(), descriptor, values);
                result = session.load(ObjectParameterPropertyGroup.class, result.getId());
            } else {
                throw new ETransferException("Группу свойств "+descriptor.getName()+" нельзя добавить к указанному узлу.");
            }

            transaction.commit();
        } catch (Throwable e) {
            if (transaction!=null) {
                transaction.rollback();
            }
            throw e;
        }
        log.trace("Создали новую группу свойств {}. Кол-во свойств в ней =  {}", descriptor.getClass().getName(), result.getProperties().size());
        return result;
    }

    /**
     * Pastes an object-level property group onto owner. The descriptor is looked up by the
     * container's class name among the registered groups, existing groups of that descriptor on
     * the owner are searched, and then either a matching group gets the container's values or a
     * new group is created. For example, for a descriptor that allows several instances and
     * existing groups with ids 5 and 7, a container with id 7 updates group 7 while id 9 creates a
     * new group. For a single-instance descriptor the existing group is reused whatever its id.
     */
    @Override
    public TransferResult unpackPropertyGroup(DBObject owner, ObjectPropertyGroupContainer container) {
        if (!(owner instanceof CObject) && !(owner instanceof COClass) && !(owner instanceof HierarchyElement)) {
            throw new IllegalArgumentException("Объект не подходящего типа: "+owner.getClass().getName()+"\n"+"Допустимы только COClass, CObject и HierarchyElement.");
        }
        TransferResult result = new TransferResult();

        String className = container.getDescriptionClassName();
        Map<Class, PropertyGroupDescriptor> propMap = getModelPlugin().getPropertyGroups();
        PropertyGroupDescriptor descr = null;
        try {
            descr = propMap.get(Class.forName(className));
        } catch (ClassNotFoundException e) {
            log.info("Не найден класс для ГС "+className);
        }
        if (descr == null) { //no such property group
            result = new TransferResult();
            result.appendError("Группа свойств "+container.getMnemonicName()+" не зарегистрирована в системе.");
            log.debug("Группа свойств {} не зарегистрирована в системе.", container.getMnemonicName());
            return result;
        }

        // getEqualGroup is reached only for the three accepted owner types, so its
        // IllegalArgumentException branch is not taken here.
        Set<PropertyGroup> set = getEqualGroup(container, owner);
        PropertyGroup pg = null;

        if (!set.isEmpty()) {
            if (descr.canAddSeveralInstance()) {
                // ищем экземпляр с тем же id
                for (PropertyGroup group : set) {
                    if (group.getId().equals(container.getId())) {
                        pg = group;
                        break;
                    }
                }
            } else {
                // группа может быть только одна - берём имеющуюся
                pg = set.iterator().next();
            }
        }

        // Failures from creating or updating are caught here and added to the result, including a
        // NullPointerException from setProperties when the container has no values.
        try {
            if (pg == null) {
                // не нашлось группы для вставки добавляем новый
                result.setResult(addPropertyGroup(owner, descr, container.getValues()));
            } else { //вставляем в найденную группу
                // setProperties returns a new result that replaces the one built above and keeps
                // its errors; the found group is then set as the result even if some values
                // failed.
                result = setProperties(pg, owner, container.getValues());
                result.setResult(pg);
            }
        } catch (EDBLogicError e) {
            result.appendError("Не удалось добавить ГС "+container.getMnemonicName()+":\n"+e.getMessage()+'.');
            log.warn("Ошибка добавления ГС\n{}", LoggingUtils.dumpThrowable(e));
        } catch (Throwable e) {
            result.appendError("Не удалось добавить ГС "+container.getMnemonicName()+":\n"+e+'.');
            log.warn("Ошибка добавления ГС\n{}", LoggingUtils.dumpThrowable(e));
        }

        return result;
    }

    /**
     * Resolves the owner container; a miss is reported with the group's name and nothing is
     * pasted.
     */
    @Override
    public TransferResult unpackPropertyGroup(DBObjectContainer equalOwner, ObjectPropertyGroupContainer container) {
        DBObject owner = findEqual(equalOwner);
        if (owner==null) {
            TransferResult result = new TransferResult();
            result.appendError("Не найден объект для вставки ГС: "+container.getMnemonicName());
            return result;
        }

        return unpackPropertyGroup(owner, container);
    }

    /**
     * Parameter-level paste with the same reuse-or-create rule as the object-level method, limited
     * to CObject and COClass owners by checkDBObjectType. The whole body sits in try/finally, so
     * the work statistic closes the unpackPropertyGroup mark whether the method returns early,
     * returns normally or throws. The inner marks bracket the lookup, creation and update steps
     * for printStat.
     */
    @Override
    public TransferResult unpackPropertyGroup(DBObject owner, Parameter parameter, ParameterPropertyGroupContainer container) {
        getWorkStatistic().markMethodStart("unpackPropertyGroup");
        try {
            // The trace call runs before the type check and evaluates parameter.getName, so a null
            // parameter fails here with a NullPointerException.
            log.trace("unpackPropertyGroup owner = {} -> {} group = {}", DBUtils.getObjectName( owner), parameter.getName(), container.getDescriptionClassName());
            checkDBObjectType(owner);
            TransferResult result = new TransferResult();

            String className = container.getDescriptionClassName();
            Map<Class, PropertyGroupDescriptor> propMap = getModelPlugin().getPropertyGroups();
            ParameterPropertyGroupDescriptor descr = null;
            try {
                // A registered descriptor of another kind would fail this cast with a
                // ClassCastException, which the ClassNotFoundException handler does not catch.
                descr = (ParameterPropertyGroupDescriptor) propMap.get(Class.forName(className));
            } catch (ClassNotFoundException e) {
                log.info("Не найден класс для ГС " + className);
            }
            if (descr == null) { //no such property group
                result = new TransferResult();
                result.appendError("Группа свойств " + container.getMnemonicName() + " не зарегистрирована в системе.");
                log.debug("Группа свойств {} не зарегистрирована в системе.", container.getMnemonicName());
                return result;
            }
            getWorkStatistic().markMethodStart("unpackPropertyGroup.getEqualGroup");
            Set<PropertyGroup> set = getEqualGroup(container, owner, parameter);
            getWorkStatistic().markMethodStop("unpackPropertyGroup.getEqualGroup");
            PropertyGroup pg = null;

            if (!set.isEmpty()) {
                if (descr.canAddSeveralInstance()) {
                    // ищем экземпляр с тем же id
                    for (PropertyGroup group : set) {
                        if (group.getId().equals(container.getId())) {
                            pg = group;
                            break;
                        }
                    }
                } else {
                    // группа может быть только одна - берём имеющуюся
                    pg = set.iterator().next();
                }
            }

            try {
                if (pg == null) {
                    // не нашлось группы для вставки добавляем новый
                    getWorkStatistic().markMethodStart("unpackPropertyGroup.addPropertyGroup");
                    result.setResult(addPropertyGroup(owner, parameter, descr, container.getValues()));
                    getWorkStatistic().markMethodStop("unpackPropertyGroup.addPropertyGroup");
                } else { //вставляем в найденную группу
                    getWorkStatistic().markMethodStart("unpackPropertyGroup.setProperties");
                    result = setProperties(pg, owner, container.getValues());
                    getWorkStatistic().markMethodStop("unpackPropertyGroup.setProperties");
                    result.setResult(pg);
                }
            } catch (EDBLogicError e) {
                result.appendError("Не удалось добавить ГС " + container.getMnemonicName() + ":\n" + e.getMessage() + ".");
                log.warn("Ошибка добавления ГС\n{}", LoggingUtils.dumpThrowable(e));
            } catch (Throwable e) {
                result.appendError("Не удалось добавить ГС " + container.getMnemonicName() + ":\n" + e + ".");
                log.warn("Ошибка добавления ГС\n{}", LoggingUtils.dumpThrowable(e));
            }

            return result;
        } finally {
            getWorkStatistic().markMethodStop("unpackPropertyGroup");
        }
    }

    /**
     * Resolves the owner, then the parameter among that owner's actual parameters, and reports
     * whichever is missing before delegating.
     */
    @Override
    public TransferResult unpackPropertyGroup(DBObjectContainer equalOwner, ParameterContainer equalParameter, ParameterPropertyGroupContainer container) {
        DBObject owner = findEqual(equalOwner);
        if (owner==null) {
            TransferResult result = new TransferResult();
            result.appendError("Не найден объект для вставки ГС: "+equalOwner.getMnemonicName());
            return result;
        }
        Parameter parameter = getEqualParameter(equalParameter, owner);
        if (parameter==null) {
            TransferResult result = new TransferResult();
            result.appendError("Не найден параметр для вставки ГС: "+equalParameter.getMnemonicName());
            return result;
        }


        return unpackPropertyGroup(owner, parameter, container);
    }



    /**
     * Chooses the transfer container type for a source class: tree entities use CF2TreeContainer,
     * parameters use ParameterWithGroupsContainer, and everything else gets the superclass choice.
     * The test is class equality, not instanceof, so a subclass of these entities falls through to
     * the superclass.
     */
    @Override
    public Class<? extends CF2TransferContainer> getContainerClassFor(Class src) {
        if (src.equals(CObject.class) || src.equals(COClass.class) || src.equals(HierarchyElement.class))  {
            return CF2TreeContainer.class;
        }

        if (src.equals(Parameter.class)) {
            return ParameterWithGroupsContainer.class;
        }

        return super.getContainerClassFor(src);
    }

    /**
     * Writes the accumulated getActualCF2PropertyMap time and call count, together with the model
     * view and work statistics, at trace level; nothing is reset.
     */
    @Override
    public void printStat() {
        log.trace("Statistic:\n" +
                "\tgetActualCF2PropertyMapTime={} = {}" +
                "\n\n{}\n\n{}", getActualCF2PropertyMapTime, getActualCF2PropertyMapCalls, modelView.getStat(), getWorkStatistic().getStat());
    }

}
