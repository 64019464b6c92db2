/*
 * Runs the copying of a list of objects to the system clipboard as a cancelable background
 * launchable, producing one shared container. call hands the whole list to the processor. The
 * processor packs each object that the provider has a container class for, adds the others
 * unchanged and skips any whose packing fails. The provider's session is closed when call ends
 * either way, and cancel stops the provider and closes the session as well.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.io3.ui.swing.optional.AbstractLaunchable;
import ru.g4.utils.log.LoggingUtils;

public class TransferCopyForSeveralObjectsTask extends AbstractLaunchable<Void> {
    Logger log = LoggerFactory.getLogger(getClass().getName());
    private List<Object> objects;
    private ITransferProcessor processor;
    private ITransferProcessProvider provider;

    public TransferCopyForSeveralObjectsTask(List<Object> objects, ITransferProcessor processor, ITransferProcessProvider provider) {
        super();
        this.processName = "Копирование в буфер обмена";
        this.totalObjectsCount = -1L;
        this.cancelable = true;
        this.objects = objects;
        this.processor = processor;
        this.provider = provider;
    }

    @Override
    public Void call() throws Exception {
        try {
            processor.packAndCopyToClipBoard(objects, provider);
        } catch (Throwable e) {
            log.warn("При копировании произошла ошибка:\n {}", LoggingUtils.dumpThrowable(e));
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
