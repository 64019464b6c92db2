package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Класс реализации контейнера для Drag'n'Drop & Cut'n'Copy/Paste. Содержит
 * набор объектов, помещаемых в Clipboard.
 * <p>
 * Данные выдаются по запрошенному {@link DataFlavor}.
 * <p>
 * Объект не потокобезопасный.
 */
public class TransferContainer implements Transferable, Serializable {
    private static final long serialVersionUID = 1L;

    private Set<DataFlavor> flavors = new HashSet<DataFlavor>();
    /**
     * A set, so equal objects are stored once and their order is not defined.
     */
    private Set<Object> data = new HashSet<Object>();

    /**
     * Добавляет объект в контейнер. При этом регистрируются форматы
     * {@link DataFlavor} добавленного объекта.
     * 
     * @param obj
     *            - объект.
     * @return произошло ли добавление (в контейнере не может быть двух
     *         одинаковых объектов)
     */
    public boolean addObject(Object obj) {
	if (data.add(obj)) {
	    // stringFlavor is offered as well, as after a rebuild in removeObject.
	    flavors.add(DataFlavor.stringFlavor);
	    registerFlavor(obj);
	    return true;
	}
	return false;
    }

    /**
     * Удаляет объект из контейнера.
     * 
     * @param obj
     *            - объект для удаления.
     * @return удалился ли (был ли в контейнере такой объект).
     */
    public boolean removeObject(Object obj) {
	if (data.remove(obj)) {
	    // Rebuilt from scratch because another object may still supply the removed object's
	    // flavors.
	    flavors.clear();
	    buildFlavorSet();
	    return true;
	}
	return false;
    }

    /**
     * Возвращает массив контейнированных объектов.
     * 
     * @return массив контейнированных объектов.
     */
    public Object[] getObjects() {
	return data.toArray();
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
	if (!isDataFlavorSupported(flavor)) {
	    throw new UnsupportedFlavorException(flavor);
	}

	if (DataFlavor.stringFlavor.equals(flavor)) {
	    StringBuilder res = new StringBuilder();

	    for (Object obj : data) {
		if (obj instanceof Transferable) {
		    Transferable trans = (Transferable) obj;
		    if (trans.isDataFlavorSupported(flavor))
			res = res.append(trans.getTransferData(flavor)).append("\n");
		} else {
		    String str = "null";
		    if (obj != null) {
			try {
			    str = obj.toString();
			} catch (Throwable e) {
			    // A failing toString yields an empty line, so one bad object does not abort the
			    // copy.
			    str = "";
			}
		    }

		    res = res.append(str).append("\n");
		}
	    }
	    return res.toString();
	} else if ("application".equals(flavor.getPrimaryType()) && "x-java-serialized-object".equals(flavor.getSubType())) {
	    List<Object> list = new ArrayList<Object>(data.size());
	    for (Object obj : data) {
		if (obj instanceof Serializable && (flavor.getRepresentationClass().isAssignableFrom(obj.getClass()))) {
		    list.add(obj);
		} else if (obj instanceof Transferable) {
		    Transferable trans = (Transferable) obj;
		    if (trans.isDataFlavorSupported(flavor))
			list.add(trans.getTransferData(flavor));
		}
	    }
	    // Returns null rather than an empty list when nothing matched.
	    return list.isEmpty() ? null : list;
	} else {
	    List<Object> list = new ArrayList<Object>(data.size());
	    for (Object obj : data) {
		if (obj instanceof Transferable) {
		    Transferable trans = (Transferable) obj;
		    if (trans.isDataFlavorSupported(flavor))
			list.add(trans.getTransferData(flavor));
		}
	    }
	    return list.isEmpty() ? null : list;
	}
    }

    /**
     * Метод-помощник для формирования списка поддерживаемых flavor'ов.
     * 
     * @param obj
     *            - объект для добавления.
     */
    protected void registerFlavor(Object obj) {
	if (obj instanceof Transferable)
	    for (DataFlavor dataFlavor : ((Transferable) obj).getTransferDataFlavors())
		flavors.add(dataFlavor);
	else if (obj instanceof Serializable)
	    flavors.add(new DataFlavor(obj.getClass(), obj.getClass().getSimpleName()));
    }

    /**
     * Метод-помощник для формирования списка поддерживаемых flavor'ов целиком
     * (по добавленным объектам).
     */
    protected void buildFlavorSet() {
	flavors.add(DataFlavor.stringFlavor);
	for (Object obj : data)
	    registerFlavor(obj);
    }

    /**
     * Возвращает массив DataFlavor, которые поддерживает контейнер.
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
	DataFlavor[] dataFlavors = new DataFlavor[flavors.size()];
	int i=0;
	for(DataFlavor flavor : flavors){
	    dataFlavors[i++]=flavor;
	}
	return dataFlavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
	return flavors.contains(flavor);
    }

}
