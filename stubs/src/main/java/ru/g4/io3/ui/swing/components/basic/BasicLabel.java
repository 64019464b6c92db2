// Замена библиотеки ru.g4 (stand-in): метка (JLabel).
package ru.g4.io3.ui.swing.components.basic;

import javax.swing.JLabel;

public class BasicLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    public BasicLabel(String text) {
        super(text);
    }
}
