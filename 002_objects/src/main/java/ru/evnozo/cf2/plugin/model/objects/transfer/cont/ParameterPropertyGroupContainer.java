/*
 * Unpacks a property group that belongs to a parameter, and finds stored groups that match it. The
 * base doUnPack records an error only when there is no parent. This class then requires the parent
 * to be a ParameterEntry with both parameter and owner set. Only when no error was recorded does
 * it pass owner, parameter and itself to the provider's unpackPropertyGroup. findEqual reads
 * object-level and class-level parameter groups from the Hibernate session and keeps those with
 * the same descriptor class name.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.ParameterEntry;

/**
 * Контейнер группы свойств, привязанной к параметру.
 */
public class ParameterPropertyGroupContainer extends PropertyGroupContainer {
	private static final long serialVersionUID = -9138219078692095142L;

	@Override
	protected TransferResult doUnPack(Object parent, ITransferProcessProvider provider) {
		provider.getWorkStatistic().markMethodStart(getClass().getSimpleName() + ".doUnPack");
		try {
			log.trace("doUnPack parent = {} group = {}", parent, getDescriptionClassName());
			Parameter param = null;
			DBObject owner = null;
			// The base call returns a fresh result that carries an error only for a null parent;
			// the errors below are added to that same result.
			TransferResult result = super.doUnPack(parent, provider);

			if (!(parent instanceof ParameterEntry)) {
				// отсутствие позиции уже отмечено ошибкой в родительском методе
				if (parent != null)
					result.appendError("ГС нельзя добавить данному узлу: " + parent.getClass().getName());
			} else {
				param = ((ParameterEntry) parent).parameter;
				owner = ((ParameterEntry) parent).owner;
			}
			
		
			// Also reached after a wrong parent type, because param and owner stay null, so that
			// case collects two errors; a ParameterEntry with a null field gets only this one.
			if (param == null || owner == null) {
				log.trace("Неверно указан объект для вставки группы свойств \"{}\" param = {} owner = {}", 
						getDescriptionClassName(), param, owner);
				result.appendError("Неверно указан объект для вставки группы свойств \"" + getDescriptionClassName() + "\"");
			}
			
			// Any error, including the null-parent one from the base class, returns before the
			// provider is asked to insert anything.
			if (result.isError())
				return result;
			else
				return provider.unpackPropertyGroup(owner, param, this);
		} finally {
			provider.getWorkStatistic().markMethodStop(getClass().getSimpleName() + ".doUnPack");
		}
		
	}
	
	@Override
	protected void copyFields(DBObjectContainer readyContainer) {
		// The cast expects readyContainer to be this same class, or it throws ClassCastException;
		// the values map is then shared with the source container, not copied.
		ParameterPropertyGroupContainer container = (ParameterPropertyGroupContainer) readyContainer;
		setId(container.getId());
		setDescriptionClassName(container.getDescriptionClassName());
		setValues(container.getValues());
	}
	
	@Override
	public DBObject[] findEqual(ITransferProcessProvider provider) {
		try {
			Session session = provider.getSession();
			// The list from the first query is extended in place with the second query's results,
			// then filtered with isEqual, which compares only the descriptor class name, so
			// property values play no part in a match.
			List list = session.createQuery("FROM ObjectParameterPropertyGroup").list();
			list.addAll(session.createQuery("FROM ClassParameterPropertyGroup").list());
			
			for (Iterator it = list.iterator(); it.hasNext();)
				if (!isEqual((DBObject) it.next()))
					it.remove();
			
			if (!list.isEmpty()) {
				DBObject[] result = new DBObject[list.size()];
				for (int i = 0; i < result.length; i++)
					result[i] = (DBObject) list.get(i);
				return result;
			} else
				return new DBObject[0];
		} catch (HibernateException e) {
			// A Hibernate failure is logged and reported as no matches instead of being thrown.
			log.warn("Ошибка Hibernate во время поиска эквивалентных ГС:\n{}", LoggingUtils.dumpThrowable(e));
			return new DBObject[0];
		}
	}
	
}
