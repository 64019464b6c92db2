/*
 * Carries a hierarchy element as its id, a container for its class and a container for its parent
 * element, so packing an element also packs its chain of parents. doPack loads the element's
 * class, packs it and the parent through their own pack methods, and only then registers itself
 * with the provider. doUnPack passes the container to provider.unpackHierarchyElement under an
 * optional parent element. Matching against existing elements compares class names and the parent
 * chain, not ids.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.DBUtils;
import ru.evnozo.cf2.plugin.model.objects.HierarchyElement;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;

public class HierarchyElementContainer 
	extends DBObjectContainer
{

	private static final long serialVersionUID = -2L;
	
	private COClassContainer classContainer = null;
	
	private HierarchyElementContainer parentContainer = null;

	public void setClassContainer(COClassContainer classContainer)
	{
		this.classContainer = classContainer;
	}
	
	public COClassContainer getClassContainer()
	{
		return classContainer;
	}
	
	public void setParentContainer(HierarchyElementContainer heContainer)
	{
		parentContainer = heContainer;
	}
	
	public HierarchyElementContainer getParentContainer()
	{
		return parentContainer;
	}
	
	@Override
	public void doPack(Object obj, ITransferProcessProvider provider) throws ETransferException
	{
		provider.getWorkStatistic().markMethodStart(getClass().getSimpleName() + ".doPack");
		if(obj instanceof DBObject)
		{
			log.trace("doPack for {}",DBUtils.getObjectName((DBObject)obj));
		}
		Session session = provider.getSession();
		if(obj == null)
		{
			throw new ETransferException("Объект для упаковки == null");
		}
		HierarchyElement elem = null;
		if(obj instanceof HierarchyElement)
		{
			elem = (HierarchyElement)obj;
			setId(elem.getId());
			setMnemonicName(elem.getElementClass().getName());
			setClassContainer(new COClassContainer());
			// A parent container is made before it is known whether one is needed; for a root
			// element it is set back to null below, and isEqual, equals and hashCode read a null
			// parent as the root.
			setParentContainer(new HierarchyElementContainer());
			try
			{
				COClass coclass = session.load(COClass.class, elem.getElementClass().getId());
				// The class and the parent go through pack, not doPack, so an object already in
				// the packed map is copied from its container instead of being packed again; the
				// parent call recurses up the chain.
				getClassContainer().pack(coclass, provider);
				if(elem.getParent() != null)
				{
					getParentContainer().pack(elem.getParent(), provider);
				}
				else
				{
					setParentContainer(null);
				}
			}
			catch(HibernateException e)
			{
				log.warn("Ошибка Hibernate\n{}", LoggingUtils.dumpThrowable(e));
				throw new ETransferException("Ошибка при загрузке объекта и БД", e);
			}
			// Registered only after the class and parents are packed, so a container taken from
			// the map already holds its whole chain.
			provider.updatePackedMap(elem, this);
			provider.getWorkStatistic().markMethodStop(getClass().getSimpleName() + ".doPack");
		}
		else
		{
			throw new ETransferException("Объект имеет неподходящий тип " + obj.getClass().getName());
		}
	}

	/**
	 * Распаковывает элемент иерархии через provider и заносит результат в карту распакованных.
	 */
	@Override
	public TransferResult doUnPack(Object parent, ITransferProcessProvider provider)
	{
		provider.getWorkStatistic().markMethodStart(getClass().getSimpleName() + ".doUnPack");
		try
		{
			TransferResult result = new TransferResult();
			HierarchyElement parentHe = null;
			if(parent == null)
			{
				parentHe = null;
			}
			else if(parent instanceof HierarchyElement)
			{
				parentHe = (HierarchyElement)parent;
			}
			else
			{
				result.appendError("Элемент иерархии " +
						getMnemonicName() + " не может быть добавлен к указанному узлу.");
				return result;
			}
			result = provider.unpackHierarchyElement(this, parentHe);
			if(result.getResult() != null)
			{
				provider.updateUnPackedMap(this, result.getResult());
			}
			return result;
		}
		finally
		{
			provider.getWorkStatistic().markMethodStop(getClass().getSimpleName() + ".doUnPack");
		}
	}

	@Override
	public DBObject[] findEqual(ITransferProcessProvider provider)
	{
		Session session = provider.getSession();
		List<?> list = null;
		try
		{
			// Every hierarchy element is read, and those failing isEqual are removed through the
			// iterator, which keeps the loop valid while the list shrinks.
			list = session.createQuery("FROM HierarchyElement").list();
		}
		catch(HibernateException e)
		{
			log.warn("Ошибка Hibernate:\n{}", LoggingUtils.dumpThrowable(e));
			return new DBObject[0];
		}
		Object obj;
		// Проверяем каждое значение и оставляем только нужные
		for(final Iterator<?> it = list.iterator(); it.hasNext(); )
		{
			obj = it.next();
			if(!isEqual((DBObject)obj))
			{
				it.remove();
			}
		}
		DBObject[] result = new DBObject[list.size()];
		for(int i=0; i< list.size(); i++)
		{
			result[i] = (DBObject)list.get(i);
		}
		return result;
	}

	@Override
	protected void copyFields(DBObjectContainer readyContainer)
	{
		HierarchyElementContainer he = (HierarchyElementContainer)readyContainer;
		setId(he.getId());
		// Class and parent containers are shared by reference with the ready container.
		setClassContainer(he.getClassContainer());
		setParentContainer(he.getParentContainer());
		setMnemonicName(he.getMnemonicName());
	}
	
	@Override
	public boolean isEqual(DBObject equalObject)
	{
		if(equalObject instanceof HierarchyElement)
		{
			HierarchyElement he = (HierarchyElement)equalObject;
			// Example: a container of class A whose parent container has class B and no parent
			// matches a stored element of class A under a root element of class B, whatever their
			// ids.
			return getClassContainer().isEqual(he.getElementClass()) &&
					(he.getParent() == null && getParentContainer() == null ||
					(getParentContainer() != null && getParentContainer().isEqual(he.getParent())));
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof HierarchyElementContainer)
		{
			HierarchyElementContainer he = (HierarchyElementContainer)obj;
			// Compares class containers and parent chains in the same shape as isEqual; this
			// element's id is not part of the comparison.
			return getClassContainer().equals(he.getClassContainer()) && 
					(getParentContainer() == null && he.getParentContainer() == null || 
					(getParentContainer() != null && getParentContainer().equals(he.getParentContainer())));
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Integer average with 0 standing in for a missing parent, so for example class hash 9 and
		// no parent give 9 / 2 = 4.
		return (getClassContainer().hashCode() + (getParentContainer() == null ? 0 : getParentContainer().hashCode())) / 2;
	}

}
