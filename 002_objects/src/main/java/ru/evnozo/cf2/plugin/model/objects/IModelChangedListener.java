package ru.evnozo.cf2.plugin.model.objects;

/**
 * Notified after the model changes.
 */
public interface IModelChangedListener {

    /**
     * Событие происходит при изменении модели.
     */
    public void modelChanged();
}
