// Замена библиотеки ru.g4 (stand-in): Enter на компоненте нажимает кнопку.
package ru.g4.io3.ui.swing.listeners;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

public class EnterKeyOnComponentListener extends KeyAdapter {

    private final JButton button;

    public EnterKeyOnComponentListener(JButton button) {
        this.button = button;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER && button.isEnabled()) {
            e.consume();
            button.doClick();
        }
    }
}
