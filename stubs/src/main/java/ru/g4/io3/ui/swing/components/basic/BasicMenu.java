// Замена библиотеки ru.g4 (stand-in): меню (JMenu).
package ru.g4.io3.ui.swing.components.basic;

import javax.swing.JMenu;

public class BasicMenu extends JMenu {

    private static final long serialVersionUID = 1L;

    public BasicMenu(String text) {
        super(text);
    }
}
