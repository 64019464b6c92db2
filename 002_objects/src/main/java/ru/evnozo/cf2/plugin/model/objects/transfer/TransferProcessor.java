package ru.evnozo.cf2.plugin.model.objects.transfer;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

import org.hibernate.HibernateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.DBUtils;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.CF2TransferContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.TransferContainer;

/**
 * Clipboard access backed by the system clipboard; every pack or unpack entry point closes the
 * provider session in its finally block.
 */
public class TransferProcessor implements ITransferProcessor {
    private Logger log = LoggerFactory.getLogger(getClass().getName());
    private Clipboard clipboard;

    public TransferProcessor() {
        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    /**
     * Проверяет, имеются ли данные в требуемом формате в наличии в буфере обмена
     * @param flavor - требуемый формат
     */
    @Override
    public boolean isDataFlavorAvailable(DataFlavor flavor) {
        return clipboard.isDataFlavorAvailable(flavor);
    }

    /**
     * Запоминает указанный объект в буфере обмена
     *
     * @param container - объект
     */
    @Override
    public void copyToClipboard(Transferable container) {
        // A null container leaves the current clipboard contents unchanged; no ownership listener
        // is registered.
        if (container != null)
            clipboard.setContents(container, null);
    }

    /**
     * Упаковывает указанные объекты и помещает их в буфер обмена одним общим контейнером
     *  @param srcs - список БД объектов
     * @param provider - механизм доступа к БД
     */
    @Override
    public void packAndCopyToClipBoard(List<Object> srcs, ITransferProcessProvider provider) {
        try {
            // An empty list never touches the clipboard.
            if (!srcs.isEmpty()) {
                TransferContainer tc = new TransferContainer();
                for (Object obj : srcs) {
                    // Objects the provider has a container for are packed, and all others go in as
                    // they are; a packing failure skips only that object.
                    if (provider.containsContainerFor(obj))
                        try {
                            // A Hibernate error while packing comes as ETransferException and
                            // skips the object.
                            tc.addObject(packObject(obj, provider));
                        } catch (ETransferException e) {
                            log.warn("Ошибка при обработке копируемого объекта:\n{}", LoggingUtils.dumpThrowable(e));
                        }
                    else
                        tc.addObject(obj);
                }
                copyToClipboard(tc);
            }
        } finally {
            provider.closeSession();
        }
    }

    /**
     * Упаковывает указанный объект и помещает его в буфер обмена
     *
     * @param src - БД объект
     * @param provider - механизм доступа к БД
     */
    @Override
    public void packAndCopyToClipBoard(Object src, ITransferProcessProvider provider) throws ETransferException {
        try {
            if(src instanceof DBObject)
                log.trace("packAndCopyToClipBoard(Object) for {} {}", DBUtils.getObjectType((DBObject) src), DBUtils.getObjectName((DBObject) src));
            CF2TransferContainer cont = packObject(src, provider);
            // After a cancel the packed result is discarded and the clipboard keeps its old
            // contents.
            if (!provider.isCanceled()) copyToClipboard(cont);
            provider.printStat();
        } finally {
            provider.closeSession();
        }
    }

    /**
     * Упаковывает указанный БД объект
     *
     * @param src - БД объект
     * @return - упакованный объект или null
     */
    protected CF2TransferContainer packObject(Object src, ITransferProcessProvider provider) throws ETransferException {
        if(src instanceof DBObject)
            log.trace("packObject for {} {}", DBUtils.getObjectType((DBObject) src), DBUtils.getObjectName((DBObject) src));
        if (src != null) {
            // The container class is looked up by the exact runtime class of src.
            Class<? extends CF2TransferContainer> packClass = provider.getContainerClassFor(src.getClass());
            if (packClass == null) {
                log.warn("Не найден упаковщик для {}", src.getClass().getName());
                throw new ETransferException("Объект " + src + " не может быть упакован.");
            }
            CF2TransferContainer pack = null;
            try {
                // The container class needs an accessible no-argument constructor.
                pack = packClass.newInstance();
            } catch (Throwable e) {
                log.warn("Не удалось создать экземпляр контейнера {}\n{}", packClass.getName(), LoggingUtils.dumpThrowable(e));
                throw new ETransferException("Ошибка создания контейнера " + packClass.getName());
            }

            try {
                pack.pack(src, provider);
                return pack;
            } catch (HibernateException e) {
                // A Hibernate failure is logged and thrown on, so nothing is copied as a success.
                log.warn("Ошибка Hibernate\n" + LoggingUtils.dumpThrowable(e));
                throw new ETransferException("Ошибка при работе с БД", e);
            }
        }
        // Only a null src ends here.
        return null;
    }


    @Override
    public TransferResult getFromClipBoardAndUnPack(Object parent, ITransferProcessProvider provider) throws ETransferException {
        return getFromClipBoardAndUnPack(parent, null, provider);
    }

    /**
     * Получает из буфера обмена объект требуемого типа
     *
     * @param flavor - тип получаемого объекта
     * @return - объект из буфера обмена или null
     */
    @Override
    public Object getFromClipboard(DataFlavor flavor) {
        try {
            // Returns null both when the format is absent and when reading fails, so callers
            // cannot tell the two apart.
            if (!clipboard.isDataFlavorAvailable(flavor))
                return null;
            else {
                return clipboard.getData(flavor);
            }
        } catch (Throwable e) {
            log.warn("Не удалось получить объект из буфера обмена {}", LoggingUtils.dumpThrowable(e));
            return null;
        }
    }


    @Override
    public TransferResult getFromClipBoardAndUnPack(DataFlavor flavor, ITransferProcessProvider provider) throws ETransferException {
        return getFromClipBoardAndUnPack(null, flavor, provider);
    }

    @Override
    public TransferResult unPack(Object container, Object parent, ITransferProcessProvider provider) {
        // Anything that is not a CF2TransferContainer gives an empty result with no error.
        if (container != null && container instanceof CF2TransferContainer) {
            TransferResult result = null;
            try {
                result = ((CF2TransferContainer) container).unPack(parent, provider);
            } catch (Throwable e) {
                log.warn("Ошибка Hibernate при вставке элемента\n{}", LoggingUtils.dumpThrowable(e));

                // result is always null at this point, since the assignment failed, so a fresh
                // result carries the error.
                if (result == null)
                    result = new TransferResult();

                result.appendError("Ошибка при работе с БД");
            }
            provider.printStat();
            return result;
        } else
            return new TransferResult();
    }

    /**
     * Получает из буфера обмена объект заданного типа и помещает его в БД
     *
     * @param parent - если указан, то объекты будут сделаны сыновьями данного
     * @param flavor - тип получаемого объекта, если flavor не задан, то он определяется по контейнеру для parent
     * @param provider - механизм доступа к БД
     */
    @Override
    public TransferResult getFromClipBoardAndUnPack(Object parent, DataFlavor flavor, ITransferProcessProvider provider) throws ETransferException {
        try {
            // With no flavor given, the flavor is built from the container class that pastes under
            // the parent's type.
            if (parent != null && flavor == null) {
                Class<? extends CF2TransferContainer> contClass = provider.getContainerClassFor(parent.getClass());
                if (contClass == null)
                    throw new ETransferException("Невозможно вставить объект к объекту типа " + parent.getClass().getName());
                flavor = new DataFlavor(contClass, contClass.getSimpleName());
            }
            log.info("getFromClipBoardAndUnPack для parent = {} flavor = {}", parent, flavor);

            if (flavor == null && parent == null)
                throw new ETransferException("Невозможно определить тип вставляемого объекта");

            Object in = getFromClipboard(flavor);
            log.info("in = " + in);
            TransferResult result = new TransferResult();
            // Returns null, not an empty result, when the clipboard holds nothing in this format.
            if (in == null)
                return null;
            else if (in instanceof List) {
                List list = (List) in;
                log.info("list.size = " + list.size());
                for (Object elem : list) {
                    TransferResult res = unPack(elem, parent, provider);
                    // When the clipboard holds a list, the last element with an ID becomes the
                    // result, and errors from every element are merged.
                    if (res.getResultID() != null)
                        result.setResult(res.getResult());

                    result.appendError(res.getErrors());
                }
            } else
                result = unPack(in, parent, provider);
            log.info("result = {}", result.getErrors());
            return result;
        } finally {
            provider.closeSession();
        }
    }
}
