// Замена библиотеки ru.g4 (stand-in): фабрика типовых кнопок.
package ru.g4.io3.ui.swing.components.buttons;

import java.awt.Insets;

import ru.g4.io3.ui.resources.ResourceBundleHandler;
import ru.g4.io3.ui.swing.components.basic.BasicTextIconButton;

public class ButtonFactory {

    private ButtonFactory() {
    }

    /**
     * Кнопка "..." рядом с полем имени файла; слушатель добавляет вызывающий.
     */
    public static BasicTextIconButton createBrowseButton() {
        BasicTextIconButton button = new BasicTextIconButton(ResourceBundleHandler.getString("Button_Browse"));
        button.setToolTipText(ResourceBundleHandler.getString("Button_Browse_Tooltip"));
        button.setMargin(new Insets(2, 6, 2, 6));
        return button;
    }
}
