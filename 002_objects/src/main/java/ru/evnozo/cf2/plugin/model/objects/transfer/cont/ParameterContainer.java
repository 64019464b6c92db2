/*
 * Carries a parameter's id, type, origin, name, description and tag suffix between databases.
 * doPack copies these from a Parameter. doUnPack asks the provider to create the parameter under a
 * COClass owner and records the mapping, while findEqual locates stored parameters with the same
 * type, name, origin and suffix. equals, hashCode, isEqual and copyFields each compare or copy a
 * subset of these fields, with a null suffix handled as a valid value throughout.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.util.List;
import java.util.Objects;

import org.hibernate.Session;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.DBUtils;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.ParameterOrigin;
import ru.evnozo.cf2.plugin.model.objects.ParameterType;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;

public class ParameterContainer extends DBObjectContainer
{
	private static final long serialVersionUID = -4192706934623381396L;

	/**
	 * Package-private fields filled by doPack; description has no setter and is not copied by
	 * copyFields.
	 */
	ParameterType type;
	ParameterOrigin origin;
	String name;
	String description;
	String tagSuffix;

	public String getTagSuffix()
	{
		return tagSuffix;
	}

	public void setTagSuffix(String suffix)
	{
		this.tagSuffix = suffix;
	}

	public String getDescription()
	{
		return description;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ParameterType getType()
	{
		return type;
	}

	public void setType(ParameterType type)
	{
		this.type = type;
	}

	public ParameterOrigin getOrigin()
	{
		return origin;
	}

	public void setOrigin(ParameterOrigin origin)
	{
		this.origin = origin;
	}

	/**
	 * Maps the origin to its lowercase text, which findEqual compares against the stored originH
	 * column. An origin outside the four known values throws Error, and a null origin throws
	 * NullPointerException.
	 */
	public String getOriginH()
	{
		if (origin.equals(ParameterOrigin.OUT))
		{
			return "out";
		}
		else if (origin.equals(ParameterOrigin.IN))
		{
			return "in";
		}
		else if (origin.equals(ParameterOrigin.IN_OUT))
		{
			return "in-out";
		}
		else if (origin.equals(ParameterOrigin.MEMORY))
		{
			return "memory";
		}
		else
		{
			throw new Error("Unknown origin: " + origin);
		}
	}

	@Override
	protected void doPack(Object obj, ITransferProcessProvider provider) throws ETransferException
	{
		provider.getWorkStatistic().markMethodStart(this.getClass().getSimpleName() + ".doPack");
		if (obj instanceof DBObject)
		{
			log.trace("doPack for {}", DBUtils.getObjectName((DBObject) obj));
		}
		if (obj == null)
		{
			throw new ETransferException("Объект для упаковки = null");
		}
		else
		{
			Parameter param = null;
			if (obj instanceof Parameter)
			{
				param = (Parameter) obj;
				// The container keeps the parameter's own id and uses its name as the mnemonic
				// name that appears in transfer error messages.
				this.setId(param.getId());
				this.type = param.getType();
				this.name = param.getName();
				this.origin = param.getOrigin();
				this.description = param.getDescription();
				this.tagSuffix = param.getTagSuffix();
				this.setMnemonicName(name);
				log.trace("doPack для {} end", param.getName());
				provider.getWorkStatistic().markMethodStop(this.getClass().getSimpleName() + ".doPack");
			}
			else
			{
				throw new ETransferException("Объект имеет неподходящий тип " + obj.getClass().getName());
			}
		}
	}

	@Override
	protected TransferResult doUnPack(Object parent, ITransferProcessProvider provider)
	{
		provider.getWorkStatistic().markMethodStart(this.getClass().getSimpleName() + ".doUnPack");
		// The parent must be a COClass. A provider exception becomes an error in the result, and a
		// result without an object is only logged, so the unpacked map is updated only on success.
		try
		{
			TransferResult result = new TransferResult();
			if (parent != null)
			{
				COClass owner = null;
				if (parent instanceof COClass)
				{
					owner = (COClass) parent;
					try
					{
						result = provider.unpackParameter(this, owner);
					}
					catch (Throwable e1)
					{
						result.appendError("Не удалось добавить параметр " + this.getMnemonicName() + ":\n" + e1.getMessage());
						log.warn("Не удалось добавить параметр:\n{}", LoggingUtils.dumpThrowable(e1));
						return result;
					}
					if (result.getResult() != null)
					{
						// Records the container-to-parameter pair in the provider's unpacked map.
						provider.updateUnPackedMap(this, result.getResult());
					}
					else
					{
						log.warn("Не удалось добавить параметр:\n{}", result.getErrors());
					}
					return result;
				}
				else
				{
					result.appendError("Параметр " + this.getMnemonicName() + " не может быть добавлен к указанному узлу.");
					return result;
				}
			}
			else
			{
				result.appendError("Не указана позиция для вставки параметра " + this.getMnemonicName());
				return result;
			}
		}
		finally
		{
			provider.getWorkStatistic().markMethodStop(this.getClass().getSimpleName() + ".doUnPack");
		}
	}

	@Override
	public boolean equals(Object object)
	{
		if (object instanceof ParameterContainer)
		{
			ParameterContainer pc = (ParameterContainer) object;
			// Two containers are equal when id, origin, type, name and suffix all match, with two
			// null suffixes counting as equal. The id, origin, type and name of this container
			// must be non-null.
			return this.getId().equals(pc.getId()) && this.origin.equals(pc.getOrigin()) && this.type.equals(pc.getType()) && this.name.equals(pc.getName())
			// Суффиксы совпадают или оба отсутствуют
			&& ((this.tagSuffix != null && this.tagSuffix.equals(pc.tagSuffix)) || (this.tagSuffix == null && pc.getTagSuffix() == null));
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// Sums the hashes of id, name and suffix (a null suffix hashes to 0) and divides by 3. For
		// example, hashes 10, 20 and 0 give 30 / 3 = 10. Equal containers share these fields, so
		// they get equal hashes.
		return (getId().hashCode() + name.hashCode() + Objects.hashCode(tagSuffix)) / 3;
	}

	@Override
	public String toString()
	{
		return "CF2ParameterContainer & Name: " + this.getName() + "; Type: " + this.getType() + "; Origin: " + this.getOriginH() + "; Suffix: " + this.getTagSuffix() + "; Description: '" + this.getDescription() + "'";
	}

	@Override
	public DBObject[] findEqual(ITransferProcessProvider provider)
	{
		Session session = provider.getSession();
		// The id is not part of the match; type and origin are compared in their string forms, and
		// two null suffixes count as equal.
		List<?> list = session.createQuery("FROM Parameter p WHERE p.typeH = :type AND p.name = :name AND p.originH = :origin AND (p.tagSuffix = :sfx OR (p.tagSuffix IS NULL AND :sfx IS NULL))").setParameter("type", this.getType().toString()).setParameter("name", this.getName()).setParameter("origin", this.getOriginH()).setParameter("sfx", this.getTagSuffix()).list();
		// Each row is cast to DBObject; an empty result gives an empty array.
		DBObject[] result = new DBObject[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			result[i] = (DBObject) list.get(i);
		}
		return result;
	}

	@Override
	protected void copyFields(DBObjectContainer readyContainer)
	{
		ParameterContainer container = (ParameterContainer) readyContainer;
		this.setId(container.getId());
		this.setName(container.getName());
		this.setMnemonicName(container.getName());
		this.setOrigin(container.getOrigin());
		this.setTagSuffix(container.getTagSuffix());
		this.setType(container.getType());
	}

	/**
	 * Matches a stored Parameter by name, origin, type and suffix only, the same fields findEqual
	 * queries, so ids play no part here.
	 */
	@Override
	public boolean isEqual(DBObject equalObject)
	{
		Parameter p = (Parameter) equalObject;
		return this.getName().equals(p.getName()) && this.getOrigin().equals(p.getOrigin()) && this.getType().equals(p.getType()) && Objects.equals(this.getTagSuffix(), p.getTagSuffix());
	}
}
