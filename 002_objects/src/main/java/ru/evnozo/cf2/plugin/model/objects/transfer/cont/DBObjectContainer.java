package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;

/**
 * Контейнер для упаковки/распаковки объекта в БД.
 */
public abstract class DBObjectContainer 
	extends CF2TransferContainer
{

	/**
	 * Starts at 0, not null, so equals and isEqual in subclasses can call getId before setId.
	 */
	private Long id = 0L;
	
	/**
	 * Устанавливает ключ.
	 * @param id - ключ.
	 */
	public void setId(Long id)
	{
		this.id = id;
	}
	
	/**
	 * Возвращает ключ (из свойств).
	 * @return ключ, записанный ранее.
	 */
	public Long getId()
	{
		return id;
	}

	/**
	 * Проверяет, упаковывался ли уже объект. 
	 * Если да, то копирует поля готового контейнера в this.
	 * Если нет, то упаковывает объект.
	 * @throws ETransferException 
	 */
	@Override
	public void pack(Object obj, ITransferProcessProvider provider) throws ETransferException
	{
		// Only DBObject arguments are checked against the packed map; anything else, including
		// null, goes straight to the type check in doPack.
		if(obj instanceof DBObject)
		{
			DBObject dbObj = (DBObject)obj;
			DBObjectContainer ready = provider.packedMap(dbObj);
			if(ready == null)
			{
				// The first time an object is seen it is fully packed, and doPack registers it in
				// the packed map.
				super.pack(dbObj, provider);
			}
			else
			{
				// Reusing the ready container avoids packing shared classes and parents again.
				copyFields(ready);
			}
		}
		else
		{
			super.pack(obj, provider);
		}
	}
	
	/**
	 * Копирует поля из переданного контейнера в this.
	 * @param readyContainer - контейнер, поля из которого надо скопировать в this.
	 */
	abstract protected void copyFields(DBObjectContainer readyContainer);
	
	/**
	 * Возвращает существующие объекты с такими же полями.
	 * @param provider - это для обращения в БД
	 * @return список объектов (DBObject)
	 */
	abstract public DBObject[] findEqual(ITransferProcessProvider provider);
	
	
	/**
	 * Возвращает true, если переданный объект соответствует этому контейнеру.
	 * @param equalObject - объект для проверки.
	 * @return true, если объект соответствует контейнеру.
	 */
	abstract public boolean isEqual(DBObject equalObject);
}
