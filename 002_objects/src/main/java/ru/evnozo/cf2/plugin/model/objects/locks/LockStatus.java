package ru.evnozo.cf2.plugin.model.objects.locks;

/**
 * Статус блокировки
 */
public enum LockStatus {

    /**
     * The enum order is part of the ordinal values, so reordering changes any stored or compared
     * ordinal.
     */
    LOCKED_BY_ANOTHER_USER, //заблокировано другим пользователем

    UNLOCKED,               //разблокировано

    LOCKED_BY_CURRENT_USER  //заблокировано текущим пользователем
}
