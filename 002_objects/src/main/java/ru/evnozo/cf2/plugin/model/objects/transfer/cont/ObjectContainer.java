package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;

/**
 * Базовый контейнер для хранения и транспортировки объектов.
 *
 */

public abstract class ObjectContainer extends AbstractTransferContainer {

	/**
	 * Логгер контейнера.
	 */
	protected transient Logger	log					= LoggerFactory.getLogger(this.getClass().getName());

	/**
	 * Мнемоника класса описателя объекта/свойства.
	 */
	private String				mnemonicName;

	/**
	 * Установить мнемонику.
	 */
	public void setMnemonicName(final String name) {
		mnemonicName = name;
	}

	/**
	 * Получить мнемонику.
	 */
	public String getMnemonicName() {
		return mnemonicName;
	}

	/**
	 * Выполнить паковку.
	 * 
	 * @throws ETransferException
	 */
	protected abstract void doPack(final Object obj, final ITransferProcessProvider provider) throws ETransferException;

	/**
	 * Проверить и вызвать переопределяемый метод.
	 * 
	 * @throws ETransferException
	 */
	public void pack(final Object obj, final ITransferProcessProvider provider) throws ETransferException {
		// When the process is canceled, packing is silently skipped and the container stays
		// unfilled.
		if (!provider.isCanceled()) {
			doPack(obj, provider);
		}
	}

	/**
	 * Выполнить распаковку.
	 */
	protected abstract TransferResult doUnPack(final Object parent, final ITransferProcessProvider provider);

	/**
	 * Проверить и вызвать переопределяемый метод.
	 */
	public TransferResult unPack(final Object parent, final ITransferProcessProvider provider) {
		TransferResult result = new TransferResult();
		// Canceling gives an error result without calling doUnPack.
		if (provider.isCanceled()) {
			result.appendError("Действие отменено.");
		} else {
			result = doUnPack(parent, provider);
		}
		return result;
	}

	/**
	 * Переинициализация логгера после десериализации.
	 * 
	 * @throws IOException
	 */
	private void readObject(final ObjectInputStream in) throws IOException {		
		// After deserialization the transient logger is null, so it is recreated first and is
		// there for the error below.
		log = LoggerFactory.getLogger(this.getClass().getName());
		try {
			// A ClassNotFoundException during reading is rethrown as IOException, the only checked
			// exception this method declares.
			in.defaultReadObject();
		} catch (ClassNotFoundException e) {
			log.warn("Ошибка при сериализации контейнера\n{}", LoggingUtils.dumpThrowable(e));
			throw new IOException("Ошибка при сериализации.", e);
		}
	}
}
