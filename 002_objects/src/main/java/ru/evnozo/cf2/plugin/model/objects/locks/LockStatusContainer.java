/*
 * Pairs a lock state with the name of whoever holds the lock, and is the result type of lock
 * queries and lock operations. Three shared instances cover the system-locked,
 * locked-by-current-user and unlocked cases. Because equals compares status and owner rather than
 * identity, a freshly built container with the same values matches these shared instances.
 */
package ru.evnozo.cf2.plugin.model.objects.locks;

/**
 * Контейнер для хранения состояния объекта, определяемое его пометкой о блокировке
 */
public class LockStatusContainer {

    /**
     * Owner name used by the system-lock instance, so any container with LOCKED_BY_ANOTHER_USER
     * and this owner equals LOCK_STATUS_LOCKED_BY_SYSTEM.
     */
    public static final String SYSTEM_LOCK_OWNER = "System";

    /**
     * Заблокирован системой.
     */
    public static LockStatusContainer LOCK_STATUS_LOCKED_BY_SYSTEM =
            new LockStatusContainer(LockStatus.LOCKED_BY_ANOTHER_USER, SYSTEM_LOCK_OWNER);

    /**
     * Блокировка пользователем, от имени которого сейчас работает сессия
     */
    public static LockStatusContainer LOCK_STATUS_LOCKED_CURRENT_USER =
            new LockStatusContainer(LockStatus.LOCKED_BY_CURRENT_USER);

    /**
     * Не заблокирована.
     */
    public static LockStatusContainer LOCK_STATUS_UNLOCKED =
            new LockStatusContainer(LockStatus.UNLOCKED);

    /**
     * Leaves the owner null, so such a container only equals others whose owner is also null.
     */
    public LockStatusContainer(LockStatus lockStatus) {
        this.lockStatus = lockStatus;
    }

    /**
     * Создаёт результирующий контейнер пометки о блокировке объекта
     *
     * @param lockStatus    состояние объекта в результате проверки
     * @param lockOwner     владелец блокировки объекта
     */
    public LockStatusContainer(LockStatus lockStatus, String lockOwner) {
        this.lockStatus = lockStatus;
        this.lockOwner = lockOwner;
    }

    //------------------------------------------------------------------

    //Состояние объекта, как результат верификации
    private LockStatus lockStatus;

    //Владелец блокировки объекта
    private String lockOwner;

    //------------------------------------------------------------------

    public LockStatus getLockStatus() {
        return lockStatus;
    }

    public String getLockOwner() {
        return lockOwner;
    }

    //------------------------------------------------------------------

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LockStatusContainer that = (LockStatusContainer) o;

        // Null-safe owner comparison: two null owners count as equal, but a null owner and a
        // non-null owner do not.
        if (lockOwner != null ? !lockOwner.equals(that.lockOwner) : that.lockOwner != null) return false;
        if (lockStatus != that.lockStatus) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = lockStatus != null ? lockStatus.hashCode() : 0;
        // Combines both fields with multiplier 29 and uses 0 for null. For UNLOCKED with no owner
        // the result is UNLOCKED.hashCode() * 29, which stays consistent with equals.
        result = 29 * result + (lockOwner != null ? lockOwner.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LockStatusContainer");
        sb.append("{lockStatus=").append(lockStatus);
        sb.append(", lockOwner='").append(lockOwner).append('\'');
        sb.append('}');
        return sb.toString();
    }


}
