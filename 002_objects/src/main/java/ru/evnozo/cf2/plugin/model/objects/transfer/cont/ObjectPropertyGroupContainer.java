/*
 * Transfers a property group attached to a database object. findEqual loads the object, class and
 * hierarchy-element property groups through the session and keeps those that isEqual accepts.
 * doUnPack runs the parent class's unpacking, requires the parent to be a DBObject, and then
 * passes this group to provider.unpackPropertyGroup.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;

/**
 * Контейнер для транспортировки ГС объекта
 * 
 *
 */
public class ObjectPropertyGroupContainer extends PropertyGroupContainer {
	
	/**
	 * serialVersionUID
	 */
	private static final long	serialVersionUID	= -8173451954774594800L;
	
	

	/**
	 * Takes only the id, description class name and values from the ready container, without
	 * calling the inherited copyFields.
	 */
	@Override
	protected void copyFields(DBObjectContainer readyContainer) {
		
		ObjectPropertyGroupContainer container = (ObjectPropertyGroupContainer) readyContainer;
		
		this.setId(container.getId());
		this.setDescriptionClassName(container.getDescriptionClassName());
		this.setValues(container.getValues());
		
	}
	/**
	 * Находит в БД ГС, совпадающую по всем полям.
	 */
	@Override
	public DBObject[] findEqual(final ITransferProcessProvider provider) {

		try {
			Session sess = provider.getSession();
			// Candidates from three entity types are merged into one list before filtering, and no
			// matches yields an empty array.
			List list = sess.createQuery("FROM ObjectPropertyGroup").list();
			list.addAll(sess.createQuery("FROM ClassPropertyGroup").list());
			list.addAll(sess.createQuery("FROM HierarchyElementPropertyGroup").list());

			// Removing through the iterator lets the list be filtered while it is traversed
			// without a ConcurrentModificationException.
			for (Iterator it = list.iterator(); it.hasNext();) {
				if (!isEqual((DBObject) it.next())) {
					it.remove();
				}
			}
			
			if (!list.isEmpty()) {
				DBObject[] result = new DBObject[list.size()];
				for (int i = 0; i < result.length; i++) {
					result[i] = (DBObject) list.get(i);
				}
				return result;
			} else {
				return new DBObject[0];
			}
		} catch (HibernateException e) {
			log.warn("Ошибка Hibernate во время поиска эквивалентных ГС:\n{}", LoggingUtils.dumpThrowable(e));
			return new DBObject[0];
		}
	}

	@Override
	protected TransferResult doUnPack(final Object parent, final ITransferProcessProvider provider) {
		provider.getWorkStatistic().markMethodStart(this.getClass().getSimpleName() + ".doUnPack");	
		log.trace("doUnPack parent = {} group = {}", parent, getMnemonicName());

		TransferResult result;
		try {

			// The parent class's checks run first, and a non-DBObject parent adds an error to that
			// result. Any error returns before unpackPropertyGroup, whose result otherwise
			// replaces the earlier one.
			result = super.doUnPack(parent, provider);
			
			if (!(parent instanceof DBObject)) {
				result.appendError("ГС нельзя добавить данному узлу: " + (parent == null ? "null" : parent.getClass().getName()));
			}

			if (result.isError()) {
				return result;
			}
			result = provider.unpackPropertyGroup((DBObject) parent, this);
		} finally {
			provider.getWorkStatistic().markMethodStop(this.getClass().getSimpleName() + ".doUnPack");
		}

		return result;

	}

}
