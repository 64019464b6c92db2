// Замена библиотеки ru.g4 (stand-in): кнопка "OK" без встроенного действия.
package ru.g4.io3.ui.swing.components.buttons;

import java.awt.Dimension;

import javax.swing.JButton;

import ru.g4.io3.ui.resources.ResourceBundleHandler;

public class OKButton extends JButton {

    private static final long serialVersionUID = 1L;

    public OKButton() {
        super(ResourceBundleHandler.getString("Button_OK"));
    }

    /**
     * Фиксирует размер кнопки (предпочтительный, минимальный и максимальный), обычно по размеру
     * соседней кнопки "Отмена".
     */
    public void setButtonSize(Dimension size) {
        Dimension fixed = size == null ? null : new Dimension(size);
        setPreferredSize(fixed);
        setMinimumSize(fixed);
        setMaximumSize(fixed);
    }
}
