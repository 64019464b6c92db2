// Замена библиотеки ru.g4 (stand-in): немодальное сообщение, показывается в потоке EDT.
package ru.g4.io3.ui.swing.forms;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import ru.g4.io3.ui.resources.ResourceBundleHandler;
import ru.g4.io3.ui.swing.forms.options.MessageDialogOptions;

public class NonModalMessageDialog {

    private NonModalMessageDialog() {
    }

    /**
     * Возвращается сразу, из любого потока. details может быть null; уничтоженный владелец
     * заменяется его живым владельцем (или никем).
     */
    public static void showForm(Component owner, MessageDialogOptions type, String title, String details, String message) {
        SwingUtilities.invokeLater(() -> show(owner, type, title, details, message));
    }

    private static void show(Component owner, MessageDialogOptions type, String title, String details, String message) {
        Object[] options = {ResourceBundleHandler.getString("Button_OK")};
        JOptionPane pane = new JOptionPane(content(message, details),
                type == MessageDialogOptions.ERROR_MESSAGE ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, options, options[0]) {
            private static final long serialVersionUID = 1L;

            @Override
            public int getMaxCharactersPerLineCount() {
                return 100;
            }
        };
        JDialog dialog = pane.createDialog(liveWindow(owner), title);
        dialog.setModal(false);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
            if (e.getNewValue() != JOptionPane.UNINITIALIZED_VALUE) {
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    /**
     * Окно владельца, пригодное для показа: уничтоженное окно не используется, чтобы не оживлять его.
     */
    private static Window liveWindow(Component owner) {
        Window window = owner == null || owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        while (window != null && !window.isDisplayable()) {
            window = window.getOwner();
        }
        return window;
    }

    private static Object content(String message, String details) {
        Object text = message != null && message.regionMatches(true, 0, "<html", 0, 5) ? new JLabel(message) : message;
        if (details == null) {
            return text;
        }
        JTextArea area = new JTextArea(details, 12, 60);
        area.setEditable(false);
        area.setCaretPosition(0);
        return new Object[] {text, new JScrollPane(area)};
    }
}
