/*
 * Packs and unpacks an object-to-parameter link for transfer, adding a packed target parameter and
 * an internal flag to the object-to-object link container. doPack takes an O2PLinkEntry (a link
 * and its owning object) and loads the target parameter through the Hibernate session. It then
 * packs both end objects and the parameter, fixes the link direction and copies the link's
 * property values. doUnPack receives an entry for the object or parameter being inserted and
 * resolves the source, target and target parameter from that entry or from the provider's
 * equivalents before calling provider.unpackLink. findEqual and isEqual match existing links by
 * both ends, target parameter and descriptor class.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.EDBLogicError;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.link.LinkProperty;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.O2PLinkEntry;

/**
 * Контейнер для транспорта O2P-связи
 *
 */
public class O2PLinkContainer extends O2OLinkContainer {

	private static final long	serialVersionUID	= -4922985762523225015L;
	
	/**
	 * Целевой параметр
	 */
	private ParameterContainer	param				= null;

	/**
	 * Признак, что связь - внутренняя
	 */
	private boolean				internal			= false;

	/**
	 * Изменить признак, что связь внутренняя.
	 */
	protected void setInternal(boolean internal) {
		// Set only by setLinkDirection, when both packed end containers are equal. doUnPack reads
		// it and then uses the entry owner as both source and target.
		this.internal = internal;
	}

	/**
	 * Получить признак, что связь - внутренняя.
	 */
	protected boolean isInternal() {
		return internal;
	}

	/**
	 * Установить параметр, на который идет связь.
	 */
	public void setToParameter(final ParameterContainer param) {
		this.param = param;
	}

	/**
	 * Получить параметр, на который идет связь.
	 */
	public ParameterContainer getToParameter() {
		return param;
	}
	
