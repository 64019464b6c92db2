// Замена библиотеки ru.g4 (stand-in): фоновая задача, за которой следит ProgressForm.
package ru.g4.io3.ui.swing.optional;

import java.util.concurrent.Callable;

public interface ILaunchable<V> extends Callable<V> {

    String getProcessName();

    /**
     * Общий объём работы; -1 - объём неизвестен.
     */
    long getTotalObjectsCount();

    long getProgress();

    boolean canCancel();

    void cancel();

    /**
     * Текущее состояние, может быть null.
     */
    String getStatus();
}
