// Замена библиотеки ru.g4 (stand-in): модальное сообщение без владельца, ждёт закрытия.
package ru.g4.io3.ui.swing.forms;

import java.awt.Dialog.ModalityType;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import ru.g4.io3.ui.resources.ResourceBundleHandler;
import ru.g4.io3.ui.swing.forms.options.MessageDialogOptions;

public class MessageFrame {

    private MessageFrame() {
    }

    /**
     * Показывает сообщение и возвращается только после его закрытия, из любого потока.
     * details (стек вызовов) может быть null.
     */
    public static void showForm(MessageDialogOptions type, String details, String message, String title) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + message + (details == null ? "" : "\n" + details));
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            show(type, details, message, title);
            return;
        }
        try {
            SwingUtilities.invokeAndWait(() -> show(type, details, message, title));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            ex.getCause().printStackTrace();
        }
    }

    private static void show(MessageDialogOptions type, String details, String message, String title) {
        JOptionPane pane = createPane(type, details, message);
        // Настоящее окно без владельца: видно в панели задач, даже если других окон нет
        JDialog dialog = new JDialog((Window) null, title, ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setContentPane(pane);
        disposeOnAnswer(pane, dialog);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    /**
     * Панель сообщения с кнопкой OK; общая для модального и немодального сообщения.
     */
    static JOptionPane createPane(MessageDialogOptions type, String details, String message) {
        Object[] options = {ResourceBundleHandler.getString("Button_OK")};
        return new JOptionPane(content(message, details),
                type == MessageDialogOptions.ERROR_MESSAGE ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, options, options[0]) {
            private static final long serialVersionUID = 1L;

            @Override
            public int getMaxCharactersPerLineCount() {
                return 100;
            }
        };
    }

    static void disposeOnAnswer(JOptionPane pane, JDialog dialog) {
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
            if (e.getNewValue() != JOptionPane.UNINITIALIZED_VALUE) {
                dialog.dispose();
            }
        });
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
