// Замена библиотеки ru.g4 (stand-in): типовые отступы для GridBagConstraints.
package ru.g4.io3.ui.swing.optional;

import java.awt.Insets;

public class DefaultInsets {

    /** Поля ввода и метки. */
    public static final Insets INPUT_INSETS = new Insets(4, 8, 4, 8);
    /** Кнопки справа от поля и ряд кнопок. */
    public static final Insets BUTTON_INSETS = new Insets(4, 0, 4, 8);

    private DefaultInsets() {
    }
}
