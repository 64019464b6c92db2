/*
 * Creates, edits, moves and deletes type records (COClass) through Hibernate, and hides or shows a
 * parameter for a type through rows of the hidden_parameters table. Adding a type runs through
 * three layers: an outer method checks arguments and owns the session, a session-context method
 * owns a transaction that it commits, or rolls back and rethrows on any Throwable, and a
 * transaction-context method works inside the caller's transaction. Deleting, hiding and showing
 * use two layers: the outer method opens both session and transaction, and the inner one works in
 * the caller's. When lockPlugin is set, deleting, updating, moving, hiding and showing require the
 * type to pass isLockedByMyself, and each newly saved type is locked at once. Rule failures are
 * raised as EDBLogicError with text taken from resourceBundle.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.Transaction;

import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.plugin.model.objects.locks.ILockPlugin;

public class TypeProcessor implements ITypeProcessor {
	/**
	 * база
	 */
	private IDBObjects dbConnector;
	
	/**
	 * плагин блокировки
	 */
	private ILockPlugin lockPlugin;
	
	/**
	 * сообщения
	 */
	private IResourceBundleWrapper resourceBundle = ResourcesStorage.getBundle(getClass());

	/**
	 * lockPlugin may be null; every lock check and the locking of new types is then skipped.
	 */
	public TypeProcessor(IDBObjects dbConnector, ILockPlugin lockPlugin) {
		this.lockPlugin = lockPlugin;
		this.dbConnector = dbConnector;
	}
	
	@Override
	public Long addType(String name, Long parentId, String description,
			String tagPrefix, boolean onlySuffixInTagName) throws Throwable {
		// The session is closed by try-with-resources once the id is read, so the caller receives
		// only the id and not the entity.
		checkMethodParameter(name, "name", "addType");
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			COClass nc = addTypeInSessionContext(ses, name, parentId, description, tagPrefix, onlySuffixInTagName);
			return nc.getId();
		}
	}

	@Override
	public COClass addTypeInSessionContext(Session session, String name, Long parentId, String description,
			String tagPrefix, boolean onlySuffixInTagName) throws Throwable {
		Transaction tx = session.beginTransaction();
		// After the Hibernate transaction begins, auto-commit is switched off on the JDBC
		// connection, so the work is committed or rolled back as one unit.
		session.doWork(connection -> connection.setAutoCommit(false));
		try {
			COClass coClass = addTypeInTransactionContext(session, name, parentId, description, tagPrefix, onlySuffixInTagName);
			tx.commit();
			// After commit, the object built in memory is evicted and load fetches the type again
			// by id, so the caller gets the session's database-backed reference rather than that
			// instance.
			session.evict(coClass);
			coClass = session.load(COClass.class, coClass.getId());
			return coClass;
		} catch (Throwable ex) {
			tx.rollback();
			throw ex;
		}		
	}

	@Override
	public COClass addTypeInTransactionContext(Session session, String name, Long parentId, String description,
			String tagPrefix, boolean onlySuffixInTagName) throws Throwable {
		checkMethodParameter(name, "name", "addTypeInSessionContext");
		try {
			// The name check is an exact match over all types: if any type is already named
			// "Pump", adding "Pump" fails before anything is saved.
			checkTypeNameIsUnique(session, name);

			COClass newClass = new COClass();

			COClass pc = null;
			// A null parentId makes a root type; a non-null id must name an existing type, or
			// EDBLogicError is thrown.
			if (parentId!=null) {
				pc = session.get(COClass.class, parentId);
				if (pc==null) {
					throw new EDBLogicError(resourceBundle.getStringFormat("TypeProcessor_CantFindParentType", parentId));
				}
				newClass.setParent(pc);
			}

			newClass.setName(name);
			newClass.setDescription(description);
			newClass.setTagPrefix(tagPrefix);
			newClass.setOnlySuffixInTagName(onlySuffixInTagName);
			session.save(newClass);

			//блокируем новый тип
			if (lockPlugin!=null) {
				lockPlugin.lock(newClass);
			}

			//полученный объект остаётся в сессии

			return newClass;
		} catch (Throwable ex) {
			throw ex;
		}
	}

	@Override
	public Long addTypeQuickly(String name, Long parentId, String description,
			String tagPrefix, boolean onlySuffixInTagName) throws Throwable {
		// Has the same outer steps as addType, but goes through the quick variants.
		checkMethodParameter(name, "name", "addType");
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			COClass nc = addTypeInSessionContextQuickly(ses, name, parentId, description, tagPrefix, onlySuffixInTagName);
			return nc.getId();
		}
	}

	@Override
	public COClass addTypeInSessionContextQuickly(Session session, String name, Long parentId, String description,
			String tagPrefix, boolean onlySuffixInTagName) throws Throwable {
		Transaction tx = session.beginTransaction();
		session.doWork(connection -> connection.setAutoCommit(false));
		try {
			COClass coClass = addTypeInTransactionContextQuickly(session, name, parentId, description, tagPrefix, onlySuffixInTagName);
			// Unlike addTypeInSessionContext, nothing is evicted or reloaded after commit; the
			// instance returned by the transaction-context call is handed back as is.
			tx.commit();						
			return coClass;
		} catch (Throwable ex) {
			tx.rollback();
			throw ex;
		}
	}

	@Override
	public COClass addTypeInTransactionContextQuickly(Session session, String name, Long parentId, String description,
			String tagPrefix, boolean onlySuffixInTagName) throws Throwable {
		checkMethodParameter(name, "name", "addTypeInSessionContext");
		try {
			// No checkTypeNameIsUnique call is made on this path, so a name that is already in use
			// is not rejected here.
			COClass newClass = new COClass();

			if (parentId!=null) {
				COClass pc = session.get(COClass.class, parentId);
				if (pc==null) {
					throw new EDBLogicError(resourceBundle.getStringFormat("TypeProcessor_CantFindParentType", parentId));
				}
				newClass.setParent(pc);
			}

			newClass.setName(name);
			newClass.setDescription(description);
			newClass.setTagPrefix(tagPrefix);
			newClass.setOnlySuffixInTagName(onlySuffixInTagName);
			session.save(newClass);

			//блокируем новый тип
			if (lockPlugin!=null) {
				lockPlugin.lock(newClass);		
			}

			//полученный объект остаётся в сессии
			newClass = session.load(COClass.class, newClass.getId());
			// Within the same session, load by the new id returns the object the session already
			// holds. The parent is then refreshed so its state is read anew from the database.
			if (newClass.getParent()!=null) {
				session.refresh(newClass.getParent());
			}
			return newClass;			
		} catch (Throwable ex) {
			throw ex;
		}		
	}
	
	@Override
	public void deleteType(Long id) throws Throwable {
		// A null id is rejected before the connection is checked.
		if (id==null) throw new EDBLogicError(resourceBundle.getString("TypeProcessor_DeletingObjectUndefined"));

		DBUtils.checkConnection(dbConnector);		
		try (Session ses = dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(connection -> connection.setAutoCommit(false));
			try {
				deleteTypeInTransactionContext(ses, id);
				tx.commit();
			} catch (Throwable ex) {
				tx.rollback();
				throw ex;
			}			
		}		
	}

	@Override
	public void deleteTypeInTransactionContext(Session session, Long id) throws Throwable {
		if (id==null) throw new EDBLogicError(resourceBundle.getString("TypeProcessor_DeletingObjectUndefined"));

		COClass co = session.get(COClass.class, id);
		if (co==null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindTypeByIdError", id));
		// When lockPlugin is set, deletion requires the type to be locked by the caller.
		if (lockPlugin!=null && !lockPlugin.isLockedByMyself(co)) {
			throw new EDBLogicError(resourceBundle.getString("Processors_CantDeleteUnlockedObject"));
		}

		// A type still used by any HierarchyElement, or one that has child types, is refused. Both
		// checks run before any row is deleted.
		List hl = session.createQuery("from HierarchyElement as he where he.elementClass.id=:id")
				.setParameter("id", id).list();
		if (!hl.isEmpty()) throw new EDBLogicError(resourceBundle.getStringFormat("TypeProcessor_CantDeleteTypeHierarchyElementExists", co.getName()));

		if (!co.getChilds().isEmpty()) {
			throw new EDBLogicError(resourceBundle.getString("Processors_CantDeleteObjectWithChilds"));
		}

		// Dependent rows are removed first: hidden property groups and hidden_parameters rows of
		// this type, P2P and O2O links with the type at either end, O2P links pointing to it, and
		// the hidden status of each of its parameters. The type itself is deleted last.
		session.createQuery("delete from HiddenPropertyGroup where type.id=:type")
				.setParameter("type", co.getId())
				.executeUpdate();
		session.createNativeQuery("delete from hidden_parameters where class_id=:type")
				.setParameter("type", co.getId())
				.executeUpdate();

		List parametersLinks = session.createQuery("from P2PLink l where l.toClass.id=:id1 or l.fromClass.id=:id2")
				.setParameter("id1", co.getId())
				.setParameter("id2", co.getId())
				.list();
		for (Object object : parametersLinks) {
			session.delete(object);
		}

		parametersLinks = session.createQuery("from O2PLink l where l.toClass.id=:id")
				.setParameter("id", co.getId())
				.list();
		for (Object object : parametersLinks) {
			session.delete(object);
		}

		parametersLinks = session.createQuery("from O2OLink l where l.toClass.id=:id1 or l.fromClass.id=:id2")
				.setParameter("id1", co.getId())
				.setParameter("id2", co.getId())
				.list();
		for (Object object : parametersLinks) {
			session.delete(object);
		}

		for (Parameter par : co.getParameters()) {
			dbConnector.getParameterProcessor().deleteHiddenParameterStatusInSessionContext(session, par);
		}

		session.delete(co);
		// Removing co from its parent's children keeps the parent's in-session collection in step
		// with the deletion.
		if (co.getParent()!=null) {
			co.getParent().getChilds().remove(co);
		}
		if (lockPlugin!=null) {
			// The lock plugin is notified only after session.delete has been issued for the type.
			lockPlugin.objectWasDeleted(co);		
		}
	}

	@Override
	public void updateType(Long id, String newName, String newDescripton,
			String newTagPrefix, boolean onlySuffixInTagName) throws Throwable {
		// Both id and newName must be non-null. Description and tag prefix may be null and are
		// stored as given.
		checkMethodParameter(id, "typeId", "updateType");
		checkMethodParameter(newName, "newName", "updateType");
		DBUtils.checkConnection(dbConnector);		
		try (Session ses = dbConnector.getSession()) {
			// The type is read and its lock is checked before the transaction begins, so a refusal
			// opens no transaction.
			COClass cls = ses.get(COClass.class, id);
			if (cls==null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindTypeByIdError", id));
			if (lockPlugin!=null && !lockPlugin.isLockedByMyself(cls)) {
				throw new EDBLogicError(resourceBundle.getString("Processors_CantModifyUnlockedObject"));
			}

			Transaction tx = ses.beginTransaction();
			ses.doWork(connection -> connection.setAutoCommit(false));
			try {
				// The query excludes this type's own id. Renaming type 5 to its current name finds
				// no row and succeeds, while a name already held by type 7 fails.
				List nameux = ses.createQuery("from COClass as c where c.name=:name and c.id <> :id")
						.setParameter("name", newName)
						.setParameter("id", id)
						.list();
				if (!nameux.isEmpty()) {
					throw new EDBLogicError(resourceBundle.getStringFormat("TypeProcessor_DuplicateTypeName", newName));
				}

				// These setters change a managed entity, and Hibernate writes the changes on
				// commit without an explicit update call.
				cls.setName(newName);
				cls.setDescription(newDescripton);
				cls.setTagPrefix(newTagPrefix);
				cls.setOnlySuffixInTagName(onlySuffixInTagName);

				tx.commit();
			} catch (Throwable ex) {
				tx.rollback();
				throw ex;
			}			
		}		
	}

	@Override
	public void moveType(Long typeId, Long newParentId) throws Throwable {
		// typeId must not be null, or this throws a NullPointerException. A null newParentId turns
		// the type into a root type. A direct move into itself is rejected here, a move under its
		// own descendant once the new parent is read.
		if (typeId.equals(newParentId)) {
			throw new EDBLogicError(resourceBundle.getString("Processors_CantMoveObjectIntoItself"));
		}
		DBUtils.checkConnection(dbConnector);		
		try (Session ses = dbConnector.getSession()) {
			COClass cl = ses.get(COClass.class, typeId);
			if (cl==null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindTypeByIdError", typeId));
			if (lockPlugin!=null && !lockPlugin.isLockedByMyself(cl)) {
				throw new EDBLogicError(resourceBundle.getString("Processors_CantMoveUnlockedObject"));
			}

			Transaction tx = ses.beginTransaction();
			ses.doWork(connection -> connection.setAutoCommit(false));
			try {
				COClass pr;
				if (newParentId!=null) {
					// The new parent is fetched with LockMode.READ and must exist.
					pr = ses.get(COClass.class, newParentId, LockMode.READ);
					if (pr==null) throw new EDBLogicError(resourceBundle.getStringFormat("TypeProcessor_CantFindTargetType", newParentId));
					// Under its own descendant the type would close a parent cycle.
					DBUtils.checkNotMovedUnderItself(pr, typeId);
				} else pr = null;

				// Only this type's parent reference changes; its children keep pointing at it and
				// move along with it.
				cl.setParent(pr);
				tx.commit();
			} catch (Throwable ex) {
				tx.rollback();
				throw ex;
			}			
		}
	}


	@Override
	public void hideParameter(Long classId, Long parameterId)
			throws Throwable {
		// Both ids are checked here and checked again in hideParameterInSessionContext.
		checkMethodParameter(parameterId, "parameterId", "hideParameter");
		checkMethodParameter(classId, "classId", "hideParameter");
		DBUtils.checkConnection(dbConnector);				
		
		try (Session ses = dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(connection -> connection.setAutoCommit(false));
			try {								
				hideParameterInSessionContext(classId, parameterId, ses);
				tx.commit();
			} catch (Throwable ex) {
				tx.rollback();
				throw ex;
			}			
		}		
	}
	
	@Override
	public void hideParameterInSessionContext(Long classId, Long parameterId, Session session)
			throws Throwable {
		checkMethodParameter(parameterId, "parameterId", "hideParameter");
		checkMethodParameter(classId, "classId", "hideParameter");
				
		// The type must exist and pass the lock check, and the parameter must exist, before any
		// row is inserted.
		COClass cls = session.get(COClass.class, classId);
		if (cls==null) {
			throw new EDBLogicError(resourceBundle.getStringFormat("CantFindTypeByIdError", classId));
		}
		
		if (lockPlugin!=null && !lockPlugin.isLockedByMyself(cls)) {
			throw new EDBLogicError(resourceBundle.getString("TypeProcessor_CantHideParameterInUnlockedType"));		
		}

		Parameter par = session.get(Parameter.class, parameterId);
		if (par==null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindParameterByIdError", parameterId));	

		// The insert runs as plain JDBC on the session's connection, inside the open transaction.
		// setLong unboxes classId and parameterId, so the null checks above must come first.
		session.doWork(connection->{
			try (PreparedStatement ps = 
					connection.prepareStatement("insert into hidden_parameters (class_id, parameter_id, object_id) values (?, ?, null)")) {
				ps.setLong(1, classId);
				ps.setLong(2, parameterId);
				ps.executeUpdate();
			}
		});					
	}

	@Override
	public void showParameter(Long classId, Long parameterId)
			throws Throwable {
		// Here the null checks on the ids happen inside showParameterInSessionContext, after the
		// session and transaction are already open.
		DBUtils.checkConnection(dbConnector);			
		try (Session ses = dbConnector.getSession()) {
			Transaction tx = ses.beginTransaction();
			ses.doWork(connection -> connection.setAutoCommit(false));
			try {								
				showParameterInSessionContext(classId, parameterId, ses);
				tx.commit();
			} catch (Throwable ex) {
				tx.rollback();
				throw ex;
			}			
		}		
	}

	@Override
	public void showParameterInSessionContext(Long classId, Long parameterId, Session session)
			throws Throwable {
		checkMethodParameter(parameterId, "parameterId", "showParameter");
		checkMethodParameter(classId, "classId", "showParameter");
		DBUtils.checkConnection(dbConnector);		
		
		COClass cls = session.get(COClass.class, classId);
		if (cls==null) {
			throw new EDBLogicError(resourceBundle.getStringFormat("CantFindTypeByIdError", classId));
		}
		
		if (lockPlugin!=null && !lockPlugin.isLockedByMyself(cls)) {
			throw new EDBLogicError(resourceBundle.getString("TypeProcessor_CantUnhideParameterInUnlockedType"));		
		}

		Parameter par = session.get(Parameter.class, parameterId);
		if (par==null) throw new EDBLogicError(resourceBundle.getStringFormat("CantFindParameterByIdError", parameterId));	

		session.doWork(connection->{
			// Every hidden_parameters row for the pair is deleted, whatever its object_id. If no
			// row exists, nothing changes and no error is raised.
			try (PreparedStatement ps = connection.prepareStatement("delete from hidden_parameters where class_id=? and parameter_id=?")) {
				ps.setLong(1, classId);
				ps.setLong(2, parameterId);
				ps.executeUpdate();
			}
		});								
	}
	
	@Override
	public List<COClass> getAllChildClasses(COClass rootClass) {
		// Collects the tree in depth-first pre-order, in getChilds iteration order. For A with
		// children B (which has child D) and C, the list is A, B, D, C. A null root gives an empty
		// list.
		List<COClass> classes = new ArrayList<>();
		getAllChildClasses(rootClass, classes);
		return classes;
	}
	
	private void getAllChildClasses(COClass rootClass, List<COClass> classList) {
		if (rootClass!=null) {
			classList.add(rootClass);
			for (COClass child : rootClass.getChilds()) {
				getAllChildClasses(child, classList);
			}
		}
	}	

	/**
	 * Проверка входящего параметра метода. Если параметр null, то генерируется ошибка
	 * @param parameter входящий параметр бизнес-метода
	 * @param parameterName наименование переметра (будет отражено в сообщении)
	 * @param methodName наименование метода (будет отражено в сообщении)
	 * @throws EDBLogicError если параметр null
	 */
	private void checkMethodParameter(Object parameter, String parameterName, String methodName) throws EDBLogicError {
		if (parameter==null) {
			throw new EDBLogicError(resourceBundle.getStringFormat("Processors_IllegalMethodParametersError", methodName, parameterName + " == null"));
		}
	}

	/**
	 * проверка имени типа на уникальность
	 * @param ses сессия
	 * @param name проверяемое имя
	 * @throws EDBLogicError
	 */
	private void checkTypeNameIsUnique(Session ses, String name) throws EDBLogicError {
		// Any existing type with this name fails the check, wherever it sits in the hierarchy.
		List nameux = ses.createQuery("from COClass as c where c.name=:name")
				.setParameter("name", name)
				.list();
		if (!nameux.isEmpty()) {
			throw new EDBLogicError(resourceBundle.getStringFormat("TypeProcessor_DuplicateTypeName", name));
		}
	}
}
