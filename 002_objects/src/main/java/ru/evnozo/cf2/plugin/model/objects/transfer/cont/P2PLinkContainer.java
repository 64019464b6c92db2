/*
 * Packs a parameter-to-parameter link into a transferable container and later recreates it in the
 * target database. doPack reloads both link parameters through the Hibernate session and packs
 * both end objects and both parameters into child containers. It then uses setLinkDirection to
 * record which end the owning entry sits on, copies the link properties and registers the
 * container with the provider. doUnPack reverses this: the owning entry supplies one end, the
 * provider finds the other end and its matching parameter, and the provider creates the link.
 * findEqual and isEqual match existing links by both ends, both parameters and the descriptor
 * class name.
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
import ru.evnozo.cf2.plugin.model.objects.link.P2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.P2PLinkEntry;

/**
 * Контейнер для связи между параметрами двух объектов (P2P).<br>
 * Помимо объектов FROM-TO и параметра TO, хранит параметр FROM.
 */
public class P2PLinkContainer extends O2PLinkContainer
{
	private static final long serialVersionUID = 2644001251225645165L;

	/**
	 * Packed FROM-side parameter; the TO-side parameter is kept by the superclass and reached
	 * through getToParameter and setToParameter.
	 */
	private ParameterContainer fromParam = null;

	public ParameterContainer getFromParameter()
	{
		return fromParam;
	}

	public void setFromParameter(ParameterContainer fromParam)
	{
		this.fromParam = fromParam;
	}

	/**
	 * Упаковка объекта связи в контейнер.
	 * 
	 * @param obj Связь, которую следует упаковать, в виде P2PLinkEntry
	 * @throws ETransferException В случае, если в метод не передан допустимый объект, выбрасывает это исключение с объяснением 
	 */
	@Override
	protected void doPack(Object obj, ITransferProcessProvider provider) throws ETransferException
	{
		provider.getWorkStatistic().markMethodStart(this.getClass().getSimpleName() + ".doPack");
		log.trace("doPack");
		Session session = provider.getSession();
		if (obj == null)
		{
			throw new ETransferException("Объект для упаковки == null");
		}
		else
		{
			P2PLink link = null;
			DBObject owner = null;
			if (obj instanceof P2PLinkEntry)
			{
				link = (P2PLink) ((P2PLinkEntry) obj).link;
				owner = ((P2PLinkEntry) obj).owner;
				// Both the link and its owner must be present; an entry missing either is rejected
				// by the else branch below.
				if (link != null && owner != null)
				{
					DBObject toObject = link.getTo();
					DBObject fromObject = link.getFrom();
					Parameter toParam = link.getToParameter();
					Parameter fromParam = link.getFromParameter();
					try
					{
						// Each parameter is replaced by the instance the session returns for its
						// id. A Hibernate failure here is logged and rethrown as
						// ETransferException wrapping the cause.
						toParam = session.load(Parameter.class, toParam.getId());
						fromParam = session.load(Parameter.class, fromParam.getId());
					}
					catch (HibernateException e1)
					{
						log.warn("Ошибка Hibernate\n{}", LoggingUtils.dumpThrowable(e1));
						throw new ETransferException("Ошибка при загрузке объекта и БД", e1);
					}
					// Both end objects go through packLinkedObject, while both parameters are
					// packed into fresh ParameterContainer instances.
					DBObjectContainer toContainer = packLinkedObject(toObject, provider);
					DBObjectContainer fromContainer = packLinkedObject(fromObject, provider);
					ParameterContainer toParamC = new ParameterContainer();
					toParamC.pack(toParam, provider);
					ParameterContainer fromParamC = new ParameterContainer();
					fromParamC.pack(fromParam, provider);
					// setLinkDirection below compares toObject and fromObject, so the end
					// containers are set before it runs.
					setToObject(toContainer);
					setFromObject(fromContainer);
					setToParameter(toParamC);
					setFromParameter(fromParamC);
					setLinkDirection((P2PLinkEntry) obj, link);
					setMnemonicName(link.getLinkDescriptor().getName());
					setLinkClassName(link.getDescriptorClassH());
					// Добавляем все свойства связи
					for (LinkProperty prop : link.getProperties())
					{
						// Each link property is copied into the values map keyed by property id;
						// if an id repeats, the last value wins.
						getValues().put(prop.getPropertyId(), prop.getValue());
					}
					// The link-to-container pair is registered with the provider only after every
					// field of this container has been filled.
					provider.updatePackedMap(link, this);
					provider.getWorkStatistic().markMethodStop(this.getClass().getSimpleName() + ".doPack");
				}
				else
				{
					throw new ETransferException("Не верно указан объект для упаковки.");
				}
			}
			else
			{
				throw new ETransferException("Объект имеет неподходящий тип " + obj.getClass().getName());
			}
		}
	}

