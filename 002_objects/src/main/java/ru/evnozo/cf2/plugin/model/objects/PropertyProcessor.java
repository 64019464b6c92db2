/*
 * Stores typed property groups and their property values in the database through Hibernate
 * sessions. A group can be attached to a type (COClass), to a type's parameter, to an object, to
 * an object/parameter pair or to a hierarchy element, and each group gets one CF2Property row per
 * property in its descriptor. Plain public methods open a session from dbConnector. Methods named
 * InSessionContext either run their own transaction on the given session or rely on the caller's,
 * and InTransactionContext and Quickly methods only write into the caller's open transaction.
 * Before writing, most paths require that the owner is locked by the current user when a lock
 * plugin is present, reject a second group of the same descriptor unless the descriptor allows
 * several, and refuse deletes or hides that a link descriptor depends on. Per-object values of
 * type-level properties are kept as PropertyOverride rows, and HiddenPropertyGroup rows hide
 * type-level groups for an object or a subtype.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.utils.log.LoggingUtils;
import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.plugin.model.objects.link.LinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.locks.ILockPlugin;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2BooleanPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2FloatPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2IntegerPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2Property;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2PropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2StringPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.HiddenPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.HierarchyElementPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyOverride;

/**
 * Implementation of IPropertyProcessor whose only state is the injected connector, the optional
 * lock plugin, a logger and a message bundle, so every persistent change goes through a session
 * that the method either opens itself or receives from the caller.
 */
public class PropertyProcessor implements IPropertyProcessor {
	private Logger log = LoggerFactory.getLogger(getClass().getName());
	/**
	 * Supplies sessions, the map of link descriptors used by the link checks, the registered
	 * property group descriptors and the parameter processor.
	 */
	private IDBObjects dbConnector;
	/**
	 * May be null; every lock check is guarded by a null test, so with no plugin the edits go
	 * ahead without checking who holds a lock.
	 */
	private ILockPlugin lockPlugin;

	/**
	 * Message templates for every EDBLogicError and most log lines; getStringFormat fills the
	 * placeholders in a template with the arguments that follow the key.
	 */
	private IResourceBundleWrapper resourceBundle = ResourcesStorage.getBundle(getClass());

	/**
	 * Both collaborators are kept as given; a null lockPlugin is allowed and turns all lock checks
	 * off.
	 */
	public PropertyProcessor(IDBObjects dbConnector, ILockPlugin lockPlugin) {
		this.lockPlugin = lockPlugin;
		this.dbConnector = dbConnector;
	}

	/**
	 * Checks the type and its id, then opens a short-lived session and hands off to the session
	 * variant, which runs its own transaction. Only the new group's id is returned because the
	 * session is closed when the try block ends.
	 */
	@Override
	public Long addPropertyGroup(COClass coClass, ObjectPropertyGroupDescriptor groupDescriptor) throws Throwable {
		checkCreateObjectParameter(coClass, "coClass");
		checkCreateObjectParameter(coClass.getId(), "coClass.id");
		DBUtils.checkConnection(dbConnector);
		// try-with-resources closes the session even when the delegate throws after rolling back.
		try (Session ses = dbConnector.getSession()) {
			PropertyGroup propertyGroup = addPropertyGroupInSessionContext(ses, coClass, groupDescriptor);
			return propertyGroup.getId();
		}
	}

