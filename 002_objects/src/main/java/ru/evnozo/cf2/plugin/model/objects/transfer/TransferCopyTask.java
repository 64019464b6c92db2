/*
 * Copies one object to the system clipboard as a cancelable background launchable. call has the
 * processor pack the object with the container class the provider maps to its class. The processor
 * puts it on the clipboard only if the provider was not canceled meanwhile, and call always
 * returns null.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.io3.ui.swing.optional.AbstractLaunchable;
import ru.g4.utils.log.LoggingUtils;

public class TransferCopyTask extends AbstractLaunchable<TransferResult> {
    Logger log = LoggerFactory.getLogger(getClass().getName());
    private Object object;
    private ITransferProcessor processor;
    private ITransferProcessProvider provider;

    public TransferCopyTask(Object object, ITransferProcessor processor, ITransferProcessProvider provider) {
        super();
        this.processName = "Копирование в буфер обмена";
        this.totalObjectsCount = -1L;
        this.cancelable = true;
        this.object = object;
        this.processor = processor;
        this.provider = provider;
    }

    @Override
    public TransferResult call() throws Exception {
        try {
            processor.packAndCopyToClipBoard(object, provider);
        } catch (Throwable e) {
            log.warn("При копировании произошла ошибка:\n{}", LoggingUtils.dumpThrowable(e));
            // Every Throwable, including Errors and the processor's packing failures, reaches the
            // caller as the cause of a checked Exception.
            throw new Exception(e);
        } finally {
            provider.closeSession();
        }
        return null;
    }

    @Override
    public void cancel() {
        super.cancel();
        provider.cancel();
        provider.closeSession();
    }
}
