package ru.evnozo.cf2.plugin.model.objects;

/**
 * Notified when the database connection goes up or down.
 */
public interface IConnectionStateListener {

    /**
     * @param connected - true, если соединение установлено, иначе - false.
     */
    public void onConnectionState(boolean connected);
}
