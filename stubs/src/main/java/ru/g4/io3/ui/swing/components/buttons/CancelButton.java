// Замена библиотеки ru.g4 (stand-in): кнопка "Отмена", закрывающая своё окно.
package ru.g4.io3.ui.swing.components.buttons;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import ru.g4.io3.ui.resources.ResourceBundleHandler;

public class CancelButton extends JButton {

    private static final long serialVersionUID = 1L;

    /**
     * По нажатию окно кнопки уничтожается (dispose): модальный setVisible(true) возвращается,
     * слушатели окна получают windowClosed.
     */
    public CancelButton() {
        super(ResourceBundleHandler.getString("Button_Cancel"));
        addActionListener(e -> {
            Window window = SwingUtilities.getWindowAncestor(CancelButton.this);
            if (window != null) {
                window.dispose();
            }
        });
    }
}
