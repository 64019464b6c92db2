/*
 * Creates, updates, deletes and copies class parameters through Hibernate sessions taken from the
 * IDBObjects connector, and works out which parameters a class or object effectively has once
 * hidden ones are removed. Each change first checks that the parent class is locked by the current
 * user, but only when a lock plugin is present. It also checks that the tag suffix is unique along
 * the class's parent chain. Self-managed changes run in a transaction with autocommit turned off,
 * and any failure is rolled back and rethrown. Methods named "InSessionContext" or
 * "InTransactionContext" work on the caller's session; the others open and close their own.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import org.hibernate.Hibernate;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.Transaction;

import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.locks.ILockPlugin;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2Property;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroupDescriptor;

public class ParameterProcessor implements IParameterProcessor {

	/**
	 * Supplies sessions and property group descriptors, plus the link and property processors that
	 * deleteParameter hands dependent rows to.
	 */
	private final IDBObjects m_dbConnector;
	/**
	 * May be null, in which case every lock check is skipped and any class can be changed.
	 */
	private final ILockPlugin m_lockPlugin;
	private final IResourceBundleWrapper m_resourceBundle = ResourcesStorage.getBundle(this.getClass());

	public ParameterProcessor(IDBObjects dbConenctor, ILockPlugin lockPlugin) {
		this.m_lockPlugin = lockPlugin;
		this.m_dbConnector = dbConenctor;
	}

	/**
	 * Opens its own session, closed on return, and delegates to addParameterInSessionContext,
	 * returning only the new id.
	 */
	@Override
	public Long addParameter(Long classId, ParameterType type, ParameterOrigin origin, String name,
			 String suffix, String description) throws Throwable {
		checkCreateObjectParameter(name, "name");
		checkCreateObjectParameter(type, "type");
		checkCreateObjectParameter(origin, "origin");
		checkCreateObjectParameter(classId, "classid");

		DBUtils.checkConnection(m_dbConnector);

		try (Session ses = m_dbConnector.getSession()) {
			Parameter parameter = addParameterInSessionContext(ses, classId, type, origin, name, suffix, description);
			return parameter.getId();
		}
	}

	/**
	 * Begins and commits its own transaction on the given session, so the parameter is already
	 * committed when returned.
	 */
	@Override
	public Parameter addParameterInSessionContext(Session session, Long classId, ParameterType type, ParameterOrigin origin, String name,
												  String suffix, String description) throws Throwable {
		checkCreateObjectParameter(name, "name");
		checkCreateObjectParameter(type, "type");
		checkCreateObjectParameter(origin, "origin");
		checkCreateObjectParameter(classId, "classid");

		COClass parentClass = session.load(COClass.class, classId);
		if (parentClass == null)
			throw new EDBLogicError(m_resourceBundle.getStringFormat("CantFindTypeByIdError", classId));

		if (m_lockPlugin != null) {
			if (!m_lockPlugin.isLockedByMyself(parentClass))
				throw new EDBLogicError(m_resourceBundle.getString("ParameterProcessor_CantAddParameterToUnlockedType"));
		}

		// A null id exempts no existing parameter, so any equal suffix in the class or its
		// ancestors is rejected.
		checkSuffixIsUnique(parentClass, suffix, null);

		Transaction tx = session.beginTransaction();
		// Autocommit is turned off on the underlying JDBC connection so the insert waits for the
		// explicit commit or rollback.
		session.doWork(connection -> {
			connection.setAutoCommit(false);
		});
		try {
			Parameter par = new Parameter();
			par.setName(name);
			par.setOrigin(origin);
			par.setType(type);
			par.setDescription(description);
			par.setParentClass(parentClass);
			par.setTagSuffix(suffix);

			session.save(par);
			tx.commit();

			// Reloads the saved parameter and refreshes the parent so the class's parameter set
			// includes the new one for later suffix checks and getActualParameters calls.
			par = session.load(Parameter.class, par.getId());
			session.refresh(parentClass);
			return par;
		} catch (Throwable ex) {
			tx.rollback();
			throw ex;
		}
	}

	/**
	 * Saves inside the caller's transaction without beginning, committing or rolling back
	 * anything, so the caller decides whether the insert persists.
	 */
	@Override
	public Parameter addParameterInTransactionContext(Session session, Long classId, ParameterType type, ParameterOrigin origin, String name,
													  String suffix, String description) throws Throwable {
		checkCreateObjectParameter(name, "name");
		checkCreateObjectParameter(type, "type");
		checkCreateObjectParameter(origin, "origin");
		checkCreateObjectParameter(classId, "classid");

		COClass parentClass = session.get(COClass.class, classId);
		if (parentClass == null)
			throw new EDBLogicError(m_resourceBundle.getStringFormat("CantFindTypeByIdError", classId));

		if (m_lockPlugin != null) {
			if (!m_lockPlugin.isLockedByMyself(parentClass))
				throw new EDBLogicError(m_resourceBundle.getString("ParameterProcessor_CantAddParameterToUnlockedType"));
		}

		Parameter par = new Parameter();
		par.setName(name);
		par.setOrigin(origin);
		par.setType(type);
		par.setDescription(description);
		par.setParentClass(parentClass);
		par.setTagSuffix(suffix);

		session.save(par);
		session.refresh(parentClass);
		return par;
	}


	/**
	 * Every argument is required here, including the suffix, whereas the add methods accept a null
	 * suffix.
	 */
	@Override
	public void updateParameter(Long parameterId, ParameterType newType, ParameterOrigin newOrigin, String newName, String newSuffix, String newDescription)
			throws Throwable {
		checkCreateObjectParameter(newName, "name");
		checkCreateObjectParameter(newType, "type");
		checkCreateObjectParameter(newOrigin, "origin");
		checkCreateObjectParameter(newSuffix, "newSuffix");
		checkCreateObjectParameter(parameterId, "parameterId");
		DBUtils.checkConnection(m_dbConnector);

		try (Session ses = m_dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(connection -> {
				connection.setAutoCommit(false);
			});
			try {
				// PESSIMISTIC_WRITE locks the parameter row until commit or rollback, so a
				// concurrent update or delete of the same parameter waits.
				Parameter par = ses.get(Parameter.class, parameterId, LockMode.PESSIMISTIC_WRITE);
				if (par == null)
					throw new EDBLogicError(m_resourceBundle.getStringFormat("CantFindParameterByIdError", parameterId));

				if (m_lockPlugin != null) {
					if (!m_lockPlugin.isLockedByMyself(par.getParentClass()))
						throw new EDBLogicError(
								m_resourceBundle.getString("ParameterProcessor_CantModifyParameterInUnlockedType"));
				}

				// Passing the parameter's own id lets it keep its current suffix, while a clash
				// with any other parameter up the chain still fails.
				checkSuffixIsUnique(par.getParentClass(), newSuffix, par.getId());

				// Raw list because class-level and object-level groups are different types; both
				// are handled below as PropertyGroup.
				List groups = new ArrayList();
				Set<ClassParameterPropertyGroup> classGroups = par.getClassPropertyGroups();
				List<ObjectParameterPropertyGroup> objectGroups = ses
						.createQuery("from ObjectParameterPropertyGroup oppg where oppg.boundParameter.id=:id")
						.setParameter("id", par.getId()).list();
				groups.addAll(classGroups);
				groups.addAll(objectGroups);

				// Only a type or origin change can make existing bindings invalid; name,
				// description and suffix edits skip the descriptor check.
				boolean parTypeChanged = !newType.equals(par.getType()) || !newOrigin.equals(par.getOrigin());

				// The new values are set before the check because canBeBoundTo inspects the
				// modified parameter; a failed check throws, so the rollback discards them.
				par.setName(newName);
				par.setDescription(newDescription);
				par.setOrigin(newOrigin);
				par.setType(newType);
				par.setTagSuffix(newSuffix);

				if (parTypeChanged) {
					boolean allOK = true;
					Map<Class, PropertyGroupDescriptor> allGroups = m_dbConnector.getPropertyGroups();
					// Stops at the first group whose descriptor, looked up by the group's
					// descriptor class, rejects the changed parameter.
					for (Iterator it = groups.iterator(); it.hasNext() && allOK;) {
						PropertyGroup group = (PropertyGroup) it.next();
						ParameterPropertyGroupDescriptor desc = (ParameterPropertyGroupDescriptor) allGroups
								.get(group.getGroupDescriptorClass());
						allOK = desc.canBeBoundTo(par);
					}

					if (!allOK)
						throw new EDBLogicError(
								m_resourceBundle.getString("ParameterProcessor_LinksWillInvalidAfterModify"));
				}
				tx.commit();
			} catch (Throwable ex) {
				tx.rollback();
				throw ex;
			}
		}
	}

	/**
	 * Dependent data goes first, in this order: hidden status rows, object-to-parameter links,
	 * property overrides, hidden property groups, object property groups; the parameter row is
	 * deleted last.
	 */
	@Override
	public void deleteParameter(Long parameterId) throws Throwable {
		if (parameterId == null)
			throw new EDBLogicError(m_resourceBundle.getString("ParameterProcessor_DeletingParameterUndefined"));

		DBUtils.checkConnection(m_dbConnector);
		try (Session ses = m_dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(connection -> {
				connection.setAutoCommit(false);
			});
			try {
				Parameter par =  ses.get(Parameter.class, parameterId, LockMode.PESSIMISTIC_WRITE);
				if (par == null)
					throw new EDBLogicError(m_resourceBundle.getStringFormat("CantFindParameterByIdError", parameterId));

				if (m_lockPlugin != null) {
					if (!m_lockPlugin.isLockedByMyself(par.getParentClass()))
						throw new EDBLogicError(
								m_resourceBundle.getString("ParameterProcessor_CantDeleteParameterInUnlockedType"));
				}

				// Plain SQL on the session's own connection, so the delete is part of this
				// transaction.
				deleteHiddenParameterStatusInSessionContext(ses, par);

				List links = ses.createQuery("from O2PLink l where l.toParameter.id=:id").setParameter("id", par.getId())
						.list();
				for (Object obj : links) {
					O2PLink link = (O2PLink) obj;
					m_dbConnector.getLinkProcessor().deleteObjectToParameterLink(link.getId());
				}

				// deleting overrides of properties that belong to the parameter's class groups
				ses.createQuery("delete from PropertyOverride where property in ("
						+ "select pr.id from CF2Property pr where pr.classParameterGroup.id in ("
						+ "select cppg.id from ClassParameterPropertyGroup cppg where cppg.boundParameter.id=:id"
						+ "))").setParameter("id", par.getId()).executeUpdate();

				// Removes hidden markers for the class property groups bound to this parameter.
				ses.createQuery(
						"delete from HiddenPropertyGroup where parameterGroup in " + "(from ClassParameterPropertyGroup cpg where cpg.boundParameter.id=:id)")
						.setParameter("id", parameterId).executeUpdate();

				List objectsGroups = ses
						.createQuery("from ObjectParameterPropertyGroup grps where grps.boundParameter.id=:parId")
						.setParameter("parId", par.getId()).list();
				for (Object obj : objectsGroups) {
					ObjectParameterPropertyGroup grp = (ObjectParameterPropertyGroup) obj;
					m_dbConnector.getPropertyProcessor().deleteObjectPropertyGroup(grp.getId());
				}

				// Deleted only after the dependent rows above are gone.
				ses.delete(par);
				tx.commit();
			} catch (Throwable ex) {
				tx.rollback();
				throw ex;
			}
		}
	}

	/**
	 * Runs plain JDBC through doWork, inside whatever transaction the session has open; par must
	 * have an id, since the Long is unboxed for setLong.
	 */
	@Override
	public void deleteHiddenParameterStatusInSessionContext(Session session, Parameter par) throws SQLException {
		session.doWork(connection -> {
			try (PreparedStatement ps = connection
					.prepareStatement("delete from hidden_parameters where parameter_id=?")){
				ps.setLong(1, par.getId());
				ps.executeUpdate();
			}
		});
	}

	/**
	 * Only the class's own hidden set is applied here, with no object-level hiding.
	 */
	@Override
	public List<Parameter> getAllClassActualParameters(COClass coClass) {
		return getActualParameters(coClass, coClass.getHiddenParameters());
	}

	/**
	 * Loads the object in a short session and evaluates it there, so its lazy associations can be
	 * navigated.
	 */
	@Override
	public List<Parameter> getAllObjectActualParameters(Long objectId) {
		try(Session ses = m_dbConnector.getSession()){
			return getAllObjectActualParameters(ses.load(CObject.class, objectId));
		}
	}

	/**
	 * Hides the union of the object's and its class's hidden parameters, skipping either set when
	 * it is null, from the parameters of the class and its ancestors.
	 */
	@Override
	public List<Parameter> getAllObjectActualParameters(CObject object) {
		final COClass objClass = object.getHierarchyElement().getElementClass();
		Set<Parameter> allHiddenParameters = new HashSet<>();

		Set<Parameter> hiddenParameters = object.getHiddenParameters();
		if (hiddenParameters != null)
			allHiddenParameters.addAll(hiddenParameters);

		Set<Parameter> classHiddenParameters = objClass.getHiddenParameters();
		if(classHiddenParameters != null)
			allHiddenParameters.addAll(classHiddenParameters);

		return getActualParameters(objClass, allHiddenParameters);
	}

	/**
	 * Each parameter is copied in its own transaction, so one failure loses only that copy.
	 * Failures are keyed by source id and successes by the new copy's id. A missing target or an
	 * unknown source id throws out of the whole call, leaving earlier copies committed.
	 */
	@Override
	public CopyParametersResult copyParameters(Collection<Long> parameterIds, COClass targetType) {
		Map<Long, Throwable> parametersErrors = new HashMap<>();
		Set<Long> addedParameters = new HashSet<>();


		try(Session session = m_dbConnector.getSession()) {
			Long targetTypeID = targetType.getId();
			// Reloaded by id so the target and its parameter set belong to this session.
			targetType = session.get(COClass.class, targetTypeID);
			if (targetType == null)
				throw new EDBLogicError(m_resourceBundle.getStringFormat("CantFindTypeByIdError", targetTypeID));

			for (Long parameterId : parameterIds) {
				Parameter parameter = session.get(Parameter.class, parameterId);
				if (parameter == null) {
					throw new EDBLogicError(m_resourceBundle.getStringFormat("CantFindParameterByIdError", parameterId));
				}
				Parameter copy = parameter.createCopy();
				Transaction transaction = session.beginTransaction();
				session.doWork(connection -> {
					connection.setAutoCommit(false);
				});
				try {
					copy.setParentClass(targetType);
					// Checked against the target and its ancestors, including copies added earlier
					// in this loop.
					checkSuffixIsUnique(targetType, copy.getTagSuffix(), null);
					// Properties are saved before their group, and groups before the copied
					// parameter that owns them.
					for (ClassParameterPropertyGroup propertyGroup : copy.getClassPropertyGroups()) {
						for (CF2Property property : propertyGroup.getProperties())
							session.save(property);
						session.save(propertyGroup);
					}
					session.save(copy);
					// The target's parameter set is inverse and is not refreshed by save, so the copy
					// is put there by hand and the next copy's suffix is checked against it too.
					targetType.getParameters().add(copy);
					transaction.commit();
					// Only a committed copy counts as added.
					addedParameters.add(copy.getId());
				} catch (Throwable throwable) {
					transaction.rollback();
					// Entities of the failed copy must not stay in the session and be flushed with
					// the next one, so the session is cleared and the target (without the copy) read
					// again.
					session.clear();
					targetType = session.get(COClass.class, targetTypeID);
					parametersErrors.put(parameterId, throwable);
				}
			}
		}
		return new CopyParametersResult(parametersErrors, addedParameters);
	}

	/**
	 * A null object gives an empty set; otherwise the object is reloaded by id in a fresh session.
	 */
	@Override
	public Set<Parameter> getObjectHiddenParameters(CObject object) {
		if (object == null)
			return new HashSet<>();

		try(Session session = m_dbConnector.getSession()){
			object = session.load(CObject.class, object.getId());
			return getObjectHiddenParametersInSessionContext(object);
		}
	}

	@Override
	public Set<Parameter> getObjectHiddenParametersInSessionContext(CObject object) {
		if (object == null)
			return new HashSet<>();

		Set<Parameter> hiddenParameters = new HashSet<>();

		// adding hidden parameter from object
		Set<Parameter> objectHiddenParameters = object.getHiddenParameters();
		if (objectHiddenParameters != null) {
			// Forces the lazy set to load so the copied elements are complete even after the
			// session closes.
			Hibernate.initialize(objectHiddenParameters);
			hiddenParameters.addAll(objectHiddenParameters);
		}

		// add to hidden parameters hidden parameter from it's class
		Set<Parameter> classHiddenParameters = object.getHierarchyElement().getElementClass().getHiddenParameters();
		if(classHiddenParameters != null) {
			Hibernate.initialize(classHiddenParameters);
			hiddenParameters.addAll(classHiddenParameters);
		}

		return hiddenParameters;
	}

	/**
	 * Compares ids rather than instances, so a parameter loaded in another session still matches;
	 * opens a new session on every call.
	 */
	@Override
	public boolean isParameterHidden(CObject object, Parameter parameter) {
		Set<Parameter> objectHiddenParameters = getObjectHiddenParameters(object);
		for (Parameter par : objectHiddenParameters) {
			if (parameter.getId().equals(par.getId()))
				return true;
		}
		return false;
	}

	@Override
	public boolean isParameterHiddenInSessionContext(CObject object, Parameter parameter) {
		Set<Parameter> objectHiddenParameters = getObjectHiddenParametersInSessionContext(object);
		for (Parameter par : objectHiddenParameters) {
			if (parameter.getId().equals(par.getId()))
				return true;
		}
		return false;
	}

	/**
	 * Pushes the class chain leaf first and pops it root first, so ancestors' parameters come
	 * before descendants'. For C extends B extends A, it pushes C, B, A, pops A, B, C, and returns
	 * A's, then B's, then C's parameters.
	 */
	private List<Parameter> getActualParameters(COClass cls, Set<Parameter> hiddenParameters) {
		List<Parameter> parameters = new ArrayList<>();
		Stack<COClass> classStack = new Stack<>();

		while (cls != null){
			classStack.push(cls);
			cls = cls.getParent();
		}

		while (!classStack.empty()) {
			cls = classStack.pop();
			for (Parameter par : cls.getParameters())
				if (!hiddenParameters.contains(par))
					parameters.add(par);
		}

		return parameters;
	}

	/**
	 * The message joins the general creation error with the null field's name; update methods use
	 * it as well.
	 */
	private void checkCreateObjectParameter(Object parameter, String parameterName) throws EDBLogicError {
		if (parameter == null)
			throw new EDBLogicError(m_resourceBundle.getString("ParameterProcessor_ParameterCreateError") + ' ' +
					m_resourceBundle.getStringFormat("CantBeNull", parameterName));
	}

	/**
	 * A suffix clashes with any parameter in the class or its ancestors unless that parameter's id
	 * equals id. A null newSuffix never equals an existing suffix, so it always passes. For
	 * example, updating parameter 7 to its own suffix passes, while parameter 9 in the parent with
	 * that suffix throws with 9's name and the parent's name.
	 */
	private void checkSuffixIsUnique(COClass parentClass, String newSuffix, Long id) {
		while (parentClass != null) {
			for (Parameter par : parentClass.getParameters())
				if (par.getTagSuffix().equals(newSuffix) && (id == null || !Objects.equals(par.getId(), id)))
					throw new EDBLogicError(m_resourceBundle.getStringFormat("ParameterProcessor_DuplicateParameterSuffix", par.getName(), parentClass.getName()));
			parentClass = parentClass.getParent();
		}
	}
}
