package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.Serializable;

/**
 * Базовый класс контейнеров, помещаемых в буфер обмена.
 * Контейнер выдаёт сам себя по формату своего класса.
 */
public abstract class AbstractTransferContainer implements Transferable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Формат контейнера: тот же, что строит TransferProcessor по классу контейнера.
	 */
	protected DataFlavor getFlavor() {
		// A DataFlavor built from a class uses the Java serialized object MIME type with that
		// class. Containers of the same class get equal flavors; different classes do not.
		return new DataFlavor(getClass(), getClass().getSimpleName());
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { getFlavor() };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return getFlavor().equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Any flavor other than this container's own is refused.
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return this;
	}
}