	/**
	 * Only an O2PLinkEntry with a non-null link and owner is accepted, and anything else raises
	 * ETransferException. The target parameter is loaded before any container is packed, so a
	 * Hibernate failure leaves this container unfilled.
	 */
	@Override
	protected void doPack(Object obj, ITransferProcessProvider provider) throws ETransferException {
		provider.getWorkStatistic().markMethodStart(this.getClass().getSimpleName() + ".doPack");
		log.trace("doPack");

		final Session session = provider.getSession();
		// Проверяем, что объект задан
		if (obj == null) {
			throw new ETransferException("Объект для упаковки == null");
		}

		O2PLink link = null;
		DBObject owner = null;

		if (obj instanceof O2PLinkEntry) {
			link = (O2PLink) ((O2PLinkEntry) obj).link;
			owner = ((O2PLinkEntry) obj).owner;
		} else {
			throw new ETransferException("Объект имеет неподходящий тип " + obj.getClass().getName());
		}

		if (link == null || owner == null) {
			throw new ETransferException("Не верно указан объект для упаковки. (null)");
		}

		final DBObject toObject = link.getTo();
		final DBObject fromObject = link.getFrom();

		Parameter toParam = link.getToParameter();
		try {
			// Replaces the link's parameter with the instance the current session returns for the
			// same id. A HibernateException is logged and rethrown as ETransferException.
			toParam = session.load(Parameter.class, toParam.getId());
		} catch (HibernateException e) {
			log.warn("Ошибка Hibernate\n{}", LoggingUtils.dumpThrowable(e));
			throw new ETransferException("Ошибка при загрузке объекта и БД", e);
		}

		DBObjectContainer toContainer = packLinkedObject(toObject, provider);
		DBObjectContainer fromContainer = packLinkedObject(fromObject, provider);

		ParameterContainer toParamContainer = new ParameterContainer();
		toParamContainer.pack(toParam, provider);

		setToObject(toContainer);
		setFromObject(fromContainer);
		setToParameter(toParamContainer);

		// Must come after setToObject and setFromObject, because setLinkDirection compares those
		// two containers to decide whether the link is internal.
		setLinkDirection(((O2PLinkEntry) obj), link);

		setMnemonicName(link.getLinkDescriptor().getName());
		setLinkClassName(link.getDescriptorClassH());

		// Property values are keyed by property id in the inherited values map, so a repeated id
		// keeps the last value put.
		for (LinkProperty prop : link.getProperties()) {
			getValues().put(prop.getPropertyId(), prop.getValue());
		}

		provider.updatePackedMap(link, this);
		provider.getWorkStatistic().markMethodStop(this.getClass().getSimpleName() + ".doPack");
	}
	
	
	/**
	 * Failures are reported in the returned TransferResult rather than thrown, and the finally
	 * block closes the timing mark on every return path.
	 */
	@Override
	protected TransferResult doUnPack(final Object parent, final ITransferProcessProvider provider) {
		provider.getWorkStatistic().markMethodStart(this.getClass().getSimpleName() + ".doUnPack");
		
		try {

			TransferResult result = new TransferResult();
	
			if (parent == null) {
				result.appendError("Не указана позиция для вставки связи " + getMnemonicName() + '.');
				return result;
			}
			O2PLinkEntry entry = null;
			if (!(parent instanceof O2PLinkEntry)) {
				result.appendError("Не верно указана позиция для вставки связи " + getMnemonicName() + '.');
				return result;
			}
	
			entry = (O2PLinkEntry) parent;
			//Вставка только параметра. На этапе вставки параметра делать нечего.
			if ((directionFrom && entry.param != null) || (!directionFrom && entry.param == null)) {
				return result;
			}
			
			DBObject from = null;
			DBObject to = null;
			Parameter toParam = null;
			
			// For an internal link the owner is at both ends. When inserting at the parameter, the
			// entry's parameter is the target. Otherwise the owner's parameter equivalent to the
			// packed one is used, and a missing one ends with an error.
			if (isInternal()) {
				to = entry.owner;
				from = entry.owner;
				if (!directionFrom) {
					toParam = entry.param;
				} else {
					toParam = provider.getEqualParameter(getToParameter(), entry.owner);
					if (toParam == null) {
						result.appendError("Не найден параметр для вставки связи.");
						return result;
					}
				}
			} else if (directionFrom) {
				from = entry.owner;
				to = provider.findEqual(getToObject());
				if (to == null) {
					result.appendError("Не найден объект для вставки связи.");
					return result;
				}
				toParam = provider.getEqualParameter(getToParameter(), to);
				if (toParam == null) {
					result.appendError("Не найден параметр для вставки связи.");
					return result;
				}
			} else {
				// Incoming link: the entry supplies the target object and parameter, and the
				// source is looked up from its packed container.
				from = provider.findEqual(getFromObject());
				to = entry.owner;
				toParam = entry.param;
			}

			O2PLinkDescriptor descr = null;
			try {
				// The class name stored at pack time is resolved with Class.forName and looked up
				// among the model plugin's registered links. An unknown class is logged and then
				// reported like an unregistered descriptor.
				descr = (O2PLinkDescriptor) provider.getModelPlugin().getLinks().get(Class.forName(getLinkClassName()));
			} catch (ClassNotFoundException e) {
				log.warn("Не найден описатель связи " + getMnemonicName() + System.lineSeparator()
						+ LoggingUtils.dumpThrowable(e));
			}
			if (descr == null) {
				result.appendError("Связь " + getMnemonicName() + " не зарегистрирована в системе.");
				return result;
			}
			
			try {
				// On success, the result from unpackLink replaces the earlier empty result. If it
				// throws, the error goes into the earlier result: an EDBLogicError contributes its
				// message, and any other throwable its toString.
				result = provider.unpackLink(this, from, to, toParam);
			} catch (EDBLogicError e) {
				result.appendError("Не удалось добавить связь " + getMnemonicName() + ":\n" + e.getMessage());
				log.warn("Не удалось добавить связь {}:\n{}", getMnemonicName(), LoggingUtils.dumpThrowable(e));
				return result;
			} catch (Throwable e) {
				result.appendError("Не удалось добавить связь " + getMnemonicName() + ":\n" + e);
				log.warn("Не удалось добавить связь {}:\n{}", getMnemonicName(), LoggingUtils.dumpThrowable(e));
				return result;
			}
			return result;

		} finally {
			provider.getWorkStatistic().markMethodStop(this.getClass().getSimpleName() + ".doUnPack");
		}
	}



