// Замена библиотеки ru.g4 (stand-in): основа окна верхнего уровня без владельца.
package ru.g4.io3.ui.swing.forms;

import java.awt.HeadlessException;

import javax.swing.JFrame;

/**
 * Конструктор ничего не строит и не показывает: это делает подкласс.
 */
public class MainFormPattern extends JFrame {

    private static final long serialVersionUID = 1L;

    public MainFormPattern() throws HeadlessException {
        super();
    }
}
