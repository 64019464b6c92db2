/*
 * Carries out the business rules for objects placed in a hierarchy: creating them, deleting them,
 * moving them under another parent, renaming them and hiding or showing a parameter for one
 * object. The public entry points without a session open one from dbConnector and hand it to a
 * session- or transaction-context variant. The variants differ in who owns the transaction: some
 * begin and commit their own, the quick creator joins one that is already active, and the
 * TransactionContext methods leave begin and commit to the caller. When lockPlugin is present, it
 * must report the object as locked by the current user before a delete, move or change. It is also
 * told about each object created or deleted. Creating an object saves it, then turns the
 * class-level template links of its hierarchy element's class into concrete links for the new
 * object.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.PersistenceException;

import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;
import org.hibernate.query.Query;

import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.plugin.model.objects.link.Link;
import ru.evnozo.cf2.plugin.model.objects.link.LinkProperty;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLink;
import ru.evnozo.cf2.plugin.model.objects.locks.ILockPlugin;
import ru.evnozo.cf2.plugin.model.objects.prop.HiddenPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectParameterPropertyGroup;

@SuppressWarnings("ALL")
public class ObjectProcessor implements IObjectProcessor {

	/**
	 * Supplies sessions and the link and property processors that this class delegates to.
	 */
	private final IDBObjects dbConnector;
	/**
	 * May be null. Every use is guarded by a null test, so a null plugin turns off all lock checks
	 * and notifications.
	 */
	private final ILockPlugin lockPlugin;
	/**
	 * Localized error texts. The bundle is resolved from the runtime class, so a subclass would
	 * get its own bundle.
	 */
	private final IResourceBundleWrapper resourceBundle = ResourcesStorage.getBundle(getClass());

	/**
	 * Создаёт класс обработчика бизнес-логики объектов
	 *
	 * @param dbConnector соединение с источником данных
	 * @param lockPlugin  плагин блокировок изменений
	 */
	public ObjectProcessor(final IDBObjects dbConnector, final ILockPlugin lockPlugin) {
		// Neither argument is checked here. A null lockPlugin is allowed, and a null dbConnector
		// is caught later by DBUtils.checkConnection.
		this.lockPlugin = lockPlugin;
		this.dbConnector = dbConnector;
	}

	/**
	 * Returns only the new id. The object is already committed inside addObjectInSessionContext,
	 * so closing the session at the end of the try block loses nothing.
	 */
	@Override
	public java.lang.Long addObject(final java.lang.Long parentId,
	                                final java.lang.Long hierarchyElementId,
	                                final java.lang.String name, final java.lang.String tech_number, final java.lang.String description)
			throws Throwable {
		// The same checks run again in addObjectInSessionContext. Here they fail before any
		// connection or session is used.
		checkCreateObjectParameter(hierarchyElementId, "hierarchyElementId");
		checkCreateObjectParameter(name, "name");
		DBUtils.checkConnection(dbConnector);

		try (Session ses = dbConnector.getSession()) {
			final CObject object = addObjectInSessionContext(ses, parentId, hierarchyElementId,
					name, tech_number, description);
			return object.getId();
		}
	}

	@Override
	public CObject addObjectInSessionContext(final Session session, final Long parentId,
	                                         final Long hierarchyElementId, String name,
	                                         final String techNumber, final String description) throws Throwable {
		checkCreateObjectParameter(hierarchyElementId, "hierarchyElementId");
		checkCreateObjectParameter(name, "name");
		// A null techNumber passes. Anything longer than 20 characters is rejected before any
		// database access.
		checkTechNumber(techNumber);

		// The hierarchy element must exist. Its class later drives both the duplicate message and
		// the template links.
		final HierarchyElement he = session.get(HierarchyElement.class, hierarchyElementId);
		if (he == null) {
			throw new EDBLogicError(MessageFormat.format(resourceBundle.getString("CantFindHierarchyElementByIdError"), hierarchyElementId));
		}
		CObject parentObject = null;
		if (parentId != null) {
			parentObject = session.get(CObject.class, parentId);
			if (parentObject == null) {
				throw new EDBLogicError(resourceBundle.getString("ObjectProcessor_CantFindParentObject"));
			}
		}
		// The duplicate check runs before the transaction starts. It passes objectId null because
		// the new object has no id yet. A match means the same parent (or top level for both), the
		// same hierarchy element and the same techNumber.
		CObject duplicateObject = checkDuplicateObject(session, parentId, hierarchyElementId, techNumber, null);
		if (duplicateObject != null) {
			String parentName;
			if (parentObject != null) {
				parentName = DBUtils.fullObjectPath(parentObject);
			} else {
				parentName = resourceBundle.getString("ObjectsRoot");
			}
			// Message arguments, in order: the parent's full path or the root label, the element's
			// class name, the techNumber, and the full path of the existing duplicate.
			throw new EDBLogicError(MessageFormat.format(resourceBundle.getString("ObjectProcessor_DuplicateObjectError"), parentName,
			                                             he.getElementClass().getName(), techNumber, DBUtils.fullObjectPath(duplicateObject)));
		}
		Transaction transaction = null;
		try {
			// The transaction is begun before autocommit is turned off on the underlying JDBC
			// connection, so every statement below stays inside it.
			transaction = session.beginTransaction();
			session.doWork(new Work() {
				@Override
				public void execute(Connection connection) throws SQLException {
					connection.setAutoCommit(false);
				}
			});
			CObject curObject = new CObject();
			curObject.setHierarchyElement(he);
			curObject.setName(name);
			curObject.setTechNumber(techNumber);
			curObject.setDescription(description);
			curObject.setParent(parentObject);
			// The placement checks take the populated object, so they must come after the setters.
			// A nested object is checked against its parent's hierarchy element; a top-level one
			// is checked against the session.
			if (parentId != null) {
				DBUtils.checkObjectCanBeNestedIn(curObject, parentObject.getHierarchyElement());
			} else {
				DBUtils.checkObjectCanBeAtTopLevel(curObject, session);
			}
			// save assigns the id, which the concrete links created next refer to.
			session.save(curObject);
			// Template links are made in the object's transaction, so they are committed with it
			// and a failure here undoes the object as well.
			addLinksByTemplates(session, curObject);
			// Flushing writes the pending inserts for the object and its links before the commit.
			session.flush();
			transaction.commit();
			// После фиксации транзакции получаем объект в "правильном" виде:
			// то есть тот же самый объект, но с заполнеными данными из БД
			session.evict(curObject);
			curObject = session.load(CObject.class, curObject.getId());
			if (parentObject != null) {
				// The parent was loaded before the insert. Refreshing it reloads its state from
				// the database, including the new child.
				session.refresh(parentObject);
			}
			// The lock is applied after the object's transaction is committed. A failure here
			// surfaces as an exception, but the created object stays stored.
			if (lockPlugin != null) {
				lockPlugin.lock(curObject);
			}
			return curObject;
		} catch (Exception ex) {
			// After a successful commit the transaction is no longer active, so failures from the
			// lock step skip the rollback. Unchecked EDBLogicError from the placement checks is an
			// Exception, so it is rolled back and reaches the caller wrapped in RuntimeException.
			if (transaction != null && transaction.isActive()) {
				try {
					transaction.rollback();
				} catch (Exception rollbackEx) {
					// A failed rollback does not hide the original error; it is attached as a
					// suppressed exception.
					ex.addSuppressed(rollbackEx);
				}
			}
			throw new RuntimeException("Failed to create CObject", ex);
		}
	}

	@Override
	public CObject addObjectInSessionContextQuickly(final Session session, final Long parentId,
	                                                final Long hierarchyElementId, final String name,
	                                                final String techNumber, final String description) throws Throwable {
		// Unlike addObjectInSessionContext, there is no null check, techNumber length check,
		// duplicate check or placement check here. Only the hierarchy element and parent are
		// required to exist.
		final HierarchyElement he = session.get(HierarchyElement.class, hierarchyElementId);

		if (he == null) {
			throw new EDBLogicError(MessageFormat.format(resourceBundle.getString("CantFindHierarchyElementByIdError"), hierarchyElementId));
		}
		CObject parentObject = null;
		if (parentId != null) {
			parentObject = session.get(CObject.class, parentId);
			if (parentObject == null) {
				throw new EDBLogicError(resourceBundle.getString("ObjectProcessor_CantFindParentObject"));
			}
		}
		// Получаем текущую транзакцию, если она есть
		Transaction transaction = null;
		// Records whether this method began the transaction. Only in that case does it commit or
		// roll back; otherwise the caller's transaction is joined and left for the caller to
		// finish.
		boolean transactionOwner = false;
		try {

			transaction = session.getTransaction();

			// Проверяем, есть ли активная транзакция
			if (!transaction.isActive()) {
				// The session's current transaction is reused when active. For example, inside a
				// caller's open transaction nothing is committed here, and the new object and its
				// links become durable only when the caller commits.
				transaction.begin();
				transactionOwner = true; // Считаем, что мы "владелец" транзакции
			}

			// Создаем новый объект

			CObject curObject = new CObject();
			curObject.setHierarchyElement(he);
			curObject.setName(name);
			curObject.setTechNumber(techNumber);
			curObject.setDescription(description);
			curObject.setParent(parentObject);
			session.save(curObject);
			// Template links go into the same transaction as the object, before any commit here.
			addLinksByTemplates(session, curObject);
			// Если мы "владелец" транзакции - фиксируем
			if (transactionOwner) {
				// When the transaction belongs to the caller, this is skipped, so everything below
				// runs on uncommitted data.
				transaction.commit();
			}
			session.evict(curObject);
			curObject = session.get(CObject.class, curObject.getId());
			if (parentObject != null) {
				session.refresh(parentObject);
			}
			// The lock is taken even when the surrounding transaction is not yet committed.
			if (lockPlugin != null) {
				lockPlugin.lock(curObject);
			}
			return curObject;


		} catch (Exception ex) {
			// Откатываем транзакцию при любой ошибке, если мы ее "владелец"
			if (transactionOwner && transaction != null && transaction.getStatus().canRollback()) {
				try {
					transaction.rollback();
				} catch (Exception rollbackEx) {
					ex.addSuppressed(rollbackEx);
				}
			}

			throw new PersistenceException("Failed to create CObject", ex);
		}
	}



	/**
	 * Flattens a template's properties into propertyId to value, ready to be copied onto the
	 * concrete link. No properties gives an empty map, and a repeated id keeps the value met last
	 * in iteration order.
	 */
	private Map<Integer, Object> getLinkProperties(final Link link) {
		final Map<Integer, Object> values = new HashMap<>();
		for (final LinkProperty property : link.getProperties()) {
			values.put(property.getPropertyId(), property.getValue());
		}
		return values;
	}

	/**
	 * Makes concrete links for a newly saved object from six kinds of template: object-object from
	 * and to the class, object-parameter from and to the class, and parameter-parameter from and
	 * to the class. A template with a fixed object at the far end links the new object to that
	 * object. A template whose far end is only the class itself is reflexive and links the object
	 * to itself. Templates with neither end fixed and pointing at another class produce nothing.
	 */
	@SuppressWarnings("unchecked")
	private void addLinksByTemplates(final Session session, final CObject object)
			throws Throwable {

		// Here the object's class is taken as the "from" side. In the passes that read "to"
		// templates, a template without a fromObject is skipped, so each reflexive template yields
		// exactly one link.
		final COClass elClass = object.getHierarchyElement().getElementClass();
		// Находим все шаблонные связи от данного класс, которые указывают на
		// конкретные объекты и добавляем их
		final Set<O2OLink> linksTemplatesFrom = elClass.getLinksFrom();
		// The concrete links are written through the link processor, inside the caller's session
		// and transaction.
		final ILinkProcessor linkProcessor = dbConnector.getLinkProcessor();
		for (final O2OLink template : linksTemplatesFrom) {
			if (template.getToObject() != null) {
				linkProcessor.addLinkByTemplateInTransaction(session, object,
						template.getToObject(), template.getLinkDescriptor(), getLinkProperties(template));
			} else {
				// если toObject не задан, вероятно, это рефлекторная
				// связь, т.е. текущий объект А вязан с объектом А же
				if (template.getToClass() != null
						&& Objects.equals(template.getToClass().getId(), elClass.getId())) {
					linkProcessor.addLinkByTemplateInTransaction(session, object,
							object, template.getLinkDescriptor(), getLinkProperties(template));
				}
			}
		}
		// Находим все шаблонные связи в данный класс от конкретных объектов
		// и добавляем для них связь для нашего нового объекта от
		final Set<O2OLink> linksTemplatesTo = elClass.getLinksTo();
		// Only templates whose source is a concrete object apply. The new object becomes their
		// target.
		for (final O2OLink template : linksTemplatesTo) {
			// reflexive links have been already processed here
			if (template.getFromObject() != null) {
				linkProcessor.addLinkByTemplateInTransaction(session,
						template.getFromObject(), object, template
								.getLinkDescriptor(), getLinkProperties(template));
			}
		}
		// Находим все шаблонные связи объект-параметр от данного класс,
		// которые указывают на конкретные объекты и добавляем их
		final Set<O2PLink> linksTemplatesToParameters = elClass
				.getLinksToParameters();
		// Same rule as the object-object "from" pass, with a target parameter carried along. A
		// reflexive template links the new object to one of its own parameters.
		for (final O2PLink template : linksTemplatesToParameters) {
			if (template.getToObject() != null) {
				linkProcessor.addLinkByTemplateInTransaction(session, object,
						template.getToObject(), template.getToParameter(),
						template.getLinkDescriptor(), getLinkProperties(template));
			} else {
				// если toObject не задан, вероятно, это рефлекторная
				// связь, т.е. текущий объект связан с параметром же
				// объекта же
				if (template.getToClass() != null
						&& Objects.equals(template.getToClass().getId(), elClass.getId())) {
					linkProcessor.addLinkByTemplateInTransaction(session,
							object, object, template.getToParameter(), template
									.getLinkDescriptor(), getLinkProperties(template));
				}
			}
		}
		// Находим все шаблонные связи от конкретных объектов и параметров
		// к параметрам данного класса
		List<O2PLink> linkList = session.createQuery("from O2PLink lnk "
				+ " where lnk.toClass.id=:id").setParameter("id", elClass.getId()).list();
		for (final O2PLink templateLink : linkList) {
			if (templateLink.getFromObject() != null) {
				linkProcessor.addLinkByTemplateInTransaction(session,
						templateLink.getFromObject(), object, templateLink
								.getToParameter(), templateLink.getLinkDescriptor(), getLinkProperties(templateLink));
			}
		}
		// Находим все шаблонные связи от нашего нового объекта к параметрам
		List<P2PLink> p2pLinkList = session.createQuery("from P2PLink lnk"
				+ " where lnk.fromClass.id=:id").setParameter("id", elClass.getId()).list();
		// For parameter-parameter templates from this class, the new object supplies the source
		// parameter's owner. The target is either the template's fixed object or, for a reflexive
		// template, the new object itself.
		for (final P2PLink templateLink : p2pLinkList) {
			if (templateLink.getToObject() != null) {
				linkProcessor.addLinkByTemplateInTransaction(session, object,
						templateLink.getFromParameter(), templateLink
								.getToObject(), templateLink.getToParameter(),
						templateLink.getLinkDescriptor(), getLinkProperties(templateLink));
			} else {
				if (templateLink.getToClass() != null
						&& Objects.equals(templateLink.getToClass().getId(), elClass.getId())) {
					linkProcessor
							.addLinkByTemplateInTransaction(session, object,
									templateLink.getFromParameter(), object, templateLink
											.getToParameter(), templateLink.getLinkDescriptor(), getLinkProperties(templateLink));
				}
			}
		}
		// Находим все шаблоны связей к нашему новому объекту от параметров и
		// добавляем их
		p2pLinkList = session.createQuery("from P2PLink lnk"
				+ " where lnk.toClass.id=:id").setParameter("id", elClass.getId()).list();

		for (final P2PLink templateLink : p2pLinkList) {
			if (templateLink.getFromObject() != null) {
				linkProcessor.addLinkByTemplateInTransaction(session,
						templateLink.getFromObject(), templateLink
								.getFromParameter(), object, templateLink
								.getToParameter(), templateLink.getLinkDescriptor(), getLinkProperties(templateLink));
			}
		}

	}

 /**
  * Follows the same six template passes and skip rules as addLinksByTemplates, for the quick
  * creation path. It calls the link processor's Quickly methods, and it treats a null template
  * collection on the class as empty instead of failing.
  */
 private void addLinksByTemplatesQuickly(final Session session, final CObject object) throws Throwable {

	 final COClass elClass = object.getHierarchyElement().getElementClass();
	 // Находим все шаблонные связи от данного класс, которые указывают на
	 // конкретные объекты и добавляем их
	 final Set<O2OLink> linksTemplatesFrom = elClass.getLinksFrom();
	 final ILinkProcessor linkProcessor = dbConnector.getLinkProcessor();
	 if (linksTemplatesFrom != null) {
		 for (final O2OLink template : linksTemplatesFrom) {
			 if (template.getToObject() != null) {
				 linkProcessor.addLinkByTemplateInTransactionQuickly(session, object,
						 template.getToObject(), template.getLinkDescriptor(), getLinkProperties(template));
			 } else {
				 // если toObject не задан, вероятно, это рефлекторная
				 // связь, т.е. текущий объект А вязан с объектом А же
				 if (template.getToClass() != null
						 && Objects.equals(template.getToClass().getId(), elClass.getId())) {
					 linkProcessor.addLinkByTemplateInTransactionQuickly(session, object,
							 object, template.getLinkDescriptor(), getLinkProperties(template));
				 }
			 }
		 }
	 }
	 // Находим все шаблонные связи в данный класс от конкретных объектов
	 // и добавляем для них связь для нашего нового объекта от
	 final Set<O2OLink> linksTemplatesTo = elClass.getLinksTo();
	 if (linksTemplatesTo != null) {
		 for (final O2OLink template : linksTemplatesTo) {
			 // reflexive links have been already processed here
			 if (template.getFromObject() != null) {
				 linkProcessor.addLinkByTemplateInTransactionQuickly(session,
						 template.getFromObject(), object, template
								 .getLinkDescriptor(), getLinkProperties(template));
			 }
		 }
	 }
	 // Находим все шаблонные связи объект-параметр от данного класс,
	 // которые указывают на конкретные объекты и добавляем их
	 final Set<O2PLink> linksTemplatesToParameters = elClass
			 .getLinksToParameters();
	 if (linksTemplatesToParameters != null) {
		 for (final O2PLink template : linksTemplatesToParameters) {
			 if (template.getToObject() != null) {
				 linkProcessor.addLinkByTemplateInTransactionQuickly(session, object,
						 template.getToObject(), template.getToParameter(),
						 template.getLinkDescriptor(), getLinkProperties(template));
			 } else {
				 // если toObject не задан, вероятно, это рефлекторная
				 // связь, т.е. текущий объект связан с параметром же
				 // объекта же
				 if (template.getToClass() != null
						 && Objects.equals(template.getToClass().getId(), elClass.getId())) {
					 linkProcessor.addLinkByTemplateInTransactionQuickly(session,
							 object, object, template.getToParameter(), template
									 .getLinkDescriptor(), getLinkProperties(template));
				 }
			 }
		 }
	 }
	 // Находим все шаблонные связи от конкретных объектов и параметров
	 // к параметрам данного класса
	 List<O2PLink> linkList = session.createQuery("from O2PLink lnk "
					 + " where lnk.toClass.id=:id").setParameter("id", elClass.getId()).list();
	 // The query results are iterated without a null test, unlike the class collections above.
	 for (final O2PLink templateLink : linkList) {
		 if (templateLink.getFromObject() != null) {
			 linkProcessor.addLinkByTemplateInTransactionQuickly(session,
					 templateLink.getFromObject(), object, templateLink
							 .getToParameter(), templateLink.getLinkDescriptor(), getLinkProperties(templateLink));
		 }
	 }
	 // Находим все шаблонные связи от нашего нового объекта к параметрам
	 List<P2PLink> p2pLinkList = session.createQuery("from P2PLink lnk"
			 + " where lnk.fromClass.id=:id").setParameter("id", elClass.getId()).list();
	 for (final P2PLink templateLink : p2pLinkList) {
		 if (templateLink.getToObject() != null) {
			 linkProcessor.addLinkByTemplateInTransactionQuickly(session, object,
					 templateLink.getFromParameter(), templateLink
							 .getToObject(), templateLink.getToParameter(),
					 templateLink.getLinkDescriptor(), getLinkProperties(templateLink));
		 } else {
			 if (templateLink.getToClass() != null
					 && Objects.equals(templateLink.getToClass().getId(), elClass.getId())) {
				 linkProcessor
						 .addLinkByTemplateInTransactionQuickly(session, object,
								 templateLink.getFromParameter(), object, templateLink
										 .getToParameter(), templateLink.getLinkDescriptor(), getLinkProperties(templateLink));
			 }
		 }
	 }
	 // Находим все шаблоны связей к нашему новому объекту от параметров и
	 // добавляем их
	 p2pLinkList = session.createQuery("from P2PLink lnk"
			 + " where lnk.toClass.id=:id").setParameter("id", elClass.getId()).list();

	 for (final P2PLink templateLink : p2pLinkList) {
		 if (templateLink.getFromObject() != null) {
			 linkProcessor.addLinkByTemplateInTransactionQuickly(session,
					 templateLink.getFromObject(), templateLink
							 .getFromParameter(), object, templateLink
							 .getToParameter(), templateLink.getLinkDescriptor(), getLinkProperties(templateLink));
		 }
	 }

 }


	/**
	 * The whole delete runs in one transaction owned here. Any Throwable, including the
	 * EDBLogicError checks inside, rolls it back and is rethrown unchanged.
	 */
	@Override
	public void deleteObject(final java.lang.Long id) throws Throwable {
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
				deleteObjectInTransactionContext(ses, id);
				tx.commit();
			} catch (final Throwable ex) {
				tx.rollback();
				throw ex;
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deleteObjectInTransactionContext(final Session session, final Long id) throws Throwable {
		if (id == null) {
			throw new EDBLogicError(
					resourceBundle.getString("ObjectProcessor_DeletingObjectUndefined"));
		}
		CObject obj = session.get(CObject.class, id);
		if (obj == null) {
			throw new EDBLogicError(MessageFormat.format(resourceBundle.getString(
																	   "CantFindObjectByIdError"),id));
		}
		// проверка, что у объекта нет дочерних объектов
		if (!obj.getChilds().isEmpty()) {
			throw new EDBLogicError(resourceBundle.getString(
					"Processors_CantDeleteObjectWithChilds"));
		}
		if (lockPlugin != null && !lockPlugin.isLockedByMyself(obj)) {
			throw new EDBLogicError(
					resourceBundle.getString("Processors_CantDeleteUnlockedObject"));
		}
		// удаляем скрытые параметры
		session.doWork(connection -> {
            try (final PreparedStatement ps = connection
                    .prepareStatement("delete from hidden_parameters where object_id=?")) {
                ps.setLong(1, obj.getId());
                ps.executeUpdate();
            }
        });
		// удаляем связи объект-параметр и параметр-параметр, где параметры
		// принадлежат данному объекту
		List<P2PLink> parametersLinks = session.createQuery(
                        "from P2PLink l where l.toObject.id=:id1 or l.fromObject.id=:id2"
                ).setParameter("id1", obj.getId())
                .setParameter("id2", obj.getId()).list();
		for (P2PLink link : parametersLinks) {
			session.delete(link);
		}
		// Only object-parameter links whose target is this object are looked up here.
		// Object-object links follow, matched at either end.
		List<O2PLink> objectParameterLinks = session.createQuery(
                "from O2PLink l where l.toObject.id=:id"
        ).setParameter("id", obj.getId()).list();
		for (O2PLink link : objectParameterLinks) {
			session.delete(link);
		}
		// удаляем все связи данного объекта
		List<O2OLink> objectLinks = session.createQuery(
                        "from O2OLink l where l.toObject.id=:id1 or l.fromObject.id=:id2"
                ).setParameter("id1", obj.getId())
                .setParameter("id2", obj.getId()).list();
		for (O2OLink link : objectLinks) {
			session.delete(link);
		}
		// удаляем все переопределения свойств данного объекта
		@SuppressWarnings("JpaQlInspection")
		List<Long> overrideIdList = session.createQuery(
						"select po.id from PropertyOverride po where po.object.id=:objectId")
				.setParameter("objectId", obj.getId()).list();
		// The bulk delete is skipped on an empty id list, so no empty in-list is bound to the
		// query.
		if (!overrideIdList.isEmpty()) {
			session.createQuery("delete from PropertyOverride where id in (:idList)")
					.setParameterList("idList", overrideIdList).executeUpdate();
		}
		// удаление всех параметров видимости данного объекта
		List<HiddenPropertyGroup> hiddenGroups = session.createQuery(
                "from HiddenPropertyGroup hpg where hpg.object.id=:id"
        ).setParameter("id", obj.getId()).list();
		for (HiddenPropertyGroup hpg : hiddenGroups) {
			session.delete(hpg);
		}
		List<ObjectParameterPropertyGroup> objectParametersGroups = session.createQuery(
				"from ObjectParameterPropertyGroup oppg where oppg.boundObject.id=:objectId")
				.setParameter("objectId",obj.getId()).list();
		for (ObjectParameterPropertyGroup grp: objectParametersGroups) {
			// Object-bound property groups are deleted through the property processor by id rather
			// than by session.delete.
			dbConnector.getPropertyProcessor().deleteObjectPropertyGroup(grp.getId());
		}
		session.delete(obj);
		if (obj.getParent() != null) {
			// The in-memory parent still holds the deleted object in its children collection, so
			// it is removed there too.
			obj.getParent().getChilds().remove(obj);
		}
		if (lockPlugin != null) {
			// The plugin is notified only after every delete is queued in the transaction. If the
			// caller later rolls back, the plugin has still been told.
			lockPlugin.objectWasDeleted(obj);
		}
	}

	@Override
	public void moveObject(final java.lang.Long objectId,
							   final java.lang.Long newParentId) throws Throwable {

		// Moving an object under itself is rejected before any session is opened. Deeper cycles
		// are caught later by checkNotMovedUnderItself.
		if (objectId.equals(newParentId)) {
			throw new EDBLogicError(resourceBundle.getString(
					"Processors_CantMoveObjectIntoItself"));
		}
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			CObject obj = ses.get(CObject.class, objectId);
			if (obj == null) {
				throw new EDBLogicError(MessageFormat.format(resourceBundle.getString(
						"CantFindObjectByIdError"), objectId));
			}
			// The lock is checked before the transaction starts. Nothing has been written at that
			// point, so failing here needs no rollback.
			if (lockPlugin != null && !lockPlugin.isLockedByMyself(obj)) {
				throw new EDBLogicError(resourceBundle.getString(
						"Processors_CantMoveUnlockedObject"));
			}
			final Transaction tx = ses.beginTransaction();
			ses.doWork(new Work() {
				@Override
				public void execute(Connection connection) throws SQLException {
					connection.setAutoCommit(false);
				}
			});
			try {
				CObject newParent;
				HierarchyElement newHierarchyElement;
				if (newParentId != null) {
					// The new parent is read with LockMode.READ, so its state is checked against
					// the database rather than only the session cache.
					newParent = ses.get(CObject.class,
							newParentId, LockMode.READ);
					if (newParent == null) {
						throw new EDBLogicError(MessageFormat.format(resourceBundle.getString(
										"ObjectProcessor_CantFindTargetObject"), newParentId));
					}
					// Under its own descendant the object would close a parent cycle.
					DBUtils.checkNotMovedUnderItself(newParent, objectId);
					// Returns the hierarchy element the object must take under the new parent. It
					// may differ from the current one, which triggers the re-typing below.
					newHierarchyElement = DBUtils.checkObjectCanBeNestedIn(obj,
							newParent.getHierarchyElement());
				} else {
					// The parent is set to null explicitly so the commit detaches the object to
					// the top level.
					newHierarchyElement = DBUtils.checkObjectCanBeAtTopLevel(obj, ses);
					newParent = null; // Определяем, что предок нулевой
				}

				final COClass nearestPrefixParent = obj.getHierarchyElement()
						.getElementClass().findNearestPrefixParent();
				// The duplicate check runs only when the object's class has a nearest prefix
				// parent. It uses the target hierarchy element and excludes the object itself by
				// id.
				if (nearestPrefixParent != null) {
					// Смотрим, есть ли здесь дубляж имени/номера
					CObject duplicateObject = checkDuplicateObject(ses,
							newParentId, newHierarchyElement.getId(),
							obj.getTechNumber(), obj.getId());
					if (duplicateObject != null) {
						String newParentName;
						if (newParent != null) {
							newParentName = DBUtils.fullObjectPath(newParent);
						} else {
							newParentName = resourceBundle.getString("ObjectsRoot");
						}
						throw new EDBLogicError(MessageFormat.format(
								resourceBundle.getString("ObjectProcessor_DuplicateObjectError"),
								newParentName,
								newHierarchyElement.getElementClass().getName(),
								obj.getTechNumber(),
								DBUtils.fullObjectPath(duplicateObject)));
					}
				}

				// The element changes only when the target level needs a different one. In that
				// case the descendants are re-checked, and a failure among them is reported as an
				// incompatible structure with the original error as cause.
				if (!obj.getHierarchyElement().getId()
						.equals(newHierarchyElement.getId())) {
					obj.setHierarchyElement(newHierarchyElement);
					try {
						// проверяем дочерние объекты
						checkChilds(obj, newHierarchyElement);
					} catch (final EDBLogicError ex) {
						throw new EDBLogicError(
								resourceBundle.getString(
										"ObjectProcessor_IncompatibleStructureOfMovingObject"), ex);
					}
				}
				// The new parent and element are written at commit by Hibernate's dirty checking;
				// there is no explicit save.
				obj.setParent(newParent);
				tx.commit();
			} catch (final Throwable ex) {
				tx.rollback();
				throw ex;
			}
		}
	}

	/**
	 * Walks the subtree depth-first and gives each child the hierarchy element valid under its
	 * parent's new one. Only a child whose element actually changes is descended into. For
	 * example, a child keeping element X leaves its own children unchecked. The first child that
	 * cannot be nested throws, and the caller rolls back.
	 */
	private void checkChilds(final CObject rootObject,
							 final HierarchyElement newParentHierarchyElement) throws EDBLogicError {
		for (final CObject child : rootObject.getChilds()) {
			final HierarchyElement hierarchyElement = DBUtils
					.checkObjectCanBeNestedIn(child, newParentHierarchyElement);
			if (!hierarchyElement.getId().equals(
					child.getHierarchyElement().getId())) {
				child.setHierarchyElement(hierarchyElement);
				checkChilds(child, hierarchyElement);
			}
		}
	}

	private void checkTechNumber(String tech_number) {
		// For example, a 20-character number passes and a 21-character one is rejected; null is
		// allowed.
		if (tech_number != null && tech_number.length() > 20) {
			throw new EDBLogicError(resourceBundle.getString(
					"ObjectProcessor_TooLongTechNumber"));
		}
	}

	@Override
	public void updateObject(final Long id, final String newName,
	                         final String newTechNumber, final String newDescription)
			throws Throwable {
		// This rejects a missing id before a session is opened. updateObjectInSession repeats the
		// same check.
		if (id == null) {
			throw new EDBLogicError(
					resourceBundle.getString("ObjectProcessor_UpdatedObjectUndefined"));
		}
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			updateObjectInSession(ses, id, newName, newTechNumber, newDescription);
		}
	}

	/**
	 * Begins and commits its own transaction on the given session. The lock check runs before it
	 * starts.
	 */
	@Override
	public void updateObjectInSession(final Session session, final Long id, final String newName,
	                                  final String newTechNumber, final String newDescription)
			throws Throwable {
		if (id == null) {
			throw new EDBLogicError(resourceBundle.getString("ObjectProcessor_UpdatedObjectUndefined"));
		}
		CObject obj = session.get(CObject.class, id);
		if (obj == null) {
			throw new EDBLogicError(MessageFormat.format(resourceBundle.getString("CantFindObjectByIdError"), id));
		}
		if (lockPlugin != null && !lockPlugin.isLockedByMyself(obj)) {
			throw new EDBLogicError(resourceBundle.getString("Processors_CantModifyUnlockedObject"));
		}
		final Transaction tx = session.beginTransaction();
		session.doWork(new Work() {

			@Override
			public void execute(Connection connection) throws SQLException {
				connection.setAutoCommit(false);
			}
		});
		try {
			Long parentId = obj.getParent() != null ? obj.getParent().getId() : null;
			// The new techNumber is checked for duplicates among objects with the same parent and
			// hierarchy element, excluding this object. Keeping an unchanged number therefore
			// never conflicts with itself.
			CObject duplicateObject = checkDuplicateObject(session,
					parentId, obj.getHierarchyElement().getId(),
					newTechNumber, obj.getId());
			if (duplicateObject != null) {
				String parentName;
				if (obj.getParent() != null) {
					parentName = DBUtils.fullObjectPath(obj.getParent());
				} else {
					parentName = resourceBundle.getString("ObjectsRoot");
				}
				throw new EDBLogicError(MessageFormat.format(resourceBundle.getString("ObjectProcessor_DuplicateObjectError"),
						parentName, obj.getHierarchyElement().getElementClass().getName(),
						newTechNumber, DBUtils.fullObjectPath(duplicateObject)));
			}
			// The length check runs inside the transaction, so an over-long number rolls back; no
			// change has been made by then.
			checkTechNumber(newTechNumber);
			obj.setName(newName);
			obj.setDescription(newDescription);
			obj.setTechNumber(newTechNumber);
			// Name, description and number are written by dirty checking at commit. Null values
			// are accepted and stored as given.
			tx.commit();
		} catch (final Throwable ex) {
			tx.rollback();
			throw ex;
		}
	}


	/**
	 * Performs the same checks and changes as updateObjectInSession, but inside the caller's
	 * transaction. Nothing is flushed or committed here.
	 */
	@Override
	public void updateObjectInTransactionContext(final Session session, final Long id, final String newName,
												 final String newTechNumber, final String newDescription)
			throws Throwable {
		if (id == null) {
			throw new EDBLogicError(resourceBundle.getString("ObjectProcessor_UpdatedObjectUndefined"));
		}
		CObject obj = session.get(CObject.class, id);
		if (obj == null) {
			throw new EDBLogicError(MessageFormat.format(resourceBundle.getString("CantFindObjectByIdError"), id));
		}
		if (lockPlugin != null && !lockPlugin.isLockedByMyself(obj)) {
			throw new EDBLogicError(resourceBundle.getString("Processors_CantModifyUnlockedObject"));
		}
		try {
			Long parentId = obj.getParent() != null ? obj.getParent().getId() : null;
			CObject duplicateObject = checkDuplicateObject(session,
					parentId, obj.getHierarchyElement().getId(),
					newTechNumber, obj.getId());
			if (duplicateObject != null) {
				String parentName;
				if (obj.getParent() != null) {
					parentName = DBUtils.fullObjectPath(obj.getParent());
				} else {
					parentName = resourceBundle.getString("ObjectsRoot");
				}
				throw new EDBLogicError(MessageFormat.format(resourceBundle.getString("ObjectProcessor_DuplicateObjectError"),
						parentName, obj.getHierarchyElement().getElementClass().getName(),
						newTechNumber, DBUtils.fullObjectPath(duplicateObject)));
			}
			checkTechNumber(newTechNumber);
			obj.setName(newName);
			obj.setDescription(newDescription);
			obj.setTechNumber(newTechNumber);
		} catch (final Throwable ex) {

			// The error is rethrown unchanged. Rolling back is left to whoever owns the
			// transaction.
			throw ex;
		}
	}

	private void checkCreateObjectParameter(java.lang.Object parameter, String parameterName)
			throws EDBLogicError {
		// The message is the localized prefix followed by the parameter name, for example "...
		// name == null".
		if (parameter == null) {
			throw new EDBLogicError(
					resourceBundle.getString("ObjectProcessor_ObjectCreateError") + ' ' + parameterName
							+ " == null");
		}
	}

	private void checkMethodParameter(java.lang.Object parameter, String parameterName, String methodName)
			throws EDBLogicError {
		if (parameter == null) {
			throw new EDBLogicError(resourceBundle.getStringFormat(
					"Processors_IllegalMethodParametersError",
					methodName, parameterName + " == null"));
		}
	}

	@Override
	public void hideParameter(final Long objectId, final Long parameterId) throws Throwable {
		checkMethodParameter(objectId, "objectId", "hideParameter");
		checkMethodParameter(parameterId, "parameterId", "hideParameter");
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			hideParameterInSessionContext(ses, objectId, parameterId);
		}
	}

	/**
	 * A parameter cannot be hidden while links use it on this object. That covers
	 * parameter-parameter links with it at either end, and object-parameter links targeting it.
	 * The object-parameter query runs only if no parameter-parameter link was found. Either kind
	 * found raises the error.
	 */
	@Override
	public void hideParameterInSessionContext(final Session session, final Long objectId, final Long parameterId)
			throws Throwable {
		checkMethodParameter(objectId, "objectId", "hideParameter");
		checkMethodParameter(parameterId, "parameterId", "hideParameter");
		List<?> parameterLinks = session.createQuery(
						"from P2PLink l where (l.fromObject.id=:objId and l.fromParameter.id=:parId) "
								+ "or (l.toObject.id=:objId and l.toParameter.id=:parId)")
				.setParameter("objId", objectId).setParameter("parId", parameterId).list();
		if (parameterLinks.isEmpty()) {
			parameterLinks = session.createQuery(
					"from O2PLink l where l.toObject.id=:objId and l.toParameter.id=:parId")
					.setParameter("objId", objectId).setParameter("parId", parameterId).list();
		}
		if (!parameterLinks.isEmpty()) {
			throw new EDBLogicError(resourceBundle.getString("ObjectProcessor_CantHideParameterLinksInvalid"));
		}
		// The transaction is begun only after the link check passes. The transaction-context
		// method then repeats that check inside it.
		final Transaction tx = session.beginTransaction();
		session.doWork(new Work() {

			@Override
			public void execute(final Connection connection) throws SQLException {
				connection.setAutoCommit(false);
			}
		});
		try {
			hideParameterInTransactionContext(session, objectId, parameterId);
			tx.commit();
		} catch (final Throwable ex) {
			tx.rollback();
			throw ex;
		}
	}

	/**
	 * Order of checks: links on the parameter, then that the object exists, then the lock, then
	 * that the parameter exists. Only then is the hidden row inserted.
	 */
	@Override
	public void hideParameterInTransactionContext(final Session session, final Long objectId, final Long parameterId)
			throws Throwable {
		checkMethodParameter(objectId, "objectId", "hideParameter");
		checkMethodParameter(parameterId, "parameterId", "hideParameter");
		List<?> parameterLinks = session.createQuery(
						"from P2PLink l where (l.fromObject.id=:objId and l.fromParameter.id=:parId) "
								+ "or (l.toObject.id=:objId and l.toParameter.id=:parId)")
				.setParameter("objId", objectId).setParameter("parId", parameterId).list();
		if (parameterLinks.isEmpty()) {
			parameterLinks = session.createQuery(
					"from O2PLink l where l.toObject.id=:objId and l.toParameter.id=:parId")
					.setParameter("objId", objectId).setParameter("parId", parameterId).list();
		}
		if (!parameterLinks.isEmpty()) {
			throw new EDBLogicError(resourceBundle.getString("ObjectProcessor_CantHideParameterLinksInvalid"));
		}
		CObject obj = session.get(CObject.class, objectId);
		if (obj == null) {
			throw new EDBLogicError(resourceBundle.getStringFormat("CantFindObjectByIdError", objectId));
		}
		if (lockPlugin != null && !lockPlugin.isLockedByMyself(obj)) {
			throw new EDBLogicError(
					resourceBundle.getString("Processors_CantModifyUnlockedObject"));
		}
		Parameter par = session.get(Parameter.class, parameterId);
		if (par == null) {
			throw new EDBLogicError(
					resourceBundle.getStringFormat("CantFindParameterByIdError", parameterId));
		}
		// The row is inserted with raw SQL through the session's connection and a null class_id,
		// so it records hiding for this object alone.
		session.doWork(new Work() {
			@Override
			public void execute(final Connection connection) throws SQLException {
				try (PreparedStatement ps = connection
						.prepareStatement(
								"insert into hidden_parameters (object_id, parameter_id, class_id) values " +
										"(?, ?, null)")) {
					ps.setLong(1, objectId);
					ps.setLong(2, parameterId);
					ps.executeUpdate();
				}
			}
		});
		// The object is reloaded from the database so its in-session state reflects the inserted
		// row.
		session.refresh(obj);
	}

	/**
	 * Only the lock is checked. There is no link check, no existence check and no refresh, and the
	 * ids come from the given entities.
	 */
	@Override
	public void hideParameterInTransactionContextQuckly(final Session session, final CObject object, final Parameter parameter)
			throws Throwable {

		if (lockPlugin != null && !lockPlugin.isLockedByMyself(object)) {
			throw new EDBLogicError(
					resourceBundle.getString("Processors_CantModifyUnlockedObject"));
		}
		session.doWork(new Work() {
			@Override
			public void execute(final Connection connection) throws SQLException {
				try (PreparedStatement ps = connection
						.prepareStatement(
								"insert into hidden_parameters (object_id, parameter_id, class_id) " +
										"values (?, ?, null)")) {
					ps.setLong(1, object.getId());
					ps.setLong(2, parameter.getId());
					ps.executeUpdate();
				}
			}
		});
	}

	@Override
	public void showParameter(final Long objectId, final Long parameterId) throws Throwable {
		checkMethodParameter(objectId, "objectId", "showParameter");
		checkMethodParameter(parameterId, "parameterId", "showParameter");
		DBUtils.checkConnection(dbConnector);
		try (Session ses = dbConnector.getSession()) {
			// Unlike hideParameter, the transaction for showing is opened here, because
			// showParameterInSessionContext does not start one.
			final Transaction tx = ses.beginTransaction();
			ses.doWork(new Work() {

				@Override
				public void execute(final Connection connection) throws SQLException {
					connection.setAutoCommit(false);
				}
			});
			try {
				showParameterInSessionContext(ses, objectId, parameterId);
				tx.commit();
			} catch (final Throwable ex) {
				tx.rollback();
				throw ex;
			}
		}
	}

	/**
	 * Runs inside whatever transaction the caller holds. Deleting a row that does not exist
	 * affects zero rows and raises no error.
	 */
	@Override
	public void showParameterInSessionContext(final Session session, final Long objectId, final Long parameterId)
			throws Throwable {
		checkMethodParameter(objectId, "objectId", "showParameter");
		checkMethodParameter(parameterId, "parameterId", "showParameter");
		final CObject obj = session.get(CObject.class, objectId);
		if (obj == null) {
			throw new EDBLogicError(
					resourceBundle.getStringFormat("CantFindObjectByIdError",objectId));
		}
		if (lockPlugin != null && !lockPlugin.isLockedByMyself(obj)) {
			throw new EDBLogicError(
					resourceBundle.getString("Processors_CantModifyUnlockedObject"));
		}
		final Parameter par = session.get(Parameter.class, parameterId);
		if (par == null) {
			throw new EDBLogicError(
					resourceBundle.getStringFormat("CantFindParameterByIdError", parameterId));
		}
		session.doWork(new Work() {

			@Override
			public void execute(final Connection connection) throws SQLException {
				try (PreparedStatement ps = connection
						.prepareStatement(
								"delete from hidden_parameters where object_id=? and parameter_id=?")) {
					ps.setLong(1, objectId);
					ps.setLong(2, parameterId);
					ps.executeUpdate();
				}
			}
		});
	}

	/**
	 * Returns the first object with the given hierarchy element and techNumber under the same
	 * parent, or null if there is none. A null parentId means top level, and a non-null objectId
	 * excludes that object. For example, parentId 5, element 7, number "A1" and objectId 9 match
	 * where element is 7, number is "A1", parent is 5 and id is not 9.
	 */
	@SuppressWarnings("unchecked")
	private CObject checkDuplicateObject(final Session ses, final Long parentId,
										 final Long hierarchyElementId, final String techNumber,
										 final Long objectId) {
		String queryString = "from CObject obj " +
				"where obj.hierarchyElement.id=:he and obj.techNumber=:tn";
		if (parentId != null) {
			queryString += " and obj.parent.id=:parentId";
		} else {
			// A null parent must be tested with "is null", because binding null to "=" would match
			// no row.
			queryString += " and obj.parent is null";
		}
		if (objectId != null) {
			queryString += " and obj.id <> :objId";
		}
		Query<CObject> query = ses.createQuery(queryString, CObject.class);
		query.setParameter("he", hierarchyElementId).setParameter("tn", techNumber);
		if (parentId != null) {
			query.setParameter("parentId", parentId);
		}
		if (objectId != null) {
			query.setParameter("objId", objectId);
		}
		final List<CObject> list = query.getResultList();
		// Only the first match is used, for the error message. Several duplicates are treated the
		// same as one.
		if (!list.isEmpty()) {
			return list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Expects the caller's transaction and does not commit, check locks, validate arguments or
	 * look for duplicates. A detached parent or hierarchy element is re-attached by id through
	 * session.load. hierarchyElement must not be null, since it is dereferenced.
	 */
	@Override
	public CObject quicklyAddObjectInTransactionContext(final Session session, final CObject parent,
							   HierarchyElement hierarchyElement,
							   final String name, final String techNumber, final String description)
			throws Throwable {
		CObject parentObject = parent;
		if (parent != null && !session.contains(parent)) {
			parentObject = session.load(CObject.class, parent.getId());
		}
		if (!session.contains(hierarchyElement)) {
			hierarchyElement = session.load(HierarchyElement.class,
					hierarchyElement.getId());
		}
		CObject curObject = new CObject();
		curObject.setHierarchyElement(hierarchyElement);
		curObject.setName(name);
		curObject.setTechNumber(techNumber);
		curObject.setDescription(description);
		curObject.setParent(parentObject);
		session.save(curObject);
		// The quick template pass reads hierarchyElement's class, which fetches the element if the
		// load above produced an unfetched reference.
		addLinksByTemplatesQuickly(session, curObject);
		// The object is looked up by its new id in the same session before being returned. The
		// caller's eventual commit makes it and its links durable.
		curObject = session.load(CObject.class, curObject.getId());
		return curObject;
	}


}
