// Замена библиотеки ru.g4 (stand-in): модальный запрос строки.
package ru.g4.io3.ui.swing.forms;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import ru.g4.io3.ui.resources.ResourceBundleHandler;

public class InputDialog {

    private InputDialog() {
    }

    /**
     * Возвращает введённый текст после OK (или Enter), иначе null.
     */
    public static String showDialog(Component owner, String title, String message) {
        JTextField field = new JTextField(20);
        String[] options = {ResourceBundleHandler.getString("Button_OK"), ResourceBundleHandler.getString("Button_Cancel")};
        Object text = message != null && message.regionMatches(true, 0, "<html", 0, 5) ? new JLabel(message) : message;
        JOptionPane pane = new JOptionPane(new Object[] {text, field}, JOptionPane.QUESTION_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION, null, options, options[0]) {
            private static final long serialVersionUID = 1L;

            @Override
            public int getMaxCharactersPerLineCount() {
                return 100;
            }

            @Override
            public void selectInitialValue() {
                field.requestFocusInWindow();
            }
        };
        field.addActionListener(e -> pane.setValue(options[0]));
        JDialog dialog = pane.createDialog(owner, title);
        dialog.setVisible(true);
        dialog.dispose();
        return options[0].equals(pane.getValue()) ? field.getText() : null;
    }
}
