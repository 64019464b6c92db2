// Замена библиотеки ru.g4 (stand-in): двойной щелчок на компоненте нажимает кнопку.
package ru.g4.io3.ui.swing.listeners;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class DoubleClickOnComponentListener extends MouseAdapter {

    private final JButton button;

    public DoubleClickOnComponentListener(JButton button) {
        this.button = button;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && button.isEnabled()) {
            button.doClick();
        }
    }
}
