/*
 * Pastes clipboard data into the database as a cancelable background launchable and returns what
 * was inserted along with any error text. call hands parent, flavor and provider to the processor.
 * When flavor is null, the processor builds it from the container class mapped to the parent's
 * class. A list on the clipboard is unpacked element by element.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer;

import java.awt.datatransfer.DataFlavor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.io3.ui.swing.optional.AbstractLaunchable;
import ru.g4.utils.log.LoggingUtils;

public class TransferPasteTask extends AbstractLaunchable<TransferResult> {
    Logger log = LoggerFactory.getLogger(getClass().getName());
    private Object parent;
    private DataFlavor flavor;
    private ITransferProcessor processor;
    private ITransferProcessProvider provider;

    public TransferPasteTask(Object parent, DataFlavor flavor, ITransferProcessor processor, ITransferProcessProvider provider) {
        super();
        this.processName = "Процесс вставки";
        this.totalObjectsCount = -1L;
        this.cancelable = true;
        this.parent = parent;
        this.flavor = flavor;
        this.processor = processor;
        this.provider = provider;
    }

    @Override
    public TransferResult call() throws Exception {
        // Overwritten by the processor's return value, which is null when the clipboard holds no
        // data of the flavor, so call can return null.
        TransferResult result = new TransferResult();
        try {
            result = processor.getFromClipBoardAndUnPack(parent, flavor, provider);
        } catch (Throwable e) {
            log.warn("При Вставке произошла ошибка:\n{}", LoggingUtils.dumpThrowable(e));
            throw new Exception(e);
        } finally {
            provider.closeSession();
        }
        return result;
    }

    @Override
    public void cancel() {
        super.cancel();
        provider.cancel();
    }
}