	/**
	 * Распаковка объекта контейнера в базу данных.
	 * Результат распаковки возвращается в виде результата обработки.
	 * Метод возвращает информацию об ошибках, в том числе - невозможность распаковки объекта (связи)
	 * Метод возвращает результат не как свойство самого контейнера, а как информацию о распакованном объекте, возвращаемую как 
	 * свойство возвращаемого значения.
	 * 
	 * @param parent Позиция (P2PLinkEntry), в которую вставляется связь
	 * @return TransferResult Информация о результате обработки: статистика, ошибки и, непосредственно, объект
	 */
	@Override
	protected TransferResult doUnPack(Object parent, ITransferProcessProvider provider)
	{
		// Every return path, including the early error returns, passes through the finally block
		// that stops this statistic timer.
		provider.getWorkStatistic().markMethodStart(this.getClass().getSimpleName() + ".doUnPack");
		try
		{
			// Failures are appended to this result instead of being thrown, and the result is
			// returned at each failure point.
			TransferResult result = new TransferResult();
			if (parent != null)
			{
				P2PLinkEntry entry = null;
				if (parent instanceof P2PLinkEntry)
				{
					entry = (P2PLinkEntry) parent;
					if (entry.owner != null)
					{
						DBObject to = null;
						DBObject from = null;
						Parameter toParam = null;
						Parameter fromParam = null;
						// For an internal link both ends are the owner, so only the parameter
						// opposite entry.param is looked up on the owner. For example, with
						// directionFrom true, entry.param is the FROM parameter and the TO
						// parameter is found by getEqualParameter(getToParameter(), owner).
						if (isInternal())
						{
							from = entry.owner;
							to = entry.owner;
							if (directionFrom)
							{
								fromParam = entry.param;
								// Находим параметр в БД
								toParam = provider.getEqualParameter(getToParameter(), entry.owner);
							}
							else
							{
								// Находим параметр в БД
								fromParam = provider.getEqualParameter(getFromParameter(), entry.owner);
								toParam = entry.param;
							}
						}
						// Иначе ищем объект по ключам
						else
						{
							// For an external link the owner stays on the side given by
							// directionFrom, and the provider locates the opposite object from its
							// packed container. If that object is not found, the link is skipped
							// with an error.
							if (directionFrom)
							{
								// Находим объект
								to = provider.findEqual(getToObject());
								if (to == null)
								{
									result.appendError("Не найден объект для вставки связи.");
									return result;
								}
								// Находим параметр в БД
								toParam = provider.getEqualParameter(getToParameter(), to);
								from = entry.owner;
								fromParam = entry.param;
							}
							else
							{
								// Находим объект
								from = provider.findEqual(getFromObject());
								if (from == null)
								{
									result.appendError("Не найден объект для вставки связи.");
									return result;
								}
								// Находим параметр в БД
								fromParam = provider.getEqualParameter(getFromParameter(), from);
								to = entry.owner;
								toParam = entry.param;
							}
						}
						// A null parameter from any lookup, including a null entry.param, ends
						// here with an error.
						if (toParam != null && fromParam != null)
						{
							P2PLinkDescriptor descr = null;
							try
							{
								// The descriptor is fetched from the model plugin's link registry,
								// keyed by the Class named by getLinkClassName. An unknown class
								// name is only logged; descr then stays null and the check below
								// reports the link as unregistered.
								descr = (P2PLinkDescriptor) provider.getModelPlugin().getLinks().get(Class.forName(getLinkClassName()));
							}
							catch (ClassNotFoundException e1)
							{
								log.warn("Не найден класс-descriptor связи {}:\n{}", getLinkClassName(), LoggingUtils.dumpThrowable(e1));
							}
							if (descr == null)
							{
								result.appendError("Связь " + getMnemonicName() + " не зарегистрирована в системе.");
								return result;
							}
							try
							{
								// On success the provider's own result is returned as is,
								// replacing the local one.
								result = provider.unpackLink(this, from, fromParam, to, toParam);
								return result;
							}
							catch (EDBLogicError e1)
							{
								// EDBLogicError contributes its message and any other Throwable
								// its toString; both are also logged with the full trace.
								result.appendError("Не удалось добавить связь " + getMnemonicName() + ":\n" + e1.getMessage());
								log.warn("Не удалось добавить связь {}:\n{}", getMnemonicName(), LoggingUtils.dumpThrowable(e1));
								return result;
							}
							catch (Throwable e2)
							{
								result.appendError("Не удалось добавить связь " + getMnemonicName() + ":\n" + e2.toString());
								log.warn("Не удалось добавить связь {}:\n{}", getMnemonicName(), LoggingUtils.dumpThrowable(e2));
								return result;
							}
						}
						else
						{
							result.appendError("Не найден параметр для вставки связи.");
							return result;
						}
					}
					else
					{
						result.appendError("Не указана позиция для вставки связи " + getMnemonicName() + ".");
						return result;
					}
				}
				else
				{
					result.appendError("Не верно указана позиция для вставки связи " + getMnemonicName() + ".");
					return result;
				}
			}
			else
			{
				result.appendError("Не указана позиция для вставки связи " + getMnemonicName() + ".");
				return result;
			}
		}
		finally
		{
			provider.getWorkStatistic().markMethodStop(this.getClass().getSimpleName() + ".doUnPack");
		}
	}

