/*
 * Carries a CObject's id, name, description, technical number and its hierarchy element between
 * pack and unpack. doPack first packs the object's hierarchy element into a nested
 * HierarchyElementContainer, which in turn packs the element's class and parents, then copies the
 * object's own fields and registers the container with the provider. doUnPack hands the container
 * to provider.unpackCObject with an optional CObject parent. Unlike classes, existing objects are
 * matched by id in findEqual and isEqual.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.DBUtils;
import ru.evnozo.cf2.plugin.model.objects.HierarchyElement;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;

public class CObjectContainer extends DBObjectContainer
{
	private static final long serialVersionUID = 7089594664883711950L;

	private String name;
	
	private String description;
	
	private HierarchyElementContainer hierarchyElement;
	
	private String techNumber;
	
	public void setHierarchyElement(HierarchyElementContainer hierarchyElement)
	{
		this.hierarchyElement = hierarchyElement;
	}
	
	public HierarchyElementContainer getHierarchyElement()
	{
		return hierarchyElement;
	}

	public void setTechNumber(String techNumber)
	{
		this.techNumber = techNumber;
	}

	public String getTechNumber()
	{
		return techNumber;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		// A null name is stored as an empty string, so a container filled through this setter
		// holds a non-null name for equals, hashCode and the mnemonic name.
		this.name = name == null ? "" : name;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	@Override
	protected void doPack(Object obj, ITransferProcessProvider provider)
		throws ETransferException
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
		CObject cobject = null;
		if(obj instanceof CObject)
		{
			cobject = (CObject)obj;
			// A fresh nested container is made on each pack; if the element is already in the
			// packed map, DBObjectContainer.pack fills it from that container through copyFields.
			setHierarchyElement(new HierarchyElementContainer());
			try
			{
				// The element is looked up again by the id taken from the object, and a Hibernate
				// failure here is turned into an ETransferException so callers of pack see a
				// transfer error.
				HierarchyElement he = session.load(HierarchyElement.class, cobject.getHierarchyElement().getId());
				getHierarchyElement().pack(he, provider);
			}
			catch(HibernateException e)
			{
				log.warn("Ошибка Hibernate\n{}", LoggingUtils.dumpThrowable(e));
				throw new ETransferException("Ошибка при загрузке объекта и БД", e);
			}
			setId(cobject.getId());
			setDescription(cobject.getDescription());
			setName(cobject.getName());
			setTechNumber(cobject.getTechNumber());
			// Reads the field set just above, so setName must come first; a null object name gives
			// an empty mnemonic name.
			setMnemonicName(name);
			provider.updatePackedMap(cobject, this);
			provider.getWorkStatistic().markMethodStop(getClass().getSimpleName() + ".doPack");
		}
		else
		{
			throw new ETransferException("Объект имеет неподходящий тип " + obj.getClass().getName());
		}
	}

	@Override
	protected TransferResult doUnPack(Object parent, ITransferProcessProvider provider)
	{
		provider.getWorkStatistic().markMethodStart(getClass().getSimpleName() + ".doUnPack");
		try
		{
			TransferResult result = new TransferResult();
			CObject parentObj = null;
			// A null parent goes to the provider as no parent object; a parent of any type other
			// than CObject returns an error result without calling the provider.
			if(parent == null)
			{
				parentObj = null;
			}
			else if(parent instanceof CObject)
			{
				parentObj = (CObject)parent;
			}
			else
			{
				result.appendError("Объект " + getMnemonicName() + " не может быть добавлен к указанному узлу.");
				return result;
			}
			result = provider.unpackCObject(this, parentObj);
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
			// Looks up by the packed id only, not by name; a Hibernate error is logged and yields
			// an empty array, which the caller cannot tell apart from no match.
			list = session.createQuery("FROM CObject obj WHERE obj.id = :id").setParameter("id", getId()).getResultList();
		}
		catch(HibernateException e)
		{
			log.warn("Ошибка Hibernate:\n{}", LoggingUtils.dumpThrowable(e));
			return new DBObject[0];
		}
		DBObject[] result = new DBObject[list.size()];
		for(int i=0; i< list.size(); i++)
		{
			result[i] = (DBObject)list.get(i);
		}
		return result;
	}

	@Override
	public boolean isEqual(DBObject equalObject)
	{
		return equalObject != null && getId().equals(equalObject.getId());
	}

	@Override
	protected void copyFields(DBObjectContainer readyContainer)
	{
		CObjectContainer container = (CObjectContainer)readyContainer;
		setId(container.getId());
		setDescription(container.getDescription());
		// The nested container is shared by reference with the ready container, not copied.
		setHierarchyElement(container.getHierarchyElement());
		setMnemonicName(container.getMnemonicName());
		setName(container.getName());
		setTechNumber(container.getTechNumber());
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof CObjectContainer)
		{
			CObjectContainer cobject = (CObjectContainer) obj;
			// hierarchyElement is compared whether or not techNumber is null, as in hashCode.
			return  cobject.getId().equals(this.getId()) &&
					cobject.getName().equals(name) &&
							( techNumber == null && cobject.getTechNumber() == null  ||
									(techNumber != null && techNumber.equals(cobject.getTechNumber()))) && hierarchyElement.equals(cobject.getHierarchyElement());
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Integer average of the two hash codes, for example name hash 10 and element hash 4 give
		// (10 + 4) / 2 = 7; both fields also take part in equals.
		return (name.hashCode() + getHierarchyElement().hashCode()) / 2;
	}
}
