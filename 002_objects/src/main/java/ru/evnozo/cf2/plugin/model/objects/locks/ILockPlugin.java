package ru.evnozo.cf2.plugin.model.objects.locks;

import java.util.Collection;
import java.util.Map;

import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.ObjectWithChilds;

/**
 * Плагин управления блокировками на различных типах объектов
 */
public interface ILockPlugin {

    /**
     * Добавление нового обработчика блокировок
     *
     * @param callback обработчик событий блокировки
     */
    void addLockCallback(ILockCallback callback);

    /**
     * Удаление обработчика блокировок
     *
     * @param callback обработчик событий блокировки
     */
    void removeLockCallback(ILockCallback callback);

    /**
     * Получение статуса блокировки объекта
     *
     * @param dbObject объект данных, чей статус нужно узнать
     * @return состояние блокировки объекта
     * @throws ELockException блокировка
     */
    LockStatusContainer getLockStatus(DBObject dbObject) throws ELockException;

    /**
     * Помечен ли переданный объект как блокированный текущей сессией
     *
     * @param dbObject DBObject
     * @return true если является заблокированным текущей сессией
     */
    boolean isLockedByMyself(DBObject dbObject);

    /**
     * Блокировать переданный объект
     *
     * @param dbObject блокируемый объект данных
     * @return состояние блокировки объекта
     * @throws ELockException блокировка
     */
    LockStatusContainer lock(DBObject dbObject) throws ELockException;

    /**
     * Блокировка набора объектов
     *
     * @param dbObjects набор блокируемых объектов
     * @return карта объект - состояние блокировки объекта
     * @throws ELockException блокировка
     */
    Map<DBObject, LockStatusContainer> lockAll(Collection<DBObject> dbObjects) throws ELockException;

    /**
     * Блокирует объект данных вместе с дочерними
     *
     * @param parent компонент hierarchy tree, чей объект-владелец блокируется
     * @return карта объект - состояние блокировки для каждого заблокированного
     * @throws ELockException блокировка
     */
    Map<ObjectWithChilds, LockStatusContainer> lockWithChilds(ObjectWithChilds parent) throws ELockException;

    /**
     * Removes the lock mark from one object; callbacks get preUnlock first, and a veto from any of
     * them stops the unlock.
     */
    void unlock(DBObject dbObject) throws ELockException;

    /**
     * Снять блокировку с набора объектов
     *
     * @param dbObjects набор объектов для снятия блокировки
     * @return карта объект - состояние блокировки объектом
     * @throws ELockException блокировка
     */
    Map<DBObject, LockStatusContainer> unlockAll(Collection<DBObject> dbObjects) throws ELockException;

    /**
     * Снимает блокировку с набора дочерних объектов
     *
     * @param parent набор дочерних объектов
     * @return карта объект - состояние блокировки объектом
     * @throws ELockException блокировка
     */
    Map<ObjectWithChilds, LockStatusContainer> unlockObjectWithChilds(ObjectWithChilds parent) throws ELockException;

    /**
     * Возвращает сообщение о перечне объектов с их описаниями и текущим статусом блокировки
     *
     * @param lockStatusMap карта блокировок для разблокировки
     * @return текст сообщения
     */
    String getUnlockedObjectsMessage(Map<? extends DBObject, LockStatusContainer> lockStatusMap);

    /**
     * Вызывается при удалении указанного объекта данных
     * По-хорошему, здесь заблокированный объект должен удалить все ссылки на себя
     *
     * @param dbObject удаленный объект данных
     * @throws ELockException блокировка
     */
    void objectWasDeleted(DBObject dbObject) throws ELockException;
}