	/**
	 * Определяет расположение родительского элемента.
	 * @param entry Позиция связи: объект-владелец и его параметр
	 * @param link Связь для установки
	 */
	public void setLinkDirection(P2PLinkEntry entry, P2PLink link) throws ETransferException
	{
		// Only a null entry is checked here; entry.owner must be non-null for the id comparisons
		// below.
		if (entry == null)
		{
			throw new ETransferException("entry == null");
		}
		// Equal end containers mark the link internal; nothing in this method sets the flag back
		// to false.
		if (toObject.equals(fromObject))
		{
			setInternal(true);
		}
		// The TO side is tried first, so an internal link whose owner matches both ends with a
		// null entry.param gets directionFrom false. A null entry.param matches a side by owner id
		// alone; otherwise the parameter id must match too. If neither side matches, the method
		// throws.
		if (link.getToObject() != null && entry.owner.getId().equals(link.getToObject().getId()) && (entry.param == null || entry.param.getId().equals(link.getToParameter().getId())))
		{
			setDirectionFrom(false);
		}
		else if (link.getFromObject() != null && entry.owner.getId().equals(link.getFromObject().getId()) && (entry.param == null || entry.param.getId().equals(link.getFromParameter().getId())))
		{
			setDirectionFrom(true);
		}
		else
		{
			throw new ETransferException("Связь не принадлежит объекту.");
		}
	}

	/**
	 * Returns every stored P2PLink matching both ends, both parameters and the descriptor class
	 * name. Any failed lookup or query error yields an empty array, never null.
	 */
	@Override
	public DBObject[] findEqual(ITransferProcessProvider provider)
	{
		// Ищем FROM-объект
		DBObject from = provider.findEqual(getFromObject());
		if (from == null)
		{
			return new DBObject[] {};
		}
		Parameter fromParam = provider.getEqualParameter(getFromParameter(), from);
		if (fromParam == null)
		{
			return new DBObject[] {};
		}
		// Ищем TO-объект
		DBObject to = provider.findEqual(getToObject());
		if (to == null)
		{
			return new DBObject[] {};
		}
		Parameter toParam = provider.getEqualParameter(getToParameter(), to);
		if (toParam == null)
		{
			return new DBObject[] {};
		}
		// Ищем аналогичные связи в БД.
		try
		{
			Session session = provider.getSession();
			String fromSQL = "";
			// An end packed as CObjectContainer is matched by the link's object id; any other
			// container is matched by its class id.
			if (getFromObject() instanceof CObjectContainer)
			{
				fromSQL = " l.fromObject.id = :fromId ";
			}
			else
			{
				fromSQL = " l.fromClass.id = :fromId ";
			}
			String toSQL = "";
			if (getToObject() instanceof CObjectContainer)
			{
				toSQL = " l.toObject.id = :toId ";
			}
			else
			{
				toSQL = " l.toClass.id = :toId ";
			}
			// Object and parameter ids both come from the objects and parameters just found in the
			// database.
			List<DBObject> list = session.createQuery("FROM P2PLink l Where " + toSQL + "AND" + fromSQL + "AND l.toParameter.id = :toParamId AND l.fromParameter.id = :fromParamId AND l.descriptorClassH = :className", DBObject.class).setParameter("toId", to.getId()).setParameter("fromId", from.getId()).setParameter("toParamId", toParam.getId()).setParameter("fromParamId", fromParam.getId()).setParameter("className", getLinkClassName()).getResultList();
			// Query rows are copied into an array; an empty list falls through to the empty-array
			// return at the end.
			if (!list.isEmpty())
			{
				DBObject[] result = new DBObject[list.size()];
				for (int i = 0; i < result.length; i++)
				{
					result[i] = list.get(i);
				}
				return result;
			}
		}
		catch (HibernateException e)
		{
			log.warn("При поиске аналогичных связей произошла ошибка:\n{}", LoggingUtils.dumpThrowable(e));
		}
		return new DBObject[] {};
	}

	/**
	 * Adds the FROM-parameter comparison to the superclass check. It runs only when the superclass
	 * check passes, and equalObject is cast to P2PLink.
	 */
	@Override
	public boolean isEqual(DBObject equalObject)
	{
		P2PLink link = (P2PLink) equalObject;
		return super.isEqual(equalObject) && this.getFromParameter().isEqual(link.getFromParameter());
	}

	/**
	 * The superclass fields are copied first, then the FROM parameter; the FROM container is
	 * shared with readyContainer, not duplicated.
	 */
	@Override
	protected void copyFields(DBObjectContainer readyContainer)
	{
		P2PLinkContainer p = (P2PLinkContainer) readyContainer;
		super.copyFields(readyContainer);
		setFromParameter(p.getFromParameter());
	}
}
