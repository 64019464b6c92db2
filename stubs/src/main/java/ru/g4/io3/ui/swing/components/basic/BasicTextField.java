// Замена библиотеки ru.g4 (stand-in): поле ввода (JTextField).
package ru.g4.io3.ui.swing.components.basic;

import javax.swing.JTextField;

public class BasicTextField extends JTextField {

    private static final long serialVersionUID = 1L;

    public BasicTextField(int columns) {
        super(columns);
    }
}
