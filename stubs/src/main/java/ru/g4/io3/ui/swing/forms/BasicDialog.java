// Замена библиотеки ru.g4 (stand-in): базовый диалог.
package ru.g4.io3.ui.swing.forms;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Конструкторы не вызывают переопределяемых методов: подклассы настраивают себя после super().
 */
public class BasicDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public BasicDialog(JDialog owner, boolean modal) {
        super(owner, modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public BasicDialog(JFrame owner, boolean modal) {
        super(owner, modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Задаёт размер и ставит диалог по центру владельца (или экрана, если владельца нет).
     */
    protected void setDialogAtCenter(int width, int height) {
        setSize(width, height);
        setLocationRelativeTo(getOwner());
    }
}
