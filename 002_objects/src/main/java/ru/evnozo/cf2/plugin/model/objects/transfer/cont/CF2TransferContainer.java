package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;

public abstract class CF2TransferContainer 
	extends AbstractTransferContainer
{
	/**
	 * The logger is transient, so it is not serialized and readObject must recreate it after
	 * deserialization.
	 */
	protected transient Logger log = LoggerFactory.getLogger(getClass().getName());
	
	private String mnemonicName;
	
	public void setMnemonicName(String mnemonicName)
	{
		this.mnemonicName = mnemonicName;
	}
	
	public String getMnemonicName()
	{
		return mnemonicName;
	}
	
	/**
	 * Упаковка. Переопределяется в наследниках.
	 * @param obj - объект для упаковки.
	 * @param provider - поставщик данных, контекст сессии и тд
	 */
	protected abstract void doPack(Object obj, ITransferProcessProvider provider) throws ETransferException;
	
	/**
	 * Упаковка. Использует doPack, если пользователь не отменил действие.
	 * @param obj - объект для упаковки.
	 * @param provider - поставщик данных, контекст сессии и тд
	 */
	public void pack(Object obj, ITransferProcessProvider provider) throws ETransferException
	{
		// When the provider is canceled packing is skipped silently and the container keeps its
		// previous field values.
		if(!provider.isCanceled())
		{
			doPack(obj, provider);
		}
	}

	/**
	 * Классы-потомки должны переопределить эту функцию. 
	 * Распаковывает текущий контейнер (this) с учётом переданного родителя (Object parent).
	 */
	protected abstract TransferResult doUnPack(Object parent, ITransferProcessProvider provider);
	
	/**
	 * Распаковка контейнера. Использует doUnPack, если пользователь не отменил действие.
	 * @param parent - Родительский объект. Действ.объект, не контейнер!
	 * @param provider - поставщик данных, контекст сессии и тд.
	 */
	public TransferResult unPack(Object parent, ITransferProcessProvider provider)
	{
		TransferResult result = new TransferResult();
		// A canceled run yields an error result instead of calling doUnPack, so the caller sees
		// why nothing was unpacked.
		if(provider.isCanceled())
		{
			result.appendError("Действие отменено.");
		}
		else
		{
			result = doUnPack(parent, provider);
		}
		return result;
	}

	/**
	 * Восстанавливаем logger.
	 */
	private void readObject(ObjectInputStream in) throws IOException
	{
		// The transient field is null in a freshly deserialized instance, so the logger is
		// recreated first and is there for the error below.
		log = LoggerFactory.getLogger(getClass().getName());
		try
		{
			in.defaultReadObject();
		}
		catch(ClassNotFoundException e)
		{
			log.warn("Ошибка при сериализации контейнера\n{}", LoggingUtils.dumpThrowable(e));
			throw new IOException("Ошибка при сериализации.", e);
		}
	}
}
