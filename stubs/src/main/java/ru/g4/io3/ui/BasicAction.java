// Замена библиотеки ru.g4 (stand-in): базовое действие Swing.
package ru.g4.io3.ui;

import javax.swing.AbstractAction;

public abstract class BasicAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /**
     * Задаёт Action.NAME - по нему меню берёт текст пункта.
     */
    public void setActionName(String name) {
        putValue(NAME, name);
    }
}
