/*
 * Carries a COClass's name, description, tag prefix and suffix-only flag between pack and unpack.
 * doPack copies these fields from a COClass and registers the container with the provider through
 * updatePackedMap, which DBObjectContainer.pack consults through packedMap before packing again.
 * doUnPack checks the parent type and hands the container to provider.unpackCOClass, recording a
 * non-null result in the unpacked map. findEqual and isEqual match existing classes by name alone,
 * while equals also compares the flag and the id.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.DBUtils;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;

public class COClassContainer extends DBObjectContainer
{
	private static final long serialVersionUID = 7L;

	private String name;
	
	private String description;

	private String tagPrefix;

	private boolean onlySuffixInTagName = false;

	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	
	public void setOnlySuffixInTagName(boolean value)
	{
		onlySuffixInTagName = value;
	}
	
	public boolean isOnlySuffixInTagName()
	{
		return onlySuffixInTagName;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getTagPrefix()
	{
		return tagPrefix;
	}
	
	public void setTagPrefix(String prefix)
	{
		this.tagPrefix = prefix;
	}

	/**
	 * Returns the same value as isOnlySuffixInTagName; equals reads the other container's flag
	 * through this getter.
	 */
	public boolean getOnlySuffixInTagName()
	{
		return isOnlySuffixInTagName();
	}

	@Override
	protected void doPack(Object obj, ITransferProcessProvider provider) throws ETransferException
	{
		provider.getWorkStatistic().markMethodStart(getClass().getSimpleName() + ".doPack");
		// instanceof is false for null, so a null object skips the trace and is rejected by the
		// check below.
		if(obj instanceof DBObject)
		{
			log.trace("doPack for {}",DBUtils.getObjectName((DBObject)obj));
		}
		if(obj == null)
		{
			throw new ETransferException("Объект для упаковки == null");
		}
		COClass coClass = null;
		if(obj instanceof COClass)
		{
			coClass = (COClass)obj;
			setId(coClass.getId());
			setName(coClass.getName());
			setMnemonicName(coClass.getName());
			setDescription(coClass.getDescription());
			setOnlySuffixInTagName(coClass.getOnlySuffixInTagName());
			setTagPrefix(coClass.getTagPrefix());
			// Registered only after every field is set, because DBObjectContainer.pack copies a
			// registered container into later containers for the same object.
			provider.updatePackedMap(coClass, this);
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
			COClass parentClass = null;
			// A null parent goes to the provider as no parent class, while a parent of any type
			// other than COClass ends the unpack with an error before the provider is called.
			if(parent == null)
			{
				parentClass = null;
			}
			else if(parent instanceof  COClass)
			{
				parentClass = (COClass)parent;
			}
			else
			{
				result.appendError("Тип " + getMnemonicName() + " не может быть добавлен к указанному объекту");
				return result;
			}
			result = provider.unpackCOClass(this, parentClass);
			if(result.getResult() != null)
			{
				provider.updateUnPackedMap(this, result.getResult());
			}
			return result;
		}
		finally
		{
			// Runs on the early error return too, so each start mark gets its stop mark.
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
			// Every class with this container's name is returned, so zero, one or several matches
			// are possible; the id plays no part.
			list = session.createQuery("FROM COClass c WHERE c.name = :name").setParameter("name", getName()).getResultList();
		}
		catch(HibernateException e)
		{
			// The error is thrown on, so a failed lookup is not taken for a missing class.
			log.warn("Ошибка Hibernate:\n{}", LoggingUtils.dumpThrowable(e));
			throw e;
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
		// The id and mnemonic name are copied along with the class fields, so this container ends
		// up matching the ready one field for field.
		COClassContainer container = (COClassContainer)readyContainer;
		setId(container.getId());
		setName(container.getName());
		setDescription(container.getDescription());
		setTagPrefix(container.getTagPrefix());
		setOnlySuffixInTagName(container.isOnlySuffixInTagName());
		setMnemonicName(container.getMnemonicName());
	}
	
	@Override
	public boolean isEqual(DBObject equalObject)
	{
		if(equalObject instanceof  COClass)
		{
			COClass object = (COClass)equalObject;
			// Matching is by name only, so a class with the same name but another id or
			// description still counts as equal.
			return(object != null && getName().equals(object.getName()));
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof COClassContainer)
		{
			COClassContainer container = (COClassContainer)obj;
			return(container.getName().equals(name) && 
					container.getOnlySuffixInTagName() == onlySuffixInTagName && 
					container.getId().equals(this.getId()));
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Built from the name only, which equals also compares, so equal containers share a hash
		// code.
		return name.hashCode();
	}
}
