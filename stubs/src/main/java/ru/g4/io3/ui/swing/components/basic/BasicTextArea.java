// Замена библиотеки ru.g4 (stand-in): многострочное поле (JTextArea).
package ru.g4.io3.ui.swing.components.basic;

import javax.swing.JTextArea;

public class BasicTextArea extends JTextArea {

    private static final long serialVersionUID = 1L;

    public BasicTextArea() {
        super();
    }
}
