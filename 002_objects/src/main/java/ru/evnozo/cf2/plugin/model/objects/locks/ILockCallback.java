package ru.evnozo.cf2.plugin.model.objects.locks;

import ru.evnozo.cf2.plugin.model.objects.DBObject;

/**
 * Listener registered with the lock plugin; it is told of lock status changes and may veto an
 * unlock before it happens.
 */
public interface ILockCallback {

    /**
     * Вызывается при изменении пометки о блокировке некоторого объекта пользователем
     *
     * @param object     заблокированный объект
     * @param status     соcтояние блокировки объекта
     * @param superLock  если <code>true</code> то это суперблокировка (блокировка объекта и зависимых от него)
     */
    void objectLockStatusChanged(DBObject object, LockStatusContainer status, boolean superLock);

    /**
     * Вызывается перед разблокировкой объекта
     * Другие плагины могут здесь запретить разблокировку, вбросив исключение EUnlockVetoException.
     *
     * @param object     разблокируемый объект
     * @throws EUnlockVetoException     запрет на разблокировку
     */
    void preUnlock(DBObject object) throws EUnlockVetoException;
}
