// Замена библиотеки ru.g4 (stand-in): кнопка с текстом (JButton).
package ru.g4.io3.ui.swing.components.basic;

import javax.swing.JButton;

public class BasicTextIconButton extends JButton {

    private static final long serialVersionUID = 1L;

    public BasicTextIconButton(String text) {
        super(text);
    }
}