	/**
	 * Adds a type-level group inside its own transaction on the given session and returns the
	 * stored group. The type is re-read by id so that all later work uses an entity managed by
	 * this session rather than the caller's copy.
	 */
	@Override
	public PropertyGroup addPropertyGroupInSessionContext(Session session, COClass coClass, ObjectPropertyGroupDescriptor groupDescriptor) throws Throwable {
		checkCreateObjectParameter(coClass, "coClass");
		checkCreateObjectParameter(coClass.getId(), "coClass.id");
		// The transaction is begun first and autocommit is then switched off on the JDBC
		// connection, so that the group row and all its property rows become visible together at
		// commit or not at all.
		Transaction tx = session.beginTransaction();
		session.doWork(conn -> conn.setAutoCommit(false));
		try {
			Long classId = coClass.getId();
			// A caller's COClass may be detached or stale, so only its id is trusted and the
			// entity is fetched again here.
			coClass = session.get(COClass.class, classId);
			if (coClass == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindTypeByIdError", classId));

			// The type must be locked by the current user before a group can be added to it; when
			// the lock plugin is absent this check is skipped.
			if (lockPlugin != null) {
				if (!lockPlugin.isLockedByMyself(coClass)) {
					throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantAddPropertyGroupToUnlockedType"));
				}
			}

			// Проверяем - можно ли добавлять группу (можно ли, же это уже дублирование;
			// также класс может иметь признак можно\нельзя повторно добавить группу)
			if (!groupDescriptor.canAddSeveralInstance()) {
				// groupDescriptorClassH holds the descriptor's fully qualified class name, so
				// matching on groupDescriptor.getClass().getName() finds an existing group of the
				// same descriptor on this type.
				List lst = session.createQuery("from ClassPropertyGroup as grp where grp.boundClass.id = :id and grp.groupDescriptorClassH = :name").setParameter("id", coClass.getId())
						.setParameter("name", groupDescriptor.getClass().getName()).list();
				if (!lst.isEmpty()) {
					throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_DuplicateClassPropertyGroup", coClass.getName(), groupDescriptor.getName()));
				} else {
					// Even without a type-level group, a single-instance descriptor is refused if
					// any object whose hierarchy element belongs to this type already has an
					// object-level group of that descriptor; the error names the path of the first
					// such object found.
					lst = session.createQuery(
							"from ObjectPropertyGroup as grp where grp.boundObject.hierarchyElement.elementClass.id = :id and grp.groupDescriptorClassH = :name")
							.setParameter("id", coClass.getId()).setParameter("name", groupDescriptor.getClass().getName()).list();
					if (!lst.isEmpty()) {
						ObjectPropertyGroup grp = (ObjectPropertyGroup) lst.get(0);
						throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_DuplicateObjectPropertyGroup", DBUtils.fullObjectPath(grp.getBoundObject()),
								groupDescriptor.getName()));
					}
				}
			}
			// создаём группу свойств
			ClassPropertyGroup grp = new ClassPropertyGroup();
			// The group is saved before its properties so that it has an identity the property
			// rows can reference.
			grp.setBoundClass(coClass);
			grp.setGroupDescriptorClass(groupDescriptor.getClass());
			session.save(grp);

			// Creates one CF2Property per descriptor entry, filled with the descriptor's default
			// for its type; an unknown descriptor type throws and the catch below rolls everything
			// back.
			for (CF2PropertyDescriptor dsk : groupDescriptor.getProperties().values()) {
				CF2Property prop = createDefaultPropertyValue(dsk);
				prop.setClassGroup(grp);
				session.save(prop);
			}
			// After the commit the group is read back and the type refreshed from the database, so
			// the caller receives state that matches the stored rows.
			tx.commit();
			grp = session.get(ClassPropertyGroup.class, grp.getId());
			session.refresh(coClass);
			return grp;
		} catch (Throwable ex) {
			tx.rollback();
			throw ex;
		}
	}

	/**
	 * Same checks as the transactional type variant, but this method opens no transaction, so the
	 * caller must already have one running on the session. pgValues is keyed by descriptor
	 * property id, and a non-null entry replaces the default. For example, {3: "abc"} for a string
	 * property with id 3 stores "abc", while {3: null} or a missing key keeps the default.
	 */
	@Override
	public PropertyGroup addCOClassPropertyGroupInSessionContext(Session session, Long coClassId, ObjectPropertyGroupDescriptor groupDescriptor, Map<Integer, Object> pgValues)
			throws Throwable {
		checkCreateObjectParameter(coClassId, "coClassId");
		// The id is only checked for null; a type that does not exist is reported through the
		// CantFindTypeByIdError message.
		COClass coClass = session.get(COClass.class, coClassId);
		if (coClass == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindTypeByIdError", coClassId));

		if (lockPlugin != null) {
			if (!lockPlugin.isLockedByMyself(coClass)) {
				throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantAddPropertyGroupToUnlockedType"));
			}
		}

		// Проверяем - можно ли добавлять группу (можно ли, же это уже дублирование;
		// также класс может иметь признак можно\нельзя повторно добавить группу)
		if (!groupDescriptor.canAddSeveralInstance()) {
			List lst = session.createQuery("from ClassPropertyGroup as grp where grp.boundClass.id = :id and grp.groupDescriptorClassH = :name").setParameter("id", coClass.getId())
					.setParameter("name", groupDescriptor.getClass().getName()).list();
			if (!lst.isEmpty()) {
				throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_DuplicateClassPropertyGroup", coClass.getName(), groupDescriptor.getName()));
			} else {
				lst = session.createQuery("from ObjectPropertyGroup as grp where grp.boundObject.hierarchyElement.elementClass.id = :id and grp.groupDescriptorClassH = :name")
						.setParameter("id", coClass.getId()).setParameter("name", groupDescriptor.getClass().getName()).list();
				if (!lst.isEmpty()) {
					ObjectPropertyGroup grp = (ObjectPropertyGroup) lst.get(0);
					throw new EDBLogicError(
							resourceBundle.getStringFormat("PropertyProcessor_DuplicateObjectPropertyGroup", DBUtils.fullObjectPath(grp.getBoundObject()), groupDescriptor.getName()));
				}
			}
		}
		// создаём группу свойств
		ClassPropertyGroup grp = new ClassPropertyGroup();
		grp.setBoundClass(coClass);
		grp.setGroupDescriptorClass(groupDescriptor.getClass());
		session.save(grp);
		for (CF2PropertyDescriptor dsk : groupDescriptor.getProperties().values()) {
			// значение по умолчанию, заменяется переданным, если оно есть
			CF2Property prop = createDefaultPropertyValue(dsk);
			prop.setClassGroup(grp);
			// The property is also added to the group's in-memory set, so the returned group
			// already lists its properties without reloading.
			grp.getProperties().add(prop);
			// A value whose Java type does not match the descriptor (Boolean, Double, Long or
			// String) makes setPropertyValue throw, which leaves the caller's transaction to be
			// rolled back.
			if (pgValues != null && pgValues.get(dsk.getPropertyId()) != null) {
				setPropertyValue(prop, dsk, pgValues.get(dsk.getPropertyId()));
			}

			session.save(prop);
		}

		// Refreshing the type reloads its state from the session's view of the database after the
		// inserts.
		session.refresh(coClass);
		return grp;
	}

	/**
	 * Validates the parameter, its id and the descriptor, then delegates to the session variant,
	 * which runs its own transaction; only the id is returned because the session closes here.
	 */
	@Override
	public Long addPropertyGroup(Parameter par, ParameterPropertyGroupDescriptor groupDescriptor) throws Throwable {
		checkCreateObjectParameter(par, "parameter");
		checkCreateObjectParameter(par.getId(), "parameter.id");
		checkCreateObjectParameter(groupDescriptor, "groupDescriptor");
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			ClassParameterPropertyGroup propertyGroup = addPropertyGroupInSessionContext(ses, par, groupDescriptor);
			return propertyGroup.getId();
		}
	}

	/**
	 * Adds a group to a type's parameter inside its own transaction. The lock is checked on the
	 * parameter's parent type because a parameter is edited through the type that declares it.
	 */
	@Override
	public ClassParameterPropertyGroup addPropertyGroupInSessionContext(Session session, Parameter par, ParameterPropertyGroupDescriptor groupDescriptor) throws Throwable {
		checkCreateObjectParameter(par, "parameter");
		checkCreateObjectParameter(par.getId(), "parameter.id");
		checkCreateObjectParameter(groupDescriptor, "groupDescriptor");
		Transaction tx = session.beginTransaction();
		session.doWork(conn -> conn.setAutoCommit(false));
		try {
			Long parId = par.getId();
			// Re-read by id so that the parameter and its parent class are managed by this
			// session.
			par = session.get(Parameter.class, parId);
			if (par == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindParameterByIdError", parId));
			if (lockPlugin != null) {
				if (!lockPlugin.isLockedByMyself(par.getParentClass())) {
					throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantAddPropertyGroupToUnlockedType"));
				}
			}

			// Проверяем - можно ли добавлять группу (можно ли, же это уже дублирование;
			// также класс может иметь признак можно\нельзя повторно добавить группу)
			if (!groupDescriptor.canAddSeveralInstance()) {
				// A single-instance descriptor is refused if this parameter already has a
				// type-level group of it, or if any object already has an object-parameter group
				// of it for this parameter.
				List lst = session.createQuery("from ClassParameterPropertyGroup as grp where grp.boundParameter.id = :id and grp.groupDescriptorClassH = :name")
						.setParameter("id", par.getId()).setParameter("name", groupDescriptor.getClass().getName()).list();
				if (!lst.isEmpty()) {
					throw new EDBLogicError(
							resourceBundle.getStringFormat("PropertyProcessor_DuplicateClassParameterPropertyGroup", par.getName(), par.getParentClass().getName(), groupDescriptor.getName()));
				} else {
					lst = session.createQuery("from ObjectParameterPropertyGroup as grp where grp.boundParameter.id = :id and grp.groupDescriptorClassH = :name")
							.setParameter("id", par.getId()).setParameter("name", groupDescriptor.getClass().getName()).list();
					if (!lst.isEmpty()) {
						ObjectParameterPropertyGroup grp = (ObjectParameterPropertyGroup) lst.get(0);
						throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_DuplicateObjectParameterPropertyGroup", par.getName(),
								DBUtils.fullObjectPath(grp.getBoundObject()), groupDescriptor.getName()));
					}
				}
			}
			// создаём группу свойств
			ClassParameterPropertyGroup grp = new ClassParameterPropertyGroup();
			grp.setBoundParameter(par);
			grp.setGroupDescriptorClass(groupDescriptor.getClass());
			session.save(grp);

			for (CF2PropertyDescriptor dsk : groupDescriptor.getProperties().values()) {
				CF2Property prop = createDefaultPropertyValue(dsk);
				// The property is linked through the class-parameter reference, which is the field
				// the delete and upgrade queries look at for parameter groups.
				prop.setClassParameterGroup(grp);
				session.save(prop);
			}
			// The parameter is refreshed after the commit so that its state matches the stored
			// group.
			tx.commit();
			session.refresh(par);
			return grp;
		} catch (Throwable ex) {
			tx.rollback();
			throw ex;
		}
	}

	
	/**
	 * Adds a group for one object/parameter pair without starting a transaction, so the caller
	 * must commit. The duplicate test differs from the type-level variant: a type-level group on
	 * the parameter blocks it, but object-parameter groups are only compared for this same object,
	 * so every object may hold one instance of a single-instance descriptor.
	 */
	@Override
	public PropertyGroup addObjectParameterPropertyGroupInSessionContext(Session session, Long parameterId, Long objectID, ParameterPropertyGroupDescriptor groupDescriptor,
			Map<Integer, Object> values) throws Throwable {
		checkCreateObjectParameter(parameterId, "parameterId");
		checkCreateObjectParameter(groupDescriptor, "groupDescriptor");

		// Both entities are loaded before either is null-checked, so the error message reports
		// whichever id was not found, the parameter first.
		Parameter parameter = session.get(Parameter.class, parameterId);
		CObject cobject = session.get(CObject.class, objectID);
		if (parameter == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindParameterByIdError", parameterId));
		if (cobject == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindObjectByIdError", objectID));

		// Проверяем - можно ли добавлять группу (можно ли, же это уже дублирование;
		// также класс может иметь признак можно\нельзя повторно добавить группу)
		if (!groupDescriptor.canAddSeveralInstance()) {
			List lst = session.createQuery("from ClassParameterPropertyGroup as grp where grp.boundParameter.id = :id and grp.groupDescriptorClassH = :name")
					.setParameter("id", parameter.getId()).setParameter("name", groupDescriptor.getClass().getName()).list();
			if (!lst.isEmpty()) {
				throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_DuplicateClassParameterPropertyGroup", parameter.getName(),
						parameter.getParentClass().getName(), groupDescriptor.getName()));
			}
			// Restricted to boundObject = this object, unlike the type-level check which looks at
			// every object of the parameter.
			lst = session.createQuery(
					"from ObjectParameterPropertyGroup as grp where grp.boundParameter.id = :id1 and grp.boundObject.id = :id2 and grp.groupDescriptorClassH = :name")
					.setParameter("id1", parameter.getId()).setParameter("id2", cobject.getId()).setParameter("name", groupDescriptor.getClass().getName()).list();
			if (!lst.isEmpty()) {
				ObjectParameterPropertyGroup grp = (ObjectParameterPropertyGroup) lst.get(0);
				throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_DuplicateObjectParameterPropertyGroup", parameter.getName(),
						DBUtils.fullObjectPath(grp.getBoundObject()), groupDescriptor.getName()));
			}
		}
		// создаём группу свойств
		ObjectParameterPropertyGroup grp = new ObjectParameterPropertyGroup();
		grp.setBoundParameter(parameter);
		grp.setBoundObject(cobject);
		grp.setGroupDescriptorClass(groupDescriptor.getClass());
		session.save(grp);

		// TODO: мб перепроверить на подключение его к объектам и проверку уникальности?
		for (CF2PropertyDescriptor dsk : groupDescriptor.getProperties().values()) {
			// The value comes from the map whenever the key is present, even if the mapped value
			// is null. For example, {5: null} stores null for property 5, while a map without key
			// 5 stores the descriptor default; the value's type is checked by setPropertyValue.
			CF2Property property = new CF2Property();
			property.setPropertyId(dsk.getPropertyId());
			Object value;
			if (values != null && values.containsKey(dsk.getPropertyId())) value = values.get(dsk.getPropertyId());
			else
				value = dsk.getDefaultValue();
			setPropertyValue(property, dsk, value);
			property.setObjectParameterGroup(grp);
			session.save(property);
		}

		// session.load returns the entity for the id just saved, and the parameter is refreshed
		// before returning.
		grp = session.load(ObjectParameterPropertyGroup.class, grp.getId());
		session.refresh(parameter);
		return grp;
	}

	/**
	 * Bulk-oriented form of the object/parameter insert: it does no null, lock or duplicate checks
	 * and writes into the caller's transaction, so callers must pass managed, valid entities.
	 * Values follow the same rule as the checked variant, where a key that is present wins even
	 * when its value is null.
	 */
	@Override
	public PropertyGroup addObjectParameterPropertyGroupInTransactionContextQuickly(Session session, CObject object, Parameter parameter, ParameterPropertyGroupDescriptor groupDescriptor,
			Map<Integer, Object> values) throws Throwable {
		ObjectParameterPropertyGroup grp = new ObjectParameterPropertyGroup();
		grp.setBoundParameter(parameter);
		grp.setBoundObject(object);
		grp.setGroupDescriptorClass(groupDescriptor.getClass());
		session.save(grp);
		for (CF2PropertyDescriptor dsk : groupDescriptor.getProperties().values()) {
			CF2Property property = new CF2Property();
			property.setPropertyId(dsk.getPropertyId());
			Object value;
			if (values != null && values.containsKey(dsk.getPropertyId())) value = values.get(dsk.getPropertyId());
			else
				value = dsk.getDefaultValue();
			setPropertyValue(property, dsk, value);
			property.setObjectParameterGroup(grp);
			session.save(property);
		}

		grp = session.load(ObjectParameterPropertyGroup.class, grp.getId());
		session.refresh(parameter);

		return grp;
	}
	

	/**
	 * The object-group session variant opens no transaction, so this wrapper begins one, commits
	 * after the insert and rolls back on any failure.
	 */
	@Override
	public Long addPropertyGroup(CObject obj, ObjectPropertyGroupDescriptor groupDescriptor) throws Throwable {
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(conn -> conn.setAutoCommit(false));
			try {
				// A null value map means every property gets its descriptor default.
				ObjectPropertyGroup grp = addPropertyGroupInSessionContext(obj, groupDescriptor, ses, null);
				tx.commit();
				return grp.getId();
			} catch (Throwable th) {
				tx.rollback();
				throw th;
			}
		}
	}

	/**
	 * Wrapper with its own transaction around the object/parameter session variant; obj and par
	 * are dereferenced for their ids before any null check.
	 */
	@Override
	public Long addPropertyGroup(CObject obj, Parameter par, ParameterPropertyGroupDescriptor groupDescriptor) throws Throwable {
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(conn -> conn.setAutoCommit(false));
			try {
				PropertyGroup grp = addObjectParameterPropertyGroupInSessionContext(ses, par.getId(), obj.getId(), groupDescriptor, null);
				tx.commit();
				return grp.getId();
			} catch (Throwable th) {
				tx.rollback();
				throw th;
			}
		}

	}

	/**
	 * Validates the inputs, opens a session and wraps the hierarchy session variant in a
	 * transaction. The group is refreshed after the commit before its id is read.
	 */
	@Override
	public Long addHierarchyElementPropertyGroup(HierarchyElement hierarchyElement, ObjectPropertyGroupDescriptor groupDescriptor) throws Throwable {
		checkCreateObjectParameter(hierarchyElement, "hierarchyElement");
		checkCreateObjectParameter(hierarchyElement.getId(), "hierarchyElement.id");
		checkCreateObjectParameter(groupDescriptor, "groupDescriptor");
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(conn -> conn.setAutoCommit(false));
			try {
				HierarchyElementPropertyGroup grp = addHierarchyPropertyGroupInSessionContext(ses, hierarchyElement.getId(), groupDescriptor, null);
				tx.commit();
				ses.refresh(grp);
				return grp.getId();
			} catch (Throwable th) {
				tx.rollback();
				throw th;
			}
		}
	}


	/**
	 * Adds a group to a hierarchy element without starting a transaction. A single-instance
	 * descriptor is compared only against this element's own groups. A non-null map entry replaces
	 * the default and a null entry keeps it.
	 */
	@Override
	public HierarchyElementPropertyGroup addHierarchyPropertyGroupInSessionContext(Session session, Long hierarchyElementId, ObjectPropertyGroupDescriptor descriptor, Map<Integer, Object> pgValues)
			throws Throwable {

		checkCreateObjectParameter(hierarchyElementId, "hierarchyElementId");
		checkCreateObjectParameter(descriptor, "groupDescriptor");

		HierarchyElement hierarchyElement = session.get(HierarchyElement.class, hierarchyElementId);
		// Reuses the object-not-found message key for a missing hierarchy element.
		if (hierarchyElement == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindObjectByIdError", hierarchyElementId));
		// The hierarchy element itself must be locked, with a separate message from the type and
		// object cases.
		if (lockPlugin != null) {
			if (!lockPlugin.isLockedByMyself(hierarchyElement)) {
				throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantAddPropertyGroupToUnlockedHierarchy"));
			}
		}

		// Проверяем - можно ли добавлять группу (можно ли, же это уже дублирование;
		// также класс может иметь признак можно\нельзя повторно добавить группу)
		if (!descriptor.canAddSeveralInstance()) {
			List lst = session.createQuery("from HierarchyElementPropertyGroup as grp where grp.hierarchyElement.id = :id and grp.groupDescriptorClassH = :name")
					.setParameter("id", hierarchyElement.getId()).setParameter("name", descriptor.getClass().getName()).list();
			if (!lst.isEmpty()) {
				throw new EDBLogicError(
						resourceBundle.getStringFormat("PropertyProcessor_DuplicateHierarchyPropertyGroup", hierarchyElement.getElementClass().getName(), descriptor.getName()));
			}
		}
		// создаём группу свойств
		HierarchyElementPropertyGroup grp = new HierarchyElementPropertyGroup();
		grp.setHierarchyElement(hierarchyElement);
		grp.setGroupDescriptorClass(descriptor.getClass());
		session.save(grp);

		for (CF2PropertyDescriptor dsk : descriptor.getProperties().values()) {
			// значение по умолчанию, заменяется переданным, если оно есть
			CF2Property prop = createDefaultPropertyValue(dsk);
			// The property is linked to the hierarchy element group, the reference that
			// setPropertyValueInTransactionContext and deleteProperty look for.
			prop.setHierarchyElementGroup(grp);
			if (pgValues != null && pgValues.get(dsk.getPropertyId()) != null) {
				setPropertyValue(prop, dsk, pgValues.get(dsk.getPropertyId()));
			}
			session.save(prop);
		}
		// Refreshing the element reloads its state, including its group collection, within the
		// caller's session.
		session.refresh(hierarchyElement);
		return grp;
	}

	/**
	 * Convenience overload: no value map, so every property takes its descriptor default.
	 */
	@Override
	public ObjectPropertyGroup addPropertyGroupInSessionContext(CObject obj, ObjectPropertyGroupDescriptor groupDescriptor, Session session) throws Throwable {
		return addPropertyGroupInSessionContext(obj, groupDescriptor, session, null);
	}

	/**
	 * Adds an object-level group without starting a transaction. A single-instance descriptor is
	 * refused if the object already has a group of it, or if the object's type already has a
	 * type-level group of it. A map key that is present supplies the value even when null;
	 * otherwise the default is used.
	 */
	@Override
	public ObjectPropertyGroup addPropertyGroupInSessionContext(CObject obj, ObjectPropertyGroupDescriptor groupDescriptor, Session session, Map<Integer, Object> values) throws Throwable {
		checkCreateObjectParameter(obj, "obj");
		checkCreateObjectParameter(obj.getId(), "obj.id");
		checkCreateObjectParameter(groupDescriptor, "groupDescriptor");
		Long objectId = obj.getId();
		// Only the id of the passed object is used, and the managed entity is loaded from the
		// session.
		obj = session.get(CObject.class, obj.getId());
		if (obj == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindObjectByIdError", objectId));

		if (lockPlugin != null) {
			if (!lockPlugin.isLockedByMyself(obj)) {
				throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantAddPropertyGroupToUnlockedObject"));
			}
		}

		// Проверяем - можно ли добавлять группу (можно ли, же это уже дублирование;
		// также класс может иметь признак можно\нельзя повторно добавить группу)
		if (!groupDescriptor.canAddSeveralInstance()) {
			List lst = session.createQuery("from ObjectPropertyGroup as grp where grp.boundObject.id = :id and grp.groupDescriptorClassH = :name").setParameter("id", obj.getId())
					.setParameter("name", groupDescriptor.getClass().getName()).list();
			if (!lst.isEmpty()) {
				throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_DuplicateObjectPropertyGroup", obj.getName(), groupDescriptor.getName()));
			} else {
				// The object's type is reached through its hierarchy element, so the object must
				// have a hierarchy element with a class for this check.
				lst = session.createQuery("from ClassPropertyGroup as grp where grp.boundClass.id = :id and grp.groupDescriptorClassH = :name").setParameter("id",
						obj.getHierarchyElement().getElementClass().getId()).setParameter("name", groupDescriptor.getClass().getName()).list();
				if (!lst.isEmpty()) {
					throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_DuplicateClassPropertyGroup", obj.getHierarchyElement().getElementClass().getName(),
							groupDescriptor.getName()));
				}
			}
		}
		// создаём группу свойств
		ObjectPropertyGroup grp = new ObjectPropertyGroup();
		grp.setBoundObject(obj);
		grp.setGroupDescriptorClass(groupDescriptor.getClass());
		session.save(grp);

		for (CF2PropertyDescriptor dsk : groupDescriptor.getProperties().values()) {
			CF2Property property = new CF2Property();
			property.setPropertyId(dsk.getPropertyId());
			Object value;
			if (values != null && values.containsKey(dsk.getPropertyId())) value = values.get(dsk.getPropertyId());
			else
				value = dsk.getDefaultValue();
			// The property is attached to its group before the value is set and saved.
			property.setObjectGroup(grp);
			setPropertyValue(property, dsk, value);
			session.save(property);
		}
		// Returned without a refresh or commit; the caller decides when the inserts become
		// durable.
		return grp;
	}

	/**
	 * Adds a type-level parameter group without starting a transaction and returns the entity
	 * reloaded by id. The checks are the same as in the transactional parameter variant, and value
	 * handling follows the type variant, where null entries keep defaults.
	 */
	@Override
	public ClassParameterPropertyGroup addClassParameterPropertyGroupInSessionContext(Session session, Long parameterId, ParameterPropertyGroupDescriptor desc,
			Map<Integer, Object> values) throws Throwable {

		checkCreateObjectParameter(parameterId, "parameterId");
		checkCreateObjectParameter(desc, "groupDescriptor");
		Parameter par = session.get(Parameter.class, parameterId);
		if (par == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindParameterByIdError", parameterId));

		// Проверяем, можно ли добавить вообще
		if (lockPlugin != null) {
			if (!lockPlugin.isLockedByMyself(par.getParentClass())) {
				throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantAddPropertyGroupToUnlockedType"));
			}
		}

		// Проверяем, можно ли добавить ещё раз
		if (!desc.canAddSeveralInstance()) {
			// для любых свойств параметра - дублирование невозможно
			List lst = session.createQuery("from ClassParameterPropertyGroup as grp where grp.boundParameter.id = :id and grp.groupDescriptorClassH = :name").setParameter("id", par.getId())
					.setParameter("name", desc.getClass().getName()).list();
			if (!lst.isEmpty()) {
				throw new EDBLogicError(
						resourceBundle.getStringFormat("PropertyProcessor_DuplicateClassParameterPropertyGroup", par.getName(), par.getParentClass().getName(), desc.getName()));
			} else {
				lst = session.createQuery("from ObjectParameterPropertyGroup as grp where grp.boundParameter.id = :id and grp.groupDescriptorClassH = :name").setParameter("id", par.getId())
						.setParameter("name", desc.getClass().getName()).list();
				if (!lst.isEmpty()) {
					ObjectParameterPropertyGroup grp = (ObjectParameterPropertyGroup) lst.get(0);
					throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_DuplicateObjectParameterPropertyGroup", par.getName(), DBUtils.fullObjectPath(grp.getBoundObject()),
							desc.getName()));
				}
			}
		}
		// создаём группу свойств
		ClassParameterPropertyGroup grp = new ClassParameterPropertyGroup();
		grp.setBoundParameter(par);
		grp.setGroupDescriptorClass(desc.getClass());
		session.save(grp);

		// TODO: мб перепроверить на подключение его к объектам и проверку уникальности?
		for (CF2PropertyDescriptor dsk : desc.getProperties().values()) {
			CF2Property prop = createDefaultPropertyValue(dsk);
			prop.setClassParameterGroup(grp);
			if (values != null && values.get(dsk.getPropertyId()) != null) {
				setPropertyValue(prop, dsk, values.get(dsk.getPropertyId()));
			}
			session.save(prop);
		}

		// The saved group is fetched back by id and the parameter refreshed so the returned
		// objects reflect this session's inserts.
		grp = session.load(ClassParameterPropertyGroup.class, grp.getId());
		session.refresh(par);
		return grp;
	}

	/**
	 * Deletes a type-level group in its own session and transaction. It refuses when any
	 * one-to-one link from or to an object of the bound type has a descriptor that names this
	 * group's descriptor class on that side.
	 */
	@Override
	public void deleteClassPropertyGroup(Long id) throws Throwable {
		if (id == null) throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_DeletingPropertyGroupUndefined"));
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {

			Transaction tx = ses.beginTransaction();
			ses.doWork(conn -> conn.setAutoCommit(false));
			try {
				ClassPropertyGroup grp = ses.get(ClassPropertyGroup.class, id);
				if (grp == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindPropertyGroupById", id));
				if (lockPlugin != null) {
					if (!lockPlugin.isLockedByMyself(grp.getBoundClass())) {
						throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantDeleteGroupInUnlockedType"));
					}
				}
				// удаляем только если нет осложняющих связей
				List fromLinks = ses
						.createQuery(
								"select distinct lnk.descriptorClassH from O2OLink lnk where (lnk.fromObject.hierarchyElement.elementClass.id = :classId)")
						.setParameter("classId", grp.getBoundClass().getId()).list();
				List toLinks = ses.createQuery("select distinct lnk.descriptorClassH from O2OLink lnk where (lnk.toObject.hierarchyElement.elementClass.id = :classId)")
						.setParameter("classId", grp.getBoundClass().getId()).list();
				// Both directions must allow removal; one descriptor that needs the group on
				// either end blocks the delete.
				if (fromLinksDoesNotRequireGroup(fromLinks, grp.getGroupDescriptorClass()) && toLinksDoesNotRequireGroup(toLinks, grp.getGroupDescriptorClass())) {
					// удаляем сначала переопределения данной группы свойств
					Set<CF2Property> properties = grp.getProperties();
					// Overrides refer to the group's properties, so they are removed first. The
					// statement is skipped for an empty set because the IN list would have nothing
					// to bind.
					if (!properties.isEmpty()) ses.createQuery("delete from PropertyOverride where property in (:propSet)").setParameterList("propSet", properties).executeUpdate();
					// потом скрытие!
					ses.createQuery("delete from HiddenPropertyGroup where classGroup.id = :id").setParameter("id", grp.getId()).executeUpdate();
					// потом самой группы:
					ses.delete(grp);
				} else {
					throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantDeleteGroupInvalidLinks"));
				}
				// Overrides, hide records and the group are removed under one commit, so a failure
				// leaves all of them in place.
				tx.commit();
			} catch (Throwable ex) {
				tx.rollback();
				throw ex;
			}
		}

	}

	/**
	 * Looks up the group in a fresh session, then delegates to the session variant, which runs the
	 * delete in its own transaction.
	 */
	@Override
	public void deleteClassParameterPropertyGroup(Long id) throws Throwable {
		if (id == null) throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_DeletingPropertyGroupUndefined"));
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			ClassParameterPropertyGroup grp = ses.get(ClassParameterPropertyGroup.class, id);
			if (grp == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindPropertyGroupById", id));
			deleteClassParameterPropertyGroupInSessionContext(ses, grp);
		}
	}

	/**
	 * Transaction wrapper: begins, turns off autocommit, calls the transaction variant and
	 * commits, or rolls back and rethrows.
	 */
	@Override
	public void deleteClassParameterPropertyGroupInSessionContext(Session session, ClassParameterPropertyGroup grp) throws Throwable {
		Transaction tx = session.beginTransaction();
		session.doWork(conn -> conn.setAutoCommit(false));
		try {
			deleteClassParameterPropertyGroupInTransactionContext(session, grp);
			tx.commit();
		} catch (Throwable ex) {
			tx.rollback();
			throw ex;
		}
	}

	/**
	 * Deletes a type-level parameter group inside the caller's transaction after checking the lock
	 * on the parameter's parent type. Links pointing at the parameter can block the delete, and if
	 * it goes ahead, overrides, then hide records, then the group are removed in that order.
	 */
	@Override
	public void deleteClassParameterPropertyGroupInTransactionContext(Session session, ClassParameterPropertyGroup grp) throws Throwable {
		if (lockPlugin != null) {
			if (!lockPlugin.isLockedByMyself(grp.getBoundParameter().getParentClass())) {
				throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantDeleteGroupInUnlockedType"));
			}
		}
		// удаляем только если нет осложняющих связей
		List toLinks = session.createQuery("select distinct lnk.descriptorClassH from O2PLink lnk where (lnk.toParameter.id = :parameterId)")
				.setParameter("parameterId", grp.getBoundParameter().getId()).list();
		if (toLinksDoesNotRequireGroup(toLinks, grp.getGroupDescriptorClass())) {
			// удаляем сначала переопределения данной группы свойств
			Set<CF2Property> properties = grp.getProperties();
			if (!properties.isEmpty()) session.createQuery("delete from PropertyOverride where property in (:propSet)").setParameterList("propSet", properties).executeUpdate();
			// далее, удаляем скрытия этой группы свойств
			session.createQuery("delete from HiddenPropertyGroup where parameterGroup.id=:id").setParameter("id", grp.getId()).executeUpdate();
			// ну и потом саму группу
			session.delete(grp);
		} else {
			throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantDeleteGroupInvalidLinks"));
		}
	}

	/**
	 * Wrapper that runs deleteObjectGroupInSessionContext in its own session and transaction.
	 */
	@Override
	public void deleteObjectGroup(Long id) throws Throwable {
		if (id == null) throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_DeletingPropertyGroupUndefined"));
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(conn -> conn.setAutoCommit(false));
			try {
				deleteObjectGroupInSessionContext(id, ses);
				tx.commit();
			} catch (Throwable ex) {
				tx.rollback();
				throw ex;
			}
		}
	}

	/**
	 * Deletes an object-level group without starting a transaction. The bound object must be
	 * locked, and the delete is refused when a one-to-one link from or to that object requires the
	 * group's descriptor on the matching end.
	 */
	@Override
	public void deleteObjectGroupInSessionContext(Long id, Session session) throws Throwable {
		if (id == null) throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_DeletingPropertyGroupUndefined"));
		ObjectPropertyGroup grp = session.get(ObjectPropertyGroup.class, id);
		if (grp == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindPropertyGroupById", id));
		if (lockPlugin != null) {
			if (!lockPlugin.isLockedByMyself(grp.getBoundObject())) {
				throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantDeleteGroupInUnlockedObject"));
			}
		}
		// удаляем только если нет осложняющих связей
		List fromLinks = session.createQuery("select distinct lnk.descriptorClassH from O2OLink lnk where (lnk.fromObject.id = :objectId)").setParameter("objectId", grp.getBoundObject().getId())
				.list();
		List toLinks = session.createQuery("select distinct lnk.descriptorClassH from O2OLink lnk where (lnk.toObject.id = :objectId)").setParameter("objectId", grp.getBoundObject().getId())
				.list();
		if (fromLinksDoesNotRequireGroup(fromLinks, grp.getGroupDescriptorClass()) && toLinksDoesNotRequireGroup(toLinks, grp.getGroupDescriptorClass())) {
			session.delete(grp);
		} else throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantDeleteGroupInvalidLinks"));
	}

	/**
	 * Wrapper that runs deleteObjectPropertyGroupInSessionContext, which removes an
	 * object-parameter group, in its own session and transaction.
	 */
	@Override
	public void deleteObjectPropertyGroup(Long id) throws Throwable {
		if (id == null) throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_DeletingPropertyGroupUndefined"));
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(conn -> conn.setAutoCommit(false));
			try {
				deleteObjectPropertyGroupInSessionContext(id, ses);
				tx.commit();
			} catch (Throwable ex) {
				tx.rollback();
				throw ex;
			}
		}

	}

	/**
	 * Deletes an ObjectParameterPropertyGroup by id within the caller's transaction. The object it
	 * is bound to must be locked by the current user.
	 */
	@Override
	public void deleteObjectPropertyGroupInSessionContext(Long id, Session session) throws Throwable {
		if (id == null) throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_DeletingPropertyGroupUndefined"));
		ObjectParameterPropertyGroup grp = session.get(ObjectParameterPropertyGroup.class, id);
		if (grp == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindPropertyGroupById", id));
		if (lockPlugin != null) {
			if (!lockPlugin.isLockedByMyself(grp.getBoundObject())) {
				throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantDeleteGroupInUnlockedObject"));
			}
		}
		// удаляем только если нет осложняющих связей
		List toLinks = session.createQuery("select distinct lnk.descriptorClassH from O2PLink lnk where (lnk.toParameter.id = :parameterId)")
				.setParameter("parameterId", grp.getBoundParameter().getId()).list();
		if (toLinksDoesNotRequireGroup(toLinks, grp.getGroupDescriptorClass())) {
			session.delete(grp);
		} else throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantDeleteGroupInvalidLinks"));
	}

	/**
	 * Deletes a hierarchy element group in its own session and transaction after the lock check on
	 * the element; no link check is done for hierarchy groups.
	 */
	@Override
	public void deleteHierarchyPropertyGroup(Long id) {
		if (id == null) throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_DeletingPropertyGroupUndefined"));
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(conn -> conn.setAutoCommit(false));
			try {
				HierarchyElementPropertyGroup grp = ses.get(HierarchyElementPropertyGroup.class, id);
				if (grp == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindPropertyGroupById", id));
				if (lockPlugin != null) {
					if (!lockPlugin.isLockedByMyself(grp.getHierarchyElement())) {
						throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantDeleteGroupInUnlockedObject"));
					}
				}
				ses.delete(grp);
				tx.commit();
			} catch (Throwable th) {
				tx.rollback();
				throw th;
			}
		}

	}

	/**
	 * Typed convenience setter: passes the value in its own slot and null in the other three, so
	 * storing a Long also clears any boolean, string or float value on the row.
	 */
	@Override
	public void setPropertyValue(Long propertyId, Long value) throws Throwable {
		setPropertyValue(propertyId, value, null, null, null);
	}

	/**
	 * Storing a string, for example "x", writes stringValue = "x" and nulls the integer, boolean
	 * and float columns.
	 */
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
	 * Applies a map of values keyed by descriptor property id to one group's properties. Ids with
	 * no matching property in the group are skipped silently. Each value goes through the
	 * owner-level setter, which writes only properties of type, type-parameter and hierarchy
	 * groups and leaves others unchanged.
	 */
	@Override
	public void setPropertyValuesInTransactionContext(Session session, PropertyGroup propertyGroup, Map<Integer, Object> values) throws Throwable {
		for (Integer propertyId : values.keySet()) {
			CF2Property property = propertyGroup.getPropertyByPropertyId(propertyId);
			if (property != null) {
				Object newValue = values.get(propertyId);
				setPropertyValueInTransactionContext(session, property, newValue);
			}
		}

	}

	/**
	 * Per-object form: each matching property is written through the override-aware setter, so
	 * type-level properties change only for this object.
	 */
	@Override
	public void setPropertyValuesInTransactionContext(Session session, CObject object, PropertyGroup propertyGroup, Map<Integer, Object> values) throws Throwable {
		for (Integer propertyId : values.keySet()) {
			CF2Property property = propertyGroup.getPropertyByPropertyId(propertyId);
			if (property != null) {
				Object newValue = values.get(propertyId);
				setPropertyValueInTransactionContext(session, object, property, newValue);
			}
		}
	}

	/**
	 * Writes a value as seen by one object, inside the caller's transaction. Properties of object
	 * or object-parameter groups are written directly. For type-level properties the difference
	 * from the type value is kept in a PropertyOverride. Example with type value 10: new value 10
	 * with no override does nothing; 12 creates an override of 12; later 15 updates it to 15;
	 * later 10 deletes it. Properties with no group at all are ignored.
	 */
	@Override
	public void setPropertyValueInTransactionContext(Session session, CObject object, CF2Property property, Object newValue) throws Throwable {
		// A null property or null object makes the call a no-op rather than an error.
		if (property != null && object != null) {
			if (lockPlugin != null && !lockPlugin.isLockedByMyself(object)) {
				throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_CantEditPropertyInUnlockedObject", DBUtils.fullObjectPath(object)));
			}
			CF2PropertyDescriptor desc = property.getPropertyDescriptor();
			// Only a property not owned by an object-level group can be overridden; otherwise the
			// else branch stores the value directly on the row.
			if (property.getObjectGroup() == null && property.getObjectParameterGroup() == null) {
				if (property.getClassGroup() != null || property.getClassParameterGroup() != null) {
					PropertyOverride override = null;
					// At most one override may exist per property and object. More than one is a
					// broken state and raises Error, which is not an EDBLogicError.
					List list = session.createQuery("from PropertyOverride po where po.property.id=:id1 and po.object.id=:id2").setParameter("id1", property.getId()).setParameter("id2", object.getId())
							.list();
					Object overridedValue = null;
					if (list.size() == 1) {
						override = (PropertyOverride) list.get(0);
						// Reads the override's column for the descriptor's type; a descriptor of
						// another kind leaves overridedValue null.
						if (desc instanceof CF2BooleanPropertyDescriptor) overridedValue = override.getBooleanValue();
						else if (desc instanceof CF2FloatPropertyDescriptor) overridedValue = override.getFloatValue();
						else if (desc instanceof CF2IntegerPropertyDescriptor) overridedValue = override.getIntegerValue();
						else if (desc instanceof CF2StringPropertyDescriptor) overridedValue = override.getStringValue();
					} else if (list.size() > 1) {
						throw new Error(resourceBundle.getStringFormat("PropertyProcessor_TooMoreOverridesError", property.getId(), object.getId()));
					}
					Object classValue = null;
					// The type-level value is read from the property row's column for the same
					// descriptor type, so both sides are compared as values of one Java type.
					if (desc instanceof CF2BooleanPropertyDescriptor) classValue = property.getBooleanValue();
					else if (desc instanceof CF2FloatPropertyDescriptor) classValue = property.getFloatValue();
					else if (desc instanceof CF2IntegerPropertyDescriptor) classValue = property.getIntegerValue();
					else if (desc instanceof CF2StringPropertyDescriptor) classValue = property.getStringValue();
					// Null-safe inequality: when classValue is null, any non-null newValue
					// differs; otherwise equals decides. With no override yet, an override is
					// created only when the new value differs from the type value.
					if (override == null && (classValue == null ? newValue != null : !classValue.equals(newValue))) {
						override = new PropertyOverride();
						override.setObject(object);
						override.setProperty(property);

						setPropertyOverrideValue(override, desc, newValue);
						session.save(override);

					} else if (override != null) {
						// An existing override is updated only when the new value differs from
						// both the type value and the current override value. If it equals the
						// override, nothing changes.
						if ((classValue == null ? newValue != null : !classValue.equals(newValue))
								&& (overridedValue == null ? newValue != null : !overridedValue.equals(newValue))) {
							setPropertyOverrideValue(override, desc, newValue);
						} else if (classValue == null ? newValue == null : classValue.equals(newValue)) {
							session.delete(override);
						}
					}

				}
			} else {
				// Object-level properties have no type value to fall back to, so the value is
				// type-checked and saved on the row itself.
				setPropertyValue(property, desc, newValue);
				session.save(property);
			}
		}

	}

	/**
	 * Same decision logic as the transaction-context variant, but each branch that writes runs its
	 * own short transaction on the session, and branches that change nothing open none. The caller
	 * therefore must not already have a transaction running on this session.
	 */
	@Override
	public void setPropertyValueInSessionContext(Session session, CObject object, CF2Property property, Object newValue) throws Throwable {
		if (property != null && object != null) {
			if (lockPlugin != null && !lockPlugin.isLockedByMyself(object)) {
				throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_CantEditPropertyInUnlockedObject", DBUtils.fullObjectPath(object)));
			}
			CF2PropertyDescriptor desc = property.getPropertyDescriptor();
			if (property.getObjectGroup() == null && property.getObjectParameterGroup() == null) {
				if (property.getClassGroup() != null || property.getClassParameterGroup() != null) {
					PropertyOverride override = null;
					List list = session.createQuery("from PropertyOverride po where po.property.id=:id1 and po.object.id=:id2").setParameter("id1", property.getId()).setParameter("id2", object.getId())
							.list();
					Object overridedValue = null;
					if (list.size() == 1) {
						override = (PropertyOverride) list.get(0);
						if (desc instanceof CF2BooleanPropertyDescriptor) overridedValue = override.getBooleanValue();
						else if (desc instanceof CF2FloatPropertyDescriptor) overridedValue = override.getFloatValue();
						else if (desc instanceof CF2IntegerPropertyDescriptor) overridedValue = override.getIntegerValue();
						else if (desc instanceof CF2StringPropertyDescriptor) overridedValue = override.getStringValue();
					} else if (list.size() > 1) {
						throw new Error(resourceBundle.getStringFormat("PropertyProcessor_TooMoreOverridesError", property.getId(), object.getId()));
					}
					Object classValue = null;
					if (desc instanceof CF2BooleanPropertyDescriptor) classValue = property.getBooleanValue();
					else if (desc instanceof CF2FloatPropertyDescriptor) classValue = property.getFloatValue();
					else if (desc instanceof CF2IntegerPropertyDescriptor) classValue = property.getIntegerValue();
					else if (desc instanceof CF2StringPropertyDescriptor) classValue = property.getStringValue();
					// Creating an override is the only write in this branch, so the transaction
					// covers just that insert.
					if (override == null && (classValue == null ? newValue != null : !classValue.equals(newValue))) {
						Transaction transaction = session.beginTransaction();
						session.doWork(conn -> conn.setAutoCommit(false));
						try {
							override = new PropertyOverride();
							override.setObject(object);
							override.setProperty(property);
							setPropertyOverrideValue(override, desc, newValue);
							session.save(override);
							transaction.commit();
						} catch (Throwable th) {
							transaction.rollback();
							throw th;
						}
					} else if (override != null) {
						if ((classValue == null ? newValue != null : !classValue.equals(newValue))
								&& (overridedValue == null ? newValue != null : !overridedValue.equals(newValue))) {
							Transaction transaction = session.beginTransaction();
							session.doWork(conn -> conn.setAutoCommit(false));
							try {
								setPropertyOverrideValue(override, desc, newValue);
								transaction.commit();
							} catch (Throwable th) {
								transaction.rollback();
								throw th;
							}
						} else if (classValue == null ? newValue == null : classValue.equals(newValue)) {
							Transaction transaction = session.beginTransaction();
							session.doWork(conn -> conn.setAutoCommit(false));
							try {
								session.delete(override);
								transaction.commit();
							} catch (Throwable th) {
								transaction.rollback();
								throw th;
							}
						}
					}

				}
			} else {
				// Object-level properties are written directly, inside a dedicated transaction.
				Transaction transaction = session.beginTransaction();
				session.doWork(conn -> conn.setAutoCommit(false));
				try {
					setPropertyValue(property, desc, newValue);
					session.save(property);
					transaction.commit();
				} catch (Throwable th) {
					transaction.rollback();
					throw th;
				}
			}
		}
	}

	/**
	 * Changes the type-level value itself, not an override, in its own transaction. Only
	 * properties of type groups and type-parameter groups are handled, and any other property
	 * returns without a write. The lock is checked on the owning type, which is the parent class
	 * for parameter groups.
	 */
	@Override
	public void setPropertyValueInSessionContext(Session session, CF2Property property, Object newValue) throws Throwable {
		if (property == null) {
			return;
		}
		COClass propertyGroupClass = null;

		if (property.getClassGroup() != null) {
			propertyGroupClass = ((ClassPropertyGroup) property.getClassGroup()).getBoundClass();
		} else if (property.getClassParameterGroup() != null) {
			propertyGroupClass = ((ClassParameterPropertyGroup) property.getClassParameterGroup()).getBoundParameter().getParentClass();
		} else {
			// здесь обрабатываются только свойства групп типа
			return;
		}

		if (lockPlugin != null && !lockPlugin.isLockedByMyself(propertyGroupClass)) {
			throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_CantEditPropertyInUnlockedObject", DBUtils.fullClassPath(propertyGroupClass)));
		}
		CF2PropertyDescriptor desc = property.getPropertyDescriptor();
		Transaction transaction = session.beginTransaction();
		session.doWork(conn -> conn.setAutoCommit(false));
		try {
			setPropertyValue(property, desc, newValue);
			session.save(property);
			transaction.commit();
		} catch (Throwable th) {
			transaction.rollback();
			throw th;
		}
	}

	/**
	 * Changes the stored value of a type, type-parameter or hierarchy element property inside the
	 * caller's transaction; properties of object-level groups return without a write. The lock
	 * target is the type for type-level groups and the element for hierarchy groups.
	 */
	@Override
	public void setPropertyValueInTransactionContext(Session session, CF2Property property, Object newValue) throws Throwable {
		if (property == null) {
			return;
		}
		DBObject propertyGroupOwner = null;

		if (property.getClassGroup() != null) {
			propertyGroupOwner = ((ClassPropertyGroup) property.getClassGroup()).getBoundClass();
		} else if (property.getClassParameterGroup() != null) {
			propertyGroupOwner = ((ClassParameterPropertyGroup) property.getClassParameterGroup()).getBoundParameter().getParentClass();
		} else if (property.getHierarchyElementGroup() != null) {
			propertyGroupOwner = ((HierarchyElementPropertyGroup) property.getHierarchyElementGroup()).getHierarchyElement();
		} else {
			// здесь обрабатываются только свойства групп типа и иерархии
			return;
		}

		// The message names the locked owner by its full path, which depends on whether the owner
		// is a type or a hierarchy element.
		if (lockPlugin != null && !lockPlugin.isLockedByMyself(propertyGroupOwner)) {
			if (propertyGroupOwner instanceof COClass) {
				throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_CantEditPropertyInUnlockedObject", DBUtils.fullClassPath((COClass) propertyGroupOwner)));
			} else if (propertyGroupOwner instanceof HierarchyElement) {
				throw new EDBLogicError(
						resourceBundle.getStringFormat("PropertyProcessor_CantEditPropertyInUnlockedObject", DBUtils.fullHierarchyElementPath((HierarchyElement) propertyGroupOwner)));
			}
		}

		// setPropertyValue rejects a value whose Java type does not match the descriptor before
		// the save.
		CF2PropertyDescriptor desc = property.getPropertyDescriptor();
		setPropertyValue(property, desc, newValue);
		session.save(property);
	}

	/**
	 * Typed wrapper: only the boolean slot is filled, so the stored override ends with the other
	 * typed columns null.
	 */
	@Override
	public void overridePropertyValue(CF2Property prop, CObject obj, Boolean valueBoolean) throws Throwable {
		overridePropertyValue(prop, obj, null, valueBoolean, null, null);
	}

	@Override
	public void overridePropertyValue(CF2Property prop, CObject obj, Long value) throws Throwable {
		overridePropertyValue(prop, obj, value, null, null, null);
	}

	@Override
	public void overridePropertyValue(CF2Property prop, CObject obj, String value) throws Throwable {
		overridePropertyValue(prop, obj, null, null, value, null);
	}

	@Override
	public void overridePropertyValue(CF2Property prop, CObject obj, Double value) throws Throwable {
		overridePropertyValue(prop, obj, null, null, null, value);
	}

	/**
	 * Removes this object's override of a property in its own session and transaction. A missing
	 * override is an error here, while the session-context variant treats it as nothing to do.
	 */
	@Override
	public void dropOverride(CF2Property prop, CObject obj) throws Throwable {
		checkPropertyAndObject(prop, obj);
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(conn -> conn.setAutoCommit(false));
			try {
				Long propertyId = prop.getId();
				// Property and object are re-read by id so that the lock check and the query use
				// managed entities.
				prop = ses.get(CF2Property.class, propertyId);
				if (prop == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindPropertyByIdError", propertyId));

				Long objectId = obj.getId();
				obj = ses.get(CObject.class, objectId);
				if (obj == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindObjectByIdError", objectId));

				if (lockPlugin != null) {
					if (!lockPlugin.isLockedByMyself(obj)) {
						throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantDeleteOverrideInUnlockedObject"));
					}
				}

				List lst = ses.createQuery("from PropertyOverride as po where po.property.id = :id1 and po.object.id = :id2").setParameter("id1", prop.getId()).setParameter("id2", obj.getId()).list();
				if (lst.isEmpty()) throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantFindDeletingOverride"));
				// With the empty case handled above, any count other than one means duplicate
				// overrides, and the whole operation is rolled back.
				if (lst.size() != 1) throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_TooMoreOverridesError", propertyId, objectId));
				ses.delete(lst.get(0));

				tx.commit();
			} catch (Throwable ex) {
				tx.rollback();
				throw ex;
			}
		}

	}

	/**
	 * Removes one override within the caller's session and transaction. An absent override returns
	 * quietly, which suits callers that reset a value without knowing whether it was overridden.
	 */
	@Override
	public void dropOverrideInSessionContext(CF2Property prop, CObject obj, Session session) throws Throwable {
		checkPropertyAndObject(prop, obj);
		DBUtils.checkConnection(dbConnector);
		Long propertyId = prop.getId();
		prop = session.get(CF2Property.class, propertyId);
		if (prop == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindPropertyByIdError", propertyId));

		Long objectId = obj.getId();
		obj = session.get(CObject.class, objectId);
		if (obj == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindObjectByIdError", objectId));

		if (lockPlugin != null) {
			if (!lockPlugin.isLockedByMyself(obj)) {
				throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantDeleteOverrideInUnlockedObject"));
			}
		}

		List lst = session.createQuery("from PropertyOverride as po where po.property.id = :id1 and po.object.id = :id2").setParameter("id1", prop.getId()).setParameter("id2", obj.getId()).list();
		if (lst.isEmpty()) return;
		if (lst.size() != 1) throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_TooMoreOverridesError", propertyId, objectId));
		session.delete(lst.get(0));
	}

	/**
	 * Removes, within the caller's transaction, every override of this object whose property
	 * belongs to a type group or type-parameter group with pg's id. The object must be locked by
	 * the current user.
	 */
	@Override
	public void dropOverridesInTransactionContext(PropertyGroup pg, CObject obj, Session session) throws Throwable {
		DBUtils.checkConnection(dbConnector);
		Long objectId = obj.getId();
		obj = session.get(CObject.class, objectId);
		if (obj == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindObjectByIdError", objectId));

		if (lockPlugin != null) {
			if (!lockPlugin.isLockedByMyself(obj)) {
				throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantDeleteOverrideInUnlockedObject"));
			}
		}
		List lst = session
				.createQuery(
						"from PropertyOverride as po where po.object.id = :id and po.property.id IN  (SELECT prop.id FROM CF2Property prop where prop.classParameterGroup IS NOT NULL and\tprop.classParameterGroup.id = :gid or prop.classGroup IS NOT NULL and\tprop.classGroup.id = :gid)")
				.setParameter("id", obj.getId()).setParameter("gid", pg.getId()).list();
		// Nothing matched, so there is nothing to delete.
		if (lst.isEmpty()) return;
		for (Object override : lst) {
			session.delete(override);
		}
	}

	/**
	 * Opens a session for the duration of the call and returns the object's hide records for
	 * type-level groups; the session variant initialises the associations callers read later.
	 */
	@Override
	public Set<HiddenPropertyGroup> getHiddenPropertyGroups(CObject object) throws Throwable {
		checkMethodParameter(object, "object", "getHiddenPropertyGroups");
		try (Session session = dbConnector.getSession()) {
			return getHiddenPropertyGroupsInSessionContext(session, object);
		}
	}

	@Override
	public Set<HiddenPropertyGroup> getHiddenPropertyGroups(CObject object, Parameter parameter) throws Throwable {
		checkMethodParameter(object, "object", "getHiddenPropertyGroups");
		checkMethodParameter(parameter, "parameter", "getHiddenPropertyGroups");
		try (Session session = dbConnector.getSession()) {
			return getHiddenPropertyGroupsInSessionContext(session, object, parameter);
		}
	}

	@Override
	public Set<HiddenPropertyGroup> getHiddenPropertyGroups(COClass type, Parameter parameter) throws Throwable {
		checkMethodParameter(type, "type", "getHiddenPropertyGroups");
		checkMethodParameter(parameter, "parameter", "getHiddenPropertyGroups");
		try (Session session = dbConnector.getSession()) {
			return getHiddenPropertyGroupsInSessionContext(session, type, parameter);
		}
	}

	/**
	 * Returns the hide records of type-level groups for one object. The touched associations are
	 * initialised while the session is open, so the set stays readable after a wrapper closes it.
	 */
	@Override
	public Set<HiddenPropertyGroup> getHiddenPropertyGroupsInSessionContext(Session session, CObject object) throws Throwable {
		// classGroup is not null restricts the result to hides of type groups, which is why
		// isHidden can read getClassGroup on each record.
		List list = session.createQuery("from HiddenPropertyGroup hpg " + "where hpg.object.id=:id and hpg.classGroup is not null").setParameter("id", object.getId()).list();
		Set<HiddenPropertyGroup> hiddenPropertyGroups = new HashSet<>();
		for (Object obj : list) {
			HiddenPropertyGroup hiddenGroup = (HiddenPropertyGroup) obj;
			hiddenGroup.getPropertyGroup().getDescriptor(); // ленивая
															// загрузка адепресована
			hiddenGroup.getObject().getId();
			hiddenPropertyGroups.add(hiddenGroup);
		}
		return hiddenPropertyGroups;
	}

	/**
	 * Collects the hides of one parameter's groups recorded on a type and, recursively, on its
	 * ancestors. The walk stops at the type that declares the parameter or at the root. For
	 * example, with the parameter declared on A and the chain A, B, C, a call for C returns the
	 * hides of C, B and A.
	 */
	@Override
	public Set<HiddenPropertyGroup> getHiddenPropertyGroupsInSessionContext(Session session, COClass type, Parameter parameter) throws Throwable {
		List list = session.createQuery("from HiddenPropertyGroup hpg " + "where hpg.type.id=:id1 and hpg.parameterGroup.boundParameter.id=:id2").setParameter("id1", type.getId())
				.setParameter("id2", parameter.getId()).list();
		Set<HiddenPropertyGroup> hiddenPropertyGroups = new HashSet<>();
		for (Object obj : list) {
			HiddenPropertyGroup hiddenGroup = (HiddenPropertyGroup) obj;
			hiddenGroup.getPropertyGroup().getDescriptor(); // ленивая
															// загрузка адепресована
			hiddenGroup.getType().getId();
			hiddenPropertyGroups.add(hiddenGroup);
		}
		// добавляем скрытия у предков, пока не дошли до типа, в котором объявлен параметр
		if (type.getParent() != null && !parameter.getParentClass().getId().equals(type.getId())) {
			hiddenPropertyGroups.addAll(getHiddenPropertyGroupsInSessionContext(session, type.getParent(), parameter));
		}
		return hiddenPropertyGroups;
	}

	/**
	 * The object's own hides for this parameter's groups plus every hide found on its type chain,
	 * starting from the object's type.
	 */
	@Override
	public Set<HiddenPropertyGroup> getHiddenPropertyGroupsInSessionContext(Session session, CObject object, Parameter parameter) throws Throwable {
		List list = session.createQuery("from HiddenPropertyGroup hpg " + "where hpg.object.id=:id1 and hpg.parameterGroup.boundParameter.id=:id2").setParameter("id1", object.getId())
				.setParameter("id2", parameter.getId()).list();
		Set<HiddenPropertyGroup> hiddenPropertyGroups = new HashSet<>();
		for (Object obj : list) {
			HiddenPropertyGroup hiddenGroup = (HiddenPropertyGroup) obj;
			hiddenGroup.getPropertyGroup().getDescriptor(); // ленивая
															// загрузка адепресована
			hiddenGroup.getObject().getId();
			hiddenPropertyGroups.add(hiddenGroup);
		}
		hiddenPropertyGroups.addAll(getHiddenPropertyGroupsInSessionContext(session, object.getHierarchyElement().getElementClass(), parameter));
		return hiddenPropertyGroups;
	}

	/**
	 * Runs the object hide in its own session and transaction and returns the id of the new hide
	 * record.
	 */
	@Override
	public Long hidePropertyGroup(CObject object, PropertyGroup group) throws Throwable {
		// TODO: Скрытие страшная вещь и может оказаться недостаточно гибким
		// механизмом - необходимо крепко подумать
		try (Session session = dbConnector.getSession()) {
			Transaction transaction = session.beginTransaction();
			session.doWork(conn -> conn.setAutoCommit(false));
			try {
				Long hiddenGroupId = hidePropertyGroupInSessionContext(object, group, session);
				transaction.commit();
				return hiddenGroupId;
			} catch (Throwable th) {
				transaction.rollback();
				throw th;
			}
		}
	}

	/**
	 * Hides a type group or type-parameter group for one object within the caller's transaction.
	 * The object must be locked, and only these two group kinds can be hidden per object.
	 */
	@Override
	public Long hidePropertyGroupInSessionContext(CObject object, PropertyGroup group, Session session) throws Throwable {
		checkMethodParameter(object, "object", "hidePropertyGroup");
		checkMethodParameter(group, "group", "hidePropertyGroup");
		if (lockPlugin != null) {
			if (!lockPlugin.isLockedByMyself(object)) {
				throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantHidePropertyGroupInUnlockedObject"));
			}
		}
		if (!(group instanceof ClassPropertyGroup) && !(group instanceof ClassParameterPropertyGroup)) {
			throw new EDBLogicError(
					resourceBundle.getStringFormat("PropertyProcessor_CantHideIllegalGroupClass", ClassPropertyGroup.class.getName() + " или " + ClassParameterPropertyGroup.class.getName(),
							group.getClass().getName()));
		}
		HiddenPropertyGroup hiddenGroup;
		// Dispatches on the group kind: type groups are checked against one-to-one links and
		// parameter groups against object-to-parameter links before the hide record is saved.
		if (group instanceof ClassPropertyGroup) {
			hiddenGroup = hideObjectPropertyGroup(session, object, (ClassPropertyGroup) group);
		} else {
			hiddenGroup = hideObjectParameterPropertyGroup(session, object, (ClassParameterPropertyGroup) group);
		}
		return hiddenGroup.getId();
	}

	/**
	 * Hides a type-parameter group for a type and everything below it, in its own session and
	 * transaction. The type must be locked. The hide is refused if the same group is already
	 * hidden on the type, on any descendant type, or on any object of those types, or if a link to
	 * the parameter requires the group.
	 */
	@Override
	public Long hidePropertyGroup(COClass type, PropertyGroup group) throws Throwable {
		// TODO: Скрытие страшная вещь и может оказаться недостаточно гибким
		// механизмом - необходимо крепко подумать
		try (Session session = dbConnector.getSession()) {
			// проверяем исходные данные на правильность
			checkMethodParameter(type, "type", "hidePropertyGroup");
			checkMethodParameter(group, "group", "hidePropertyGroup");
			if (lockPlugin != null) {
				if (!lockPlugin.isLockedByMyself(type)) {
					throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantHidePropertyGroupInUnlockedType"));
				}
			}
			// Only type-parameter groups can be hidden at type level; type groups can be hidden
			// only for a single object.
			if (!(group instanceof ClassParameterPropertyGroup)) {
				throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_CantHideIllegalGroupClass", ClassParameterPropertyGroup.class.getName(), group.getClass().getName()));
			}
			ClassParameterPropertyGroup parameterGroup = (ClassParameterPropertyGroup) group;

			Transaction transaction = session.beginTransaction();
			session.doWork(conn -> conn.setAutoCommit(false));

			// Both entities are reloaded by id into this session before the subtree and the query
			// use them.
			type = session.load(COClass.class, type.getId());
			parameterGroup = session.load(ClassParameterPropertyGroup.class, parameterGroup.getId());
			try {
				// The list starts with the type and then holds all its descendants, as built by
				// createChildList.
				List<COClass> childClasses = new ArrayList<>();
				createChildList(childClasses, type);

				// Left joins keep hide records that have no object, so type-level hides in the
				// subtree match through hpg.type as well as object-level hides through the
				// object's class.
				List list = session
						.createQuery("select hpg from HiddenPropertyGroup hpg left join hpg.object o left join o.hierarchyElement he where hpg.parameterGroup.id=:parId "
								+ "and (he.elementClass in (:classList) or hpg.type in (:classList))")
						.setParameter("parId", parameterGroup.getId()).setParameterList("classList", childClasses).list();
				// hidden group already exists in some class or object
				if (!list.isEmpty()) {
					// Only the first existing hide is reported, named as an object path or a type
					// name depending on where it was recorded.
					HiddenPropertyGroup foundHiddenGroup = (HiddenPropertyGroup) list.get(0);
					String inType = "";
					String inName = "";
					if (foundHiddenGroup.getObject() != null) {
						inType = resourceBundle.getString("PropertyProcessor_InObject");
						inName = DBUtils.fullObjectPath(foundHiddenGroup.getObject());
					} else if (foundHiddenGroup.getType() != null) {
						inType = resourceBundle.getString("PropertyProcessor_InType");
						inName = foundHiddenGroup.getType().getName();
					}
					throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_PropertyGroupAlreadyHidden", inType, inName));
				}

				// скрываем только если нет осложняющих связей
				List toLinks = session.createQuery("select distinct lnk.descriptorClassH from O2PLink lnk " + " where (lnk.toParameter.id = :parameterId)")
						.setParameter("parameterId", parameterGroup.getBoundParameter().getId()).list();
				// The parameter's incoming links decide whether hiding is allowed; the new record
				// is then saved with the type set and no object.
				if (toLinksDoesNotRequireGroup(toLinks, group.getGroupDescriptorClass())) {
					HiddenPropertyGroup hiddenPropertyGroup = new HiddenPropertyGroup();
					hiddenPropertyGroup.setParameterGroup(parameterGroup);
					hiddenPropertyGroup.setType(type);
					session.save(hiddenPropertyGroup);
					transaction.commit();
					return hiddenPropertyGroup.getId();
				} else {
					throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantHidePropertyGroupInvalidLinks"));
				}
			} catch (Throwable th) {
				transaction.rollback();
				throw th;
			}
		}
	}

	/**
	 * Runs showPropertyGroupInSessionContext in its own session and transaction.
	 */
	@Override
	public void showPropertyGroup(Long hiddenPropertyGroupId) throws Throwable {
		try (Session session = dbConnector.getSession()) {
			Transaction transaction = session.beginTransaction();
			session.doWork(conn -> conn.setAutoCommit(false));
			try {
				showPropertyGroupInSessionContext(hiddenPropertyGroupId, session);
				transaction.commit();
			} catch (Throwable th) {
				transaction.rollback();
				throw th;
			}
		}
	}

	/**
	 * Showing a group means deleting its hide record within the caller's transaction. The lock is
	 * checked on whichever of object and type the record names, and both are checked if both are
	 * set.
	 */
	@Override
	public void showPropertyGroupInSessionContext(Long hiddenPropertyGroupId, Session session) throws Throwable {
		checkMethodParameter(hiddenPropertyGroupId, "hiddenPropertyGroupId", "showPropertyGroup");
		HiddenPropertyGroup hpg = session.get(HiddenPropertyGroup.class, hiddenPropertyGroupId);
		if (hpg == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindHiddenPropertyGroupById", hiddenPropertyGroupId));

		if (lockPlugin != null) {
			if (hpg.getObject() != null) {
				if (!lockPlugin.isLockedByMyself(hpg.getObject())) {
					throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantShowPropertyGroupInUnlockedObject"));
				}
			}
			if (hpg.getType() != null) {
				if (!lockPlugin.isLockedByMyself(hpg.getType())) {
					throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantShowPropertyGroupInUnlockedType"));
				}
			}
		}
		session.delete(hpg);

	}

	/**
	 * Finds a group visible to the object whose descriptor is groupClass or a subclass of it. A
	 * type group the object has not hidden is returned first, and otherwise one of the object's
	 * own groups; null means none matched. Which one is chosen among several matches depends on
	 * the iteration order of the sets.
	 */
	@Override
	public PropertyGroup getObjectPropertyGroup(Session ses, CObject object, Class<?> groupClass) throws Throwable {
		Set<ClassPropertyGroup> classGroups;

		// Отбираем все группы свойств класса
		classGroups = object.getHierarchyElement().getElementClass().getClassPropertyGroups();

		// Loaded once and reused for every candidate so that visibility is decided without a query
		// per group.
		Set<HiddenPropertyGroup> hiddenPropertyGroups = getHiddenPropertyGroupsInSessionContext(ses, object);
		for (ClassPropertyGroup grp : classGroups) {
			if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass())) {
				if (!isHidden(grp, hiddenPropertyGroups)) {
					return grp;
				}
			}
		}

		// Проверяем на наличие у данного объекта
		Set<ObjectPropertyGroup> objectGroups = object.getObjectPropertyGroups();
		for (ObjectPropertyGroup grp : objectGroups) {
			if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass())) {
				return grp;
			}
		}

		return null;
	}

	/**
	 * List form of getObjectPropertyGroup: every visible matching type group, followed by every
	 * matching object group.
	 */
	@Override
	public List<PropertyGroup> getObjectPropertyGroups(Session session, CObject object, Class<?> groupClass) throws Throwable {
		List<PropertyGroup> list = new ArrayList<>();
		Set<ClassPropertyGroup> classGroups;

		// Отбираем все группы свойств класса
		classGroups = object.getHierarchyElement().getElementClass().getClassPropertyGroups();

		Set<HiddenPropertyGroup> hiddenPropertyGroups = getHiddenPropertyGroupsInSessionContext(session, object);
		for (ClassPropertyGroup grp : classGroups) {
			if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass())) {
				if (!isHidden(grp, hiddenPropertyGroups)) {
					list.add(grp);
				}
			}
		}

		// Проверяем на наличие у данного объекта
		Set<ObjectPropertyGroup> objectGroups = object.getObjectPropertyGroups();
		for (ObjectPropertyGroup grp : objectGroups) {
			if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass())) {
				list.add(grp);
			}
		}

		return list;
	}

	/**
	 * Finds a parameter group visible to the object, trying type-level groups of the parameter
	 * first and then the object's own parameter groups. The hide set covers the object and its
	 * type chain.
	 */
	@Override
	public PropertyGroup getParameterPropertyGroup(Session ses, CObject object, Parameter parameter, Class<?> groupClass) throws Throwable {
		Set<ClassParameterPropertyGroup> classGroups;
		// Reloading the parameter into ses lets its type-level group collection be read in this
		// session.
		parameter = ses.load(Parameter.class, parameter.getId());
		// Отбираем все группы свойств параметра класса
		classGroups = parameter.getClassPropertyGroups();

		Set<HiddenPropertyGroup> hiddenPropertyGroups = getHiddenPropertyGroupsInSessionContext(ses, object, parameter);
		for (ClassParameterPropertyGroup grp : classGroups) {
			if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass())) {
				if (!isHidden(grp, hiddenPropertyGroups)) {
					return grp;
				}
			}
		}

		// Проверяем на наличие у данного объекта
		List<ObjectParameterPropertyGroup> objectGroups = getObjectParameterPropertyGroupsInSessionContext(ses, object.getId(), parameter.getId());
		for (ObjectParameterPropertyGroup grp : objectGroups) {
			if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass())) {
				// The found object group is refreshed and its bound object touched so that it is
				// current and initialised for the caller.
				ses.refresh(grp);
				grp.getBoundObject();
				return grp;
			}
		}

		return null;
	}

	/**
	 * Same search as getParameterPropertyGroup, but the parameter is used as passed, without
	 * reloading it into ses, and the object group is returned without refresh.
	 */
	@Override
	public PropertyGroup getParameterPropertyGroupInSession(Session ses, CObject object, Parameter parameter, Class<?> groupClass) throws Throwable {
		Set<ClassParameterPropertyGroup> classGroups;
		// Отбираем все группы свойств параметра класса
		classGroups = parameter.getClassPropertyGroups();

		Set<HiddenPropertyGroup> hiddenPropertyGroups = getHiddenPropertyGroupsInSessionContext(ses, object, parameter);
		for (ClassParameterPropertyGroup grp : classGroups) {
			if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass())) {
				if (!isHidden(grp, hiddenPropertyGroups)) {
					return grp;
				}
			}
		}

		// Проверяем на наличие у данного объекта
		List<ObjectParameterPropertyGroup> objectGroups = getObjectParameterPropertyGroupsInSessionContext(ses, object.getId(), parameter.getId());
		for (ObjectParameterPropertyGroup grp : objectGroups) {
			if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass())) {

				return grp;
			}
		}

		return null;
	}

	/**
	 * Collects every matching parameter group visible to the object, type-level first and then
	 * object-level. Visibility is decided by comparing group ids from getHiddenPGIdInSession.
	 */
	@Override
	public List<PropertyGroup> getParameterPropertyGroupsinSession(Session session, CObject object, Parameter parameter, Class<?> groupClass) throws Throwable {
		List<PropertyGroup> res = new ArrayList<>();
		Set<ClassParameterPropertyGroup> classGroups;
		// Отбираем все группы свойств параметра класса
		classGroups = parameter.getClassPropertyGroups();

		Set<Long> hiddenPGid = getHiddenPGIdInSession(session, object, parameter);
		for (ClassParameterPropertyGroup grp : classGroups) {
			if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass())) {
				if (!isHiddenID(grp, hiddenPGid)) {
					res.add(grp);
				}
			}
		}

		// Проверяем на наличие у данного объекта
		List<ObjectParameterPropertyGroup> objectGroups = getObjectParameterPropertyGroupsInSessionContext(session, object.getId(), parameter.getId());
		for (ObjectParameterPropertyGroup grp : objectGroups) {
			if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass())) {
				res.add(grp);
			}
		}

		return res;
	}

	/**
	 * Returns ids of the parameter groups hidden for this object and parameter, plus those hidden
	 * in the object's type and its ancestors up to the type declaring the parameter.
	 */
	private Set<Long> getHiddenPGIdInSession(Session session, CObject object, Parameter parameter) throws Throwable {
		Set<Long> res = new HashSet<>();
		List list = session.createQuery("from HiddenPropertyGroup hpg " + "where hpg.object.id=:id1 and hpg.parameterGroup.boundParameter.id=:id2").setParameter("id1", object.getId())
				.setParameter("id2", parameter.getId()).list();

		for (Object obj : list) {
			HiddenPropertyGroup hiddenGroup = (HiddenPropertyGroup) obj;
			// Each record here is a parameter-group hide, because the query filters on
			// parameterGroup.boundParameter.
			res.add(hiddenGroup.getParameterGroup().getId());
		}

		Set<HiddenPropertyGroup> lst = getHiddenPropertyGroupsInSessionContext(session, object.getHierarchyElement().getElementClass(), parameter);
		for (HiddenPropertyGroup hpg : lst) {
			res.add(hpg.getParameterGroup().getId());
		}

		return res;
	}

	/**
	 * Validates both ids and returns the object's groups for the parameter from a session that is
	 * closed on return.
	 */
	@Override
	public List<ObjectParameterPropertyGroup> getObjectParameterPropertyGroups(Long objectId, Long parameterId) throws Throwable {
		checkMethodParameter(objectId, "objectId", "getObjectParameterPropertyGroups");
		checkMethodParameter(parameterId, "parameterId", "getObjectParameterPropertyGroups");

		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			return getObjectParameterPropertyGroupsInSessionContext(ses, objectId, parameterId);
		}
	}

	/**
	 * Returns a fresh ArrayList copy of the query result; an object with no groups for the
	 * parameter gives an empty list.
	 */
	public List<ObjectParameterPropertyGroup> getObjectParameterPropertyGroupsInSessionContext(Session session, Long objectId, Long parameterId) throws Throwable {
		List lst = session.createQuery("from ObjectParameterPropertyGroup as grp where grp.boundObject.id = :id1 and grp.boundParameter.id = :id2").setParameter("id1", objectId)
				.setParameter("id2", parameterId).list();
		return new ArrayList<>(lst);
	}

	/**
	 * Returns this object's override of the property, or null, read in a session that closes on
	 * return. More than one override raises an EDBLogicError.
	 */
	@Override
	public PropertyOverride getPropertyOverride(CF2Property prop, CObject obj) throws Throwable {
		checkPropertyAndObject(prop, obj);
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			List lst = ses.createQuery("from PropertyOverride as po where po.property.id = :id1 and po.object.id = :id2").setParameter("id1", prop.getId()).setParameter("id2", obj.getId()).list();
			if (lst.isEmpty()) return null;
			if (lst.size() != 1) throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_TooMoreOverridesError", prop.getId(), obj.getId()));
			return (PropertyOverride) lst.get(0);
		}
	}

	/**
	 * Same lookup in the caller's session with no input checks; more than one override is an
	 * EDBLogicError.
	 */
	@Override
	public PropertyOverride getPropertyOverrideInSessionContext(Session session, CF2Property prop, CObject obj) throws Throwable {
		List lst = session.createQuery("from PropertyOverride as po where po.property.id = :id1 and po.object.id = :id2").setParameter("id1", prop.getId()).setParameter("id2", obj.getId()).list();
		if (lst.isEmpty()) return null;
		else if (lst.size() == 1) return (PropertyOverride) lst.get(0);
		else
			throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_TooMoreOverridesError", prop.getId(), obj.getId()));
	}

	/**
	 * Returns the value the object actually sees. An existing override wins, even when the
	 * override's column for the descriptor type is null. Example: type value 10 with an override
	 * whose integer is null gives null; with no override it gives 10.
	 */
	@Override
	public Object getActualPropertyValueInSessionContext(Session session, CF2Property property, CObject object) throws Throwable {
		PropertyOverride po = getPropertyOverrideInSessionContext(session, property, object);

		CF2PropertyDescriptor desc = property.getPropertyDescriptor();
		Object propertyValue = property.getValue();

		if (po != null) {
			if (desc instanceof CF2BooleanPropertyDescriptor) propertyValue = po.getBooleanValue();
			else if (desc instanceof CF2FloatPropertyDescriptor) propertyValue = po.getFloatValue();
			else if (desc instanceof CF2IntegerPropertyDescriptor) propertyValue = po.getIntegerValue();
			else if (desc instanceof CF2StringPropertyDescriptor) propertyValue = po.getStringValue();
			else
				throw new Error(MessageFormat.format(resourceBundle.getString("Property_UnknownPropertyDescriptorType"), desc.getClass().getName()));
		}

		return propertyValue;
	}

	/**
	 * Refreshes the object, asks the parameter processor for all of its actual parameters, and
	 * keeps those for which getParameterPropertyGroup finds a visible group of the given class.
	 */
	@Override
	public List<Parameter> getParametersByPropertyGroup(Session ses, CObject object, Class<?> groupClass) throws Throwable {
		List<Parameter> parameters = new ArrayList<>();
		ses.refresh(object);

		List<Parameter> parameterList = dbConnector.getParameterProcessor().getAllObjectActualParameters(object.getId());
		for (Parameter par : parameterList) {
			PropertyGroup group = getParameterPropertyGroup(ses, object, par, groupClass);
			if (group != null) parameters.add(par);
		}

		return parameters;
	}

	/**
	 * Returns the names of the registered descriptor classes that are groupClass itself or its
	 * subclasses, in the order the map yields them.
	 */
	@Override
	public List<String> getAllChildrenGroups(Class<? extends PropertyGroupDescriptor> objectGroupClass) {
		List<String> groupClassNameList = new ArrayList<>();
		Map<Class, PropertyGroupDescriptor> groups = dbConnector.getPropertyGroups();
		for (Class curClass : groups.keySet()) {
			if (objectGroupClass.isAssignableFrom(curClass)) {
				groupClassNameList.add(curClass.getName());
			}
		}
		return groupClassNameList;
	}

	/**
	 * Brings stored groups in line with a changed descriptor, using one stored group of it as a
	 * sample. Property ids found in the sample but not in the descriptor are deleted from every
	 * group of the descriptor, and ids only in the descriptor are added to every group with
	 * defaults. Example: sample {1,2,3}, descriptor {2,3,4}: 2 and 3 are type-checked, 4 is added
	 * everywhere and 1 is deleted everywhere.
	 */
	@Override
	public void tryToUpgradeGroup(PropertyGroupDescriptor pgd) throws Throwable {
		log.info(resourceBundle.getStringFormat("PropertyProcessor_TryToUpgradePropertyGroup", pgd.getName()));
		try (Session session = dbConnector.getSession()) {
			PropertyGroup propertyGroup = getPropertyGroup(pgd, session);
			// No stored group of this descriptor means there is nothing to upgrade.
			if (propertyGroup == null) {
				log.info(resourceBundle.getStringFormat("PropertyProcessor_NoPropertyGroupsInDB", pgd.getName()));
				return;
			}
			log.debug("Выбрали группу свойств {} id = {}", propertyGroup.getClass(), propertyGroup.getId());
			// перечень свойств в БД данной сущности
			Set<CF2Property> dbProperties = propertyGroup.getProperties();
			// перечень свойств, описанных в дескрипторе сущности
			Set<Integer> descPropertyIds = new HashSet<>(pgd.getProperties().keySet());
			// перечень свойств, которые будут удалены из дескриптора
			Set<CF2Property> deletedProperties = new HashSet<>();
			// проверяем все свойства в БД
			for (CF2Property property : dbProperties) {
				Integer propertyId = property.getPropertyId();
				log.trace(resourceBundle.getStringFormat("PropertyProcessor_ProcessProperty", propertyId));
				// если свойство есть в дескрипторе
				if (descPropertyIds.contains(propertyId)) {
					// проверяем совпадает ли его тип с описанным в дескрипторе
					try {
						// A stored value of a different type than the descriptor now declares
						// stops the whole upgrade before any add or delete is made.
						checkPropertyType(property, property.getPropertyDescriptor());
					} catch (EDBLogicError ex) {
						throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_ChangedPropertyTypeError", pgd.getName(), ex.getMessage()), ex);
					}
					// удаляем id из списка добавленных свойств
					descPropertyIds.remove(propertyId);
				} else {
					log.trace(resourceBundle.getStringFormat("PropertyProsessor_PropertyWasDeleted", propertyId));
					deletedProperties.add(property);
				}
			}
			log.trace(resourceBundle.getStringFormat("PropertyProcessor_ListOfAddedProperties", descPropertyIds.toString()));
			log.trace(resourceBundle.getStringFormat("PropertyProcessor_ListOfDeletedProperties", deletedProperties.toString()));
			// если остались свойства из дескриптора,
			// то требуется создание их во всех группах свойств
			if (!descPropertyIds.isEmpty()) {
				Map<Integer, CF2PropertyDescriptor> descProperties = pgd.getProperties();
				for (Integer propertyId : descPropertyIds) {
					// Each new property is added to every class, object and hierarchy element
					// group of this descriptor, each call in its own transaction.
					addNewProperty(session, pgd, descProperties.get(propertyId));
				}
			}
			// удаляем свойство из всех групп свойств
			for (CF2Property property : deletedProperties) {
				// Deletion runs after all additions, and each call commits its own transaction.
				deleteProperty(session, pgd, property.getPropertyId());
			}
		}

	}

	/**
	 * Infers the stored type from the first non-null column in the order boolean, integer, float,
	 * then a non-empty string, and throws if the descriptor declares another type. A row with no
	 * value set, or only an empty string, is not checked. Example: a row holding integer 5 checked
	 * against a string descriptor throws.
	 */
	private void checkPropertyType(CF2Property property, CF2PropertyDescriptor newPropertyDescriptor) throws EDBLogicError {
		Class dbPropertyType = null;
		if (property.getBooleanValue() != null) dbPropertyType = Boolean.class;
		else if (property.getIntegerValue() != null) dbPropertyType = Integer.class;
		else if (property.getFloatValue() != null) dbPropertyType = Float.class;
		else if (property.getStringValue() != null && !"".equals(property.getStringValue())) dbPropertyType = String.class;
		// если тип не определён, значение не задано и проверять нечего
		if (dbPropertyType != null) {
			if ((newPropertyDescriptor instanceof CF2BooleanPropertyDescriptor && !Boolean.class.equals(dbPropertyType))
					|| (newPropertyDescriptor instanceof CF2IntegerPropertyDescriptor && !Integer.class.equals(dbPropertyType))
					|| (newPropertyDescriptor instanceof CF2FloatPropertyDescriptor && !Float.class.equals(dbPropertyType))
					|| (newPropertyDescriptor instanceof CF2StringPropertyDescriptor && !String.class.equals(dbPropertyType))) {
				throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_ChangedPropertyTypeDetails", property.getPropertyId(), dbPropertyType.getSimpleName(),
						newPropertyDescriptor.getClass().getSimpleName()));
			}
		}
	}

	/**
	 * Creates an object-level hide of a type group within the caller's transaction, unless a
	 * one-to-one link from or to this object requires the group's descriptor on that side.
	 */
	private HiddenPropertyGroup hideObjectPropertyGroup(Session session, CObject object, ClassPropertyGroup group) {
		group = session.load(ClassPropertyGroup.class, group.getId());
		object = session.load(CObject.class, object.getId());

		// скрываем только если нет осложняющих связей
		List fromLinks = session.createQuery("select distinct lnk.descriptorClassH from O2OLink lnk where (lnk.fromObject.id = :objectId)").setParameter("objectId", object.getId()).list();
		List toLinks = session.createQuery("select distinct lnk.descriptorClassH from O2OLink lnk where (lnk.toObject.id = :objectId)").setParameter("objectId", object.getId()).list();
		if (fromLinksDoesNotRequireGroup(fromLinks, group.getGroupDescriptorClass()) && toLinksDoesNotRequireGroup(toLinks, group.getGroupDescriptorClass())) {
			HiddenPropertyGroup hiddenPropertyGroup = new HiddenPropertyGroup();
			hiddenPropertyGroup.setClassGroup(group);
			hiddenPropertyGroup.setObject(object);
			session.save(hiddenPropertyGroup);
			return hiddenPropertyGroup;
		} else {
			throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantHidePropertyGroupInvalidLinks"));
		}
	}

	/**
	 * Creates an object-level hide of a type-parameter group, unless a link to this object's
	 * parameter requires the group's descriptor.
	 */
	private HiddenPropertyGroup hideObjectParameterPropertyGroup(Session session, CObject object, ClassParameterPropertyGroup group) {
		group = session.load(ClassParameterPropertyGroup.class, group.getId());
		object = session.load(CObject.class, object.getId());

		// Restricted to links whose target is both this object and the group's parameter.
		List toLinks = session.createQuery(
				"select distinct lnk.descriptorClassH from O2PLink lnk" + " where (lnk.toObject.id = :objectId) and (lnk.toParameter.id = :parameterId)")
				.setParameter("objectId", object.getId()).setParameter("parameterId", group.getBoundParameter().getId()).list();
		if (toLinksDoesNotRequireGroup(toLinks, group.getGroupDescriptorClass())) {
			HiddenPropertyGroup hiddenPropertyGroup = new HiddenPropertyGroup();
			hiddenPropertyGroup.setParameterGroup(group);
			hiddenPropertyGroup.setObject(object);
			session.save(hiddenPropertyGroup);
			return hiddenPropertyGroup;
		} else {
			throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantHidePropertyGroupInvalidLinks"));
		}

	}

	/**
	 * Appends rootClass and then, recursively, each child's subtree in preorder. Example: A with
	 * children B and C, where B has child D, gives [A, B, D, C], with sibling order taken from
	 * getChilds.
	 */
	private void createChildList(List<COClass> childList, COClass rootClass) {
		childList.add(rootClass);
		for (COClass child : rootClass.getChilds()) {
			createChildList(childList, child);
		}
	}

	/**
	 * Shared body of the typed public setters. It loads the property with a write lock, finds its
	 * owner from whichever group reference is set, checks that owner's lock, and writes all four
	 * typed columns at once, leaving every column not passed in as null.
	 */
	private void setPropertyValue(Long propertyId, Long valueLong, Boolean valueBoolean, String valueString, Double valueDouble) throws Throwable {
		checkMethodParameter(propertyId, "propertyId", "setPropertyValue");
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(conn -> conn.setAutoCommit(false));
			try {
				// PESSIMISTIC_WRITE takes a database row lock that is held until commit or
				// rollback, so concurrent writers of the same property wait for each other.
				CF2Property prop = ses.get(CF2Property.class, propertyId, LockMode.PESSIMISTIC_WRITE);
				if (prop == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindPropertyByIdError", propertyId));
				if (lockPlugin != null) {
					DBObject lockableObject = null;
					// Owners are tried in a fixed order (type, type-parameter, object,
					// object-parameter, hierarchy), and the first group reference that is set
					// decides the lock target.
					if (prop.getClassGroup() != null) {
						lockableObject = ((ClassPropertyGroup) prop.getClassGroup()).getBoundClass();
					} else if (prop.getClassParameterGroup() != null) {
						lockableObject = ((ClassParameterPropertyGroup) prop.getClassParameterGroup()).getBoundParameter().getParentClass();
					} else if (prop.getObjectGroup() != null) {
						lockableObject = ((ObjectPropertyGroup) prop.getObjectGroup()).getBoundObject();
					} else if (prop.getObjectParameterGroup() != null) {
						lockableObject = ((ObjectParameterPropertyGroup) prop.getObjectParameterGroup()).getBoundObject();
					} else if (prop.getHierarchyElementGroup() != null) {
						lockableObject = ((HierarchyElementPropertyGroup) prop.getHierarchyElementGroup()).getHierarchyElement();
					}

					if (!lockPlugin.isLockedByMyself(lockableObject)) {
						// The message key and the displayed name depend on the owner kind; an
						// owner that is neither an object nor a type is shown through its string
						// form.
						String resourceKey;
						String name;
						if (lockableObject instanceof CObject) {
							resourceKey = "PropertyProcessor_CantEditPropertyInUnlockedObject";
							name = DBUtils.fullObjectPath((CObject) lockableObject);
						} else if (lockableObject instanceof COClass) {
							resourceKey = "PropertyProcessor_CantEditPropertyInUnlockedType";
							name = ((COClass) lockableObject).getName();
						} else {
							resourceKey = "PropertyProcessor_CantEditPropertyInUnlockedObject";
							name = lockableObject + "";
						}
						throw new EDBLogicError(resourceBundle.getStringFormat(resourceKey, name));
					}
				}
				prop.setIntegerValue(valueLong);
				prop.setBooleanValue(valueBoolean);
				prop.setStringValue(valueString);
				prop.setFloatValue(valueDouble);
				ses.update(prop);
				tx.commit();
			} catch (Throwable ex) {
				tx.rollback();
				throw ex;
			}
		}
	}

	/**
	 * Shared body of the typed override setters. Within its own transaction it creates the
	 * object's override when none exists or updates the single existing one. The columns not
	 * passed in are stored as null, and duplicates roll back with an error.
	 */
	private void overridePropertyValue(CF2Property prop, CObject obj, Long valueLong, Boolean valueBoolean, String valueString, Double valueDouble) throws Throwable {
		checkPropertyAndObject(prop, obj);
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(conn -> conn.setAutoCommit(false));
			try {
				Long propertyId = prop.getId();
				prop = ses.get(CF2Property.class, propertyId);
				if (prop == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindPropertyByIdError", propertyId));

				Long objectId = obj.getId();
				obj = ses.get(CObject.class, objectId);
				if (obj == null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindObjectByIdError", objectId));
				if (lockPlugin != null) {
					if (!lockPlugin.isLockedByMyself(obj)) {
						throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantEditPropertyInUnlockedObject"));
					}
				}

				List lst = ses.createQuery("from PropertyOverride as po where po.property.id = :id1 and po.object.id = :id2").setParameter("id1", prop.getId()).setParameter("id2", obj.getId())
						.list();
				if (lst.isEmpty()) {
					PropertyOverride ovr = new PropertyOverride();
					ovr.setProperty(prop);
					ovr.setObject(obj);
					ovr.setBooleanValue(valueBoolean);
					ovr.setFloatValue(valueDouble);
					ovr.setIntegerValue(valueLong);
					ovr.setStringValue(valueString);
					ses.save(ovr);
				} else if (lst.size() == 1) {
					PropertyOverride ovr = (PropertyOverride) lst.get(0);
					ovr.setBooleanValue(valueBoolean);
					ovr.setFloatValue(valueDouble);
					ovr.setIntegerValue(valueLong);
					ovr.setStringValue(valueString);
					ses.update(ovr);
				} else
					throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_TooMoreOverridesError", propertyId, objectId));
				tx.commit();
			} catch (Throwable ex) {
				tx.rollback();
				throw ex;
			}
		}
	}

	/**
	 * Null checks for the property, the object and both ids; the error message names
	 * checkPropertyAndObject as the method.
	 */
	private void checkPropertyAndObject(CF2Property prop, CObject obj) throws Throwable {
		checkMethodParameter(prop, "property", "checkPropertyAndObject");
		checkMethodParameter(prop.getId(), "property.id", "checkPropertyAndObject");
		checkMethodParameter(obj, "object", "checkPropertyAndObject");
		checkMethodParameter(obj.getId(), "object.id", "checkPropertyAndObject");
	}

	/**
	 * Builds an unattached property holding only the descriptor's property id and its typed
	 * default; the caller sets the group reference and saves it. A descriptor of none of the four
	 * known kinds throws.
	 */
	private CF2Property createDefaultPropertyValue(CF2PropertyDescriptor dsk) throws Throwable {
		CF2Property result = new CF2Property();
		result.setPropertyId(dsk.getPropertyId());
		if (dsk instanceof CF2BooleanPropertyDescriptor) result.setBooleanValue(((CF2BooleanPropertyDescriptor) dsk).getDefaultValue());
		else if (dsk instanceof CF2IntegerPropertyDescriptor) result.setIntegerValue(((CF2IntegerPropertyDescriptor) dsk).getDefaultValue());
		else if (dsk instanceof CF2StringPropertyDescriptor) result.setStringValue(((CF2StringPropertyDescriptor) dsk).getDefaultValue());
		else if (dsk instanceof CF2FloatPropertyDescriptor)
			result.setFloatValue(((CF2FloatPropertyDescriptor) dsk).getDefaultValue());
		else
			throw new EDBLogicError(resourceBundle.getStringFormat("Property_UnknownPropertyDescriptorType", dsk.getClass().getName()));
		return result;
	}

	/**
	 * Returns false if any listed link descriptor is a one-to-one descriptor whose from side is
	 * the given group descriptor class. Class names that cannot be loaded are logged and skipped,
	 * and descriptors of other kinds are passed over. Example: a link whose from side is the
	 * group's descriptor class blocks the change; an empty list returns true.
	 */
	private boolean fromLinksDoesNotRequireGroup(List links, Class groupDescriptorClass) {
		Map<Class, LinkDescriptor> linkMap = dbConnector.getLinks();
		for (Object obj : links) {
			String linkDescClass = (String) obj;
			try {
				// Each stored name is resolved with Class.forName and looked up in the connector's
				// map of link descriptors.
				LinkDescriptor desc = linkMap.get(Class.forName(linkDescClass));
				if (desc instanceof O2OLinkDescriptor) {
					O2OLinkDescriptor o2OLinkDescriptor = (O2OLinkDescriptor) desc;
					if (groupDescriptorClass.equals(o2OLinkDescriptor.getFromObject())) {
						return false;
					}
				}
			} catch (ClassNotFoundException e) {
				log.warn("{}\n{}", resourceBundle.getStringFormat("Link_DescClassNotFoundError", linkDescClass), LoggingUtils.dumpThrowable(e));
			}
		}
		return true;
	}

	/**
	 * Mirror of the from-side check: returns false when a one-to-one descriptor in the list has
	 * the group descriptor class as its to side; an empty list returns true.
	 */
	private boolean toLinksDoesNotRequireGroup(List links, Class groupDescriptorClass) {
		Map<Class, LinkDescriptor> linkMap = dbConnector.getLinks();
		for (Object obj : links) {
			String linkDescClass = (String) obj;
			try {
				LinkDescriptor desc = linkMap.get(Class.forName(linkDescClass));
				if (desc instanceof O2OLinkDescriptor) {
					O2OLinkDescriptor o2OLinkDescriptor = (O2OLinkDescriptor) desc;
					if (groupDescriptorClass.equals(o2OLinkDescriptor.getToObject())) {
						return false;
					}
				}
			} catch (ClassNotFoundException e) {
				log.warn("{}\n{}", resourceBundle.getStringFormat("Link_DescClassNotFoundError", linkDescClass), LoggingUtils.dumpThrowable(e));
			}
		}
		// проверка пройдена
		return true;
	}

	/**
	 * Stores a value in the column for the descriptor's type. Only the exact wrapper type or null
	 * is accepted: Boolean, Double for float, Long for integer, String. For example, an Integer 5
	 * for an integer descriptor is rejected, and the message shows it as "5: java.lang.Integer".
	 */
	private void setPropertyValue(CF2Property property, CF2PropertyDescriptor desc, Object value) {
		if (desc instanceof CF2BooleanPropertyDescriptor && (value instanceof Boolean || value == null)) property.setBooleanValue((Boolean) value);
		else if (desc instanceof CF2FloatPropertyDescriptor && (value instanceof Double || value == null)) property.setFloatValue((Double) value);
		else if (desc instanceof CF2IntegerPropertyDescriptor && (value instanceof Long || value == null)) property.setIntegerValue((Long) value);
		else if (desc instanceof CF2StringPropertyDescriptor && (value instanceof String || value == null)) property.setStringValue(((String) value));
		else {
			// Renders the value with its runtime class for the message; a null value renders as
			// just "null".
			String valueAsString = value + (value != null ? ": " + value.getClass().getName() : "");
			System.out.println("propId = " + property.getPropertyId() + " desc = " + property.getPropertyDescriptor());
			throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_IllegalValueTypeForProperty", property.getPropertyDescriptor().getName(), property.getId(),
					desc.getClass().getSimpleName(), valueAsString));
		}
	}

	/**
	 * Same type rules as the property setter, applied to an override's columns; the message takes
	 * the descriptor name and id from the property the override belongs to.
	 */
	private void setPropertyOverrideValue(PropertyOverride override, CF2PropertyDescriptor desc, Object value) {
		if (desc instanceof CF2BooleanPropertyDescriptor && (value instanceof Boolean || value == null)) override.setBooleanValue((Boolean) value);
		else if (desc instanceof CF2FloatPropertyDescriptor && (value instanceof Double || value == null)) override.setFloatValue((Double) value);
		else if (desc instanceof CF2IntegerPropertyDescriptor && (value instanceof Long || value == null)) override.setIntegerValue((Long) value);
		else if (desc instanceof CF2StringPropertyDescriptor && (value instanceof String || value == null)) override.setStringValue(((String) value));
		else {
			String valueAsString = value + (value != null ? ": " + value.getClass().getName() : "");
			CF2Property property = override.getProperty();
			throw new EDBLogicError(resourceBundle.getStringFormat("PropertyProcessor_IllegalValueTypeForProperty", property.getPropertyDescriptor().getName(), property.getId(),
					desc.getClass().getSimpleName(), valueAsString));
		}
	}

	// TODO для списка создавать дефолтные списки???????
	private void addNewProperty(Session session, PropertyGroupDescriptor groupDescriptor, CF2PropertyDescriptor propertyDesc) throws Throwable {
		log.debug(resourceBundle.getStringFormat("PropertyProcessor_AddNewPropertyToGroup", propertyDesc.getPropertyId(), propertyDesc.getName(), groupDescriptor.getName()));

		List<PropertyGroup> propertyGroups = new ArrayList<>();
		if (groupDescriptor instanceof ParameterPropertyGroupDescriptor) {
			// Нужно найти все классы и объекты с имеющимся дескриптором и добавить
			// классы
			List<PropertyGroup> classParameterGroups = session
					.createQuery("FROM ClassParameterPropertyGroup where group_class=:className", PropertyGroup.class)
					.setParameter("className", groupDescriptor.getClass().getName()).getResultList();
			propertyGroups.addAll(classParameterGroups);
			// объекты
			List<PropertyGroup> objectParameterGroups = session
					.createQuery("FROM ObjectParameterPropertyGroup where group_class=:className", PropertyGroup.class)
					.setParameter("className", groupDescriptor.getClass().getName()).getResultList();
			propertyGroups.addAll(objectParameterGroups);
		} else if (groupDescriptor instanceof ObjectPropertyGroupDescriptor) {
			// Нужно найти все классы и объекты с имеющимся дескриптором и добавить
			// классы
			List<PropertyGroup> classGroups = session.createQuery("FROM ClassPropertyGroup where group_class=:className", PropertyGroup.class)
					.setParameter("className", groupDescriptor.getClass().getName()).getResultList();
			propertyGroups.addAll(classGroups);
			// объекты
			List<PropertyGroup> objectGroups = session.createQuery("FROM ObjectPropertyGroup where group_class=:className", PropertyGroup.class)
					.setParameter("className", groupDescriptor.getClass().getName()).getResultList();
			propertyGroups.addAll(objectGroups);
			// элементы иерархии
			List<PropertyGroup> hierarchyGroups = session.createQuery("FROM HierarchyElementPropertyGroup where group_class=:className", PropertyGroup.class)
					.setParameter("className", groupDescriptor.getClass().getName()).getResultList();
			propertyGroups.addAll(hierarchyGroups);
		} else {
			log.warn(resourceBundle.getStringFormat("PropertyGroup_UnknownPropertyGroupDescriptorType", groupDescriptor.getClass().getName()));
			return;
		}
		log.trace(resourceBundle.getStringFormat("PropertyProcessor_PropertyGroupsToRefreshCount", propertyGroups.size()));
		// Для каждого объекта добавить
		Transaction transaction = session.beginTransaction();
		session.doWork(conn -> conn.setAutoCommit(false));
		try {
			for (PropertyGroup group : propertyGroups) {
				CF2Property property = createDefaultPropertyValue(propertyDesc);
				// The group's runtime kind picks which of the property's group references is set.
				if (group instanceof ClassParameterPropertyGroup) {
					property.setClassParameterGroup(group);
				} else if (group instanceof ClassPropertyGroup) {
					property.setClassGroup(group);
				} else if (group instanceof ObjectParameterPropertyGroup) {
					property.setObjectParameterGroup(group);
				} else if (group instanceof ObjectPropertyGroup) {
					property.setObjectGroup(group);
				} else if (group instanceof HierarchyElementPropertyGroup) {
					property.setHierarchyElementGroup(group);
				} else {
					log.warn(resourceBundle.getStringFormat("PropertyGroup_UnknownPropertyGroupDescriptorType", group.getClass().getName()));
					return;
				}
				session.save(property);
			}
			transaction.commit();
		} catch (Throwable th) {
			transaction.rollback();
			throw th;
		}
	}

	/**
	 * Deletes every stored property with this property id from every group of the descriptor,
	 * together with its overrides. The matching ids are selected first, then deleted in chunks
	 * inside one transaction.
	 */
	private void deleteProperty(Session session, PropertyGroupDescriptor desc, Integer propertyId) throws Throwable {
		log.trace(resourceBundle.getStringFormat("PropertyProcessor_DeleteAllProperties", propertyId, desc.getName()));

		String classPropertyGroupFieldName = null, objectPropertyGroupFieldName = null;
		String classGroupTableName = null, objectGroupTableName = null;

		// The HQL field and entity names differ between object and parameter descriptors, so they
		// are chosen here and spliced into the query below.
		if (desc instanceof ObjectPropertyGroupDescriptor) {
			classPropertyGroupFieldName = "classGroup";
			objectPropertyGroupFieldName = "objectGroup";
			classGroupTableName = "ClassPropertyGroup";
			objectGroupTableName = "ObjectPropertyGroup";
		} else if (desc instanceof ParameterPropertyGroupDescriptor) {
			classPropertyGroupFieldName = "classParameterGroup";
			objectPropertyGroupFieldName = "objectParameterGroup";
			classGroupTableName = "ClassParameterPropertyGroup";
			objectGroupTableName = "ObjectParameterPropertyGroup";
		} else {
			log.warn(resourceBundle.getStringFormat("PropertyGroup_UnknownPropertyGroupDescriptorType", desc.getClass().getName()));
		}

		// Matches properties with the given property id whose type-level, object-level or
		// hierarchy group has the descriptor's class name.
		String propertyIdQuery = "select prop.id from CF2Property prop" + " where prop.propertyId=:propertyId and"
				+ " ((prop. "+classPropertyGroupFieldName+" in (select cgt.id from "+classGroupTableName+" cgt "
				+"           where cgt.groupDescriptorClassH=:groupClass))" + " or (prop."+objectPropertyGroupFieldName+" in " + " (select ogt.id from "+objectGroupTableName+" ogt "
				+"           where ogt.groupDescriptorClassH=:groupClass))"
				+ " or (prop.hierarchyElementGroup in (select hgt.id from HierarchyElementPropertyGroup hgt where hgt.groupDescriptorClassH=:groupClass)))";
		List propertyIds = session.createQuery(propertyIdQuery).setParameter("propertyId", propertyId).setParameter("groupClass", desc.getClass().getName()).list();

		Transaction transaction = session.beginTransaction();
		session.doWork(conn -> conn.setAutoCommit(false));
		try {
			// удаляем порциями по length идентификаторов
			int length = 100;
			for (int i=0;i<propertyIds.size();i+=length) {
				List propertyIdSubList = new ArrayList(length);
				int j = i;
				for (; j<i+length && j < propertyIds.size();j++) {
					propertyIdSubList.add(propertyIds.get(j));
				}
				// After the inner loop, j is one past the last index copied, so j-1 is the last
				// index in this chunk.
				log.trace("Обрабатываем свойства с № {} до {}",i,j-1);

				// Overrides reference the properties, so they are deleted before the properties in
				// each chunk.
				session.createQuery("delete from PropertyOverride  where property.id in (:propertyIds)").setParameterList("propertyIds",propertyIdSubList).executeUpdate();
				session.createQuery("delete from CF2Property where id in (:propertyIds)").setParameterList("propertyIds",propertyIdSubList).executeUpdate();
			}
			transaction.commit();
		} catch (Throwable th) {
			transaction.rollback();
			throw th;
		}

	}

	/**
	 * Returns any one stored group of the descriptor, class groups before object groups and object
	 * groups before hierarchy element groups, or null when none exist.
	 */
	private PropertyGroup getPropertyGroup(PropertyGroupDescriptor pgd, Session session) {
		if (pgd instanceof ObjectPropertyGroupDescriptor) {
			List<PropertyGroup> list = session.createQuery("from ClassPropertyGroup cpg where cpg.groupDescriptorClassH = :name", PropertyGroup.class)
					.setParameter("name", pgd.getClass().getName()).getResultList();
			if (!list.isEmpty()) {
				return list.get(0);
			}
			list = session.createQuery("from ObjectPropertyGroup cpg where cpg.groupDescriptorClassH = :name", PropertyGroup.class).setParameter("name", pgd.getClass().getName())
					.getResultList();
			if (!list.isEmpty()) {
				return list.get(0);
			}
			list = session.createQuery("from HierarchyElementPropertyGroup cpg where cpg.groupDescriptorClassH = :name", PropertyGroup.class).setParameter("name", pgd.getClass().getName())
					.getResultList();
			if (!list.isEmpty()) {
				return list.get(0);
			}
			return null;
		} else if (pgd instanceof ParameterPropertyGroupDescriptor) {
			List<PropertyGroup> list = session.createQuery("from ClassParameterPropertyGroup cpg where cpg.groupDescriptorClassH = :name", PropertyGroup.class)
					.setParameter("name", pgd.getClass().getName()).getResultList();
			if (!list.isEmpty()) {
				return list.get(0);
			}
			list = session.createQuery("from ObjectParameterPropertyGroup cpg where cpg.groupDescriptorClassH = :name", PropertyGroup.class)
					.setParameter("name", pgd.getClass().getName()).getResultList();
			if (!list.isEmpty()) {
				return list.get(0);
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * True when any hide record in the set points at this type group by id; a null group or a null
	 * set counts as not hidden.
	 */
	private boolean isHidden(ClassPropertyGroup propertyGroup, Set<HiddenPropertyGroup> hiddenPropertyGroups) {
		if (propertyGroup == null || hiddenPropertyGroups == null) {
			return (false);
		}

		for (HiddenPropertyGroup hiddenPropertyGroup : hiddenPropertyGroups) {
			if (hiddenPropertyGroup.getClassGroup().getId().equals(propertyGroup.getId())) {
				return (true);
			}
		}

		return (false);
	}

	/**
	 * Parameter-group form of isHidden, comparing each record's parameter group id with the
	 * group's id.
	 */
	private boolean isHidden(ClassParameterPropertyGroup propertyGroup, Set<HiddenPropertyGroup> hiddenPropertyGroups) {
		if (propertyGroup == null || hiddenPropertyGroups == null) {
			return (false);
		}

		for (HiddenPropertyGroup hiddenPropertyGroup : hiddenPropertyGroups) {
			if (hiddenPropertyGroup.getParameterGroup().getId().equals(propertyGroup.getId())) {
				return (true);
			}
		}

		return (false);
	}

	/**
	 * Id-set form used by getParameterPropertyGroupsinSession; an empty set short-circuits to not
	 * hidden.
	 */
	private boolean isHiddenID(ClassParameterPropertyGroup propertyGroup, Set<Long> hiddenGroupIds) {
		if (propertyGroup == null || hiddenGroupIds.isEmpty()) {
			return (false);
		}

		return hiddenGroupIds.contains(propertyGroup.getId());
	}

	/**
	 * Null check for the create paths; the message is the create-group error text, a space, and
	 * the cannot-be-null text naming the parameter.
	 */
	private void checkCreateObjectParameter(Object parameter, String parameterName) throws EDBLogicError {
		if (parameter == null) {
			throw new EDBLogicError(
					resourceBundle.getString("PropertyProcessor_CreatePropertyGroupError") + " " + resourceBundle.getStringFormat("CantBeNull", parameterName));
		}
	}

	/**
	 * Null check for general methods; the message template receives the method name and the
	 * cannot-be-null text naming the parameter.
	 */
	private void checkMethodParameter(Object parameter, String parameterName, String methodName) throws EDBLogicError {
		if (parameter == null) {
			throw new EDBLogicError(
					resourceBundle.getStringFormat("Processors_IllegalMethodParametersError", methodName, resourceBundle.getStringFormat("CantBeNull", parameterName)));
		}
	}

	/**
	 * Quick insert of a type-level parameter group within the caller's transaction. It checks for
	 * nulls and the parent type's lock, but not for duplicates. Non-null map entries replace
	 * defaults and null entries keep them. The saved group is returned by loading its id.
	 */
	@Override
	public ClassParameterPropertyGroup addClassParameterPropertyGroupInTransactionContextQuickly(Session session, Parameter parameter, ParameterPropertyGroupDescriptor desc,
			Map<Integer, Object> values) throws Throwable {
		// FIXME TODO.. поработать над проверками/валидацией....
		checkCreateObjectParameter(parameter, "parameter");
		checkCreateObjectParameter(desc, "groupDescriptor");
		if (lockPlugin != null) {
			if (!lockPlugin.isLockedByMyself(parameter.getParentClass())) {
				throw new EDBLogicError(resourceBundle.getString("PropertyProcessor_CantAddPropertyGroupToUnlockedType"));
			}
		}
		ClassParameterPropertyGroup grp = new ClassParameterPropertyGroup();
		grp.setBoundParameter(parameter);
		grp.setGroupDescriptorClass(desc.getClass());
		session.save(grp);

		// TODO: мб перепроверить на подключение его к объектам и проверку уникальности?
		for (CF2PropertyDescriptor dsk : desc.getProperties().values()) {
			CF2Property prop = createDefaultPropertyValue(dsk);
			prop.setClassParameterGroup(grp);
			if (values != null && values.get(dsk.getPropertyId()) != null) setPropertyValue(prop, dsk, values.get(dsk.getPropertyId()));
			session.save(prop);
		}

		// session.load returns the entity for the id just saved, and the caller's commit makes the
		// rows durable.
		return session.load(ClassParameterPropertyGroup.class, grp.getId());
	}
}