	/**
	 * Определить и установить направление связи.
	 * 
	 * @throws ETransferException
	 */
	public void setLinkDirection(O2PLinkEntry entry, O2PLink link) throws ETransferException {
		if (entry == null) {
			throw new ETransferException("entry == null");
		}
		// Internal case: the direction is taken only from the entry, so no parameter in the entry
		// means the owner is the source.
		if (getToObject().equals(getFromObject())) {
			// Если связь между свойствами одного объекта, считаем ее внутренней.
			setInternal(true);
			// Направление в переданном entry всегда и единственно верное!!!
			setDirectionFrom(entry.param == null);
		} else {
			// For an external link, the target test runs first. If the owner's id equals the
			// target object's id and the entry has no parameter or the same target parameter id,
			// the link is incoming. If the owner is the source object and there is no parameter,
			// the link is outgoing. Any other owner and parameter pair throws.
			if (link.getToObject() != null && entry.owner.getId().equals(link.getToObject().getId())
					&& ((entry.param == null) || entry.param.getId().equals(link.getToParameter().getId()))) {
					// owner является объектом назначения и параметр назначения не указан или совпадает
					setDirectionFrom(false);
				} else if (link.getFromObject() != null && entry.owner.getId().equals(link.getFromObject().getId())
						&& entry.param == null) {
					// owner является объектом источника, а параметра источника нет
					setDirectionFrom(true);
				} else {
					throw new ETransferException("Связь не принадлежит объекту.");
				}
			}	
	}
	
	
	/**
	 * Returns an empty array when either end or the target parameter has no equivalent yet, or
	 * when the query fails, so callers see "not found" rather than an error.
	 */
	@Override
	public DBObject[] findEqual(final ITransferProcessProvider provider) {

		DBObject from = provider.findEqual(getFromObject());
		DBObject to = provider.findEqual(getToObject());

		// Если хотя бы один из объектов-концов еще не вставлен, то не будем и искать
		if (from == null || to == null) {
			return new DBObject[0];
		}

		Parameter toParam = provider.getEqualParameter(getToParameter(), to);

		if (toParam == null) {
			return new DBObject[0];
		}
		
		try {
			Session s = provider.getSession();
			
			// An end packed as a CObjectContainer is matched on the link's object column, and any
			// other end on its class column. Both use the id of the equivalent already found.
			String fromSQL = (getFromObject() instanceof CObjectContainer) ? " l.fromObject.id = :fromId " : " l.fromClass.id = :fromId ";
			String toSQL = (getToObject() instanceof CObjectContainer) ? " l.toObject.id = :toId " : " l.toClass.id = :toId ";
					
			// The query also restricts by target parameter id and stored descriptor class name, so
			// only links of the same type between the same ends and parameter come back.
			List<DBObject> list = s.createQuery(
					"FROM O2PLink l Where " + toSQL + "AND" + fromSQL + "AND l.toParameter.id = :paramId AND l.descriptorClassH = :className",
					DBObject.class).setParameter("toId", to.getId()).setParameter("fromId", from.getId())
					.setParameter("paramId", toParam.getId()).setParameter("className", getLinkClassName()).getResultList();

			
			if (!list.isEmpty()) {
				DBObject[] result = new DBObject[list.size()];
				for (int i = 0; i < result.length; i++) {
					result[i] = list.get(i);
				}
				return result;
			}
			
		} catch (HibernateException e) {
			log.warn("При поиске аналогичных связей произошла ошибка:\n{}", LoggingUtils.dumpThrowable(e));
		}

		return new DBObject[0];
	}

	/**
	 * The cast throws ClassCastException for anything but an O2PLink. The parameter comparison
	 * runs only when the inherited checks pass.
	 */
	@Override
	public boolean isEqual(DBObject equalObject) {
		O2PLink link = (O2PLink) equalObject;
		return super.isEqual(equalObject) && getToParameter().isEqual(link.getToParameter());
	}

	/**
	 * Copies the inherited fields, then takes the same target parameter container reference held
	 * by the ready container.
	 */
	@Override
	protected void copyFields(DBObjectContainer readyContainer) {
		
		O2PLinkContainer container = (O2PLinkContainer) readyContainer;
		
		super.copyFields(readyContainer);
		setToParameter(container.getToParameter());
	}
	
}
