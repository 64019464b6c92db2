// Замена библиотеки ru.g4 (stand-in): пункт меню (JMenuItem).
package ru.g4.io3.ui.swing.components.basic;

import javax.swing.JMenuItem;

public class BasicMenuItem extends JMenuItem {

    private static final long serialVersionUID = 1L;

    public BasicMenuItem() {
        super();
    }
}
