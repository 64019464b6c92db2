// Замена библиотеки ru.g4 (stand-in): немодальное сообщение, показывается в потоке EDT.
package ru.g4.io3.ui.swing.forms;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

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
        JOptionPane pane = MessageFrame.createPane(type, details, message);
        JDialog dialog = pane.createDialog(liveWindow(owner), title);
        dialog.setModal(false);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        MessageFrame.disposeOnAnswer(pane, dialog);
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
}
