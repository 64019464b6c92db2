// Замена библиотеки ru.g4 (stand-in): основа задач ILaunchable с полями вместо геттеров.
package ru.g4.io3.ui.swing.optional;

public abstract class AbstractLaunchable<V> implements ILaunchable<V> {

    protected String processName;
    /** -1 - объём работы неизвестен. */
    protected long totalObjectsCount;
    protected boolean cancelable;

    public AbstractLaunchable() {
    }

    @Override
    public String getProcessName() {
        return processName;
    }

    @Override
    public long getTotalObjectsCount() {
        return totalObjectsCount;
    }

    @Override
    public long getProgress() {
        return 0;
    }

    @Override
    public boolean canCancel() {
        return cancelable;
    }

    /**
     * Основа ничего не останавливает: подклассы вызывают super.cancel() и прерывают свою работу.
     */
    @Override
    public void cancel() {
    }

    @Override
    public String getStatus() {
        return null;
    }
}
