// Замена библиотеки ru.g4 (stand-in): модальный вопрос Да/Нет(/Отмена).
package ru.g4.io3.ui.swing.forms;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ru.g4.io3.ui.resources.ResourceBundleHandler;
import ru.g4.io3.ui.swing.forms.options.ConfirmDialogButtonsOptions;
import ru.g4.io3.ui.swing.forms.options.ConfirmDialogOptions;

public class ConfirmDialog {

    private ConfirmDialog() {
    }

    /**
     * Возвращает выбранную кнопку, а при закрытии окна - CLOSED_OPTION; null не возвращает.
     * Сообщение может быть HTML.
     */
    public static ConfirmDialogOptions showDialog(Component owner, String title, String message,
            ConfirmDialogButtonsOptions buttons, ConfirmDialogOptions defaultOption) {
        if (SwingUtilities.isEventDispatchThread()) {
            return show(owner, title, message, buttons, defaultOption);
        }
        AtomicReference<ConfirmDialogOptions> result = new AtomicReference<>(ConfirmDialogOptions.CLOSED_OPTION);
        try {
            SwingUtilities.invokeAndWait(() -> result.set(show(owner, title, message, buttons, defaultOption)));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause()
                    : new IllegalStateException(ex.getCause());
        }
        return result.get();
    }

    private static ConfirmDialogOptions show(Component owner, String title, String message,
            ConfirmDialogButtonsOptions buttons, ConfirmDialogOptions defaultOption) {
        ConfirmDialogOptions[] choices = buttons == ConfirmDialogButtonsOptions.YES_NO_CANCEL_BUTTONS
                ? new ConfirmDialogOptions[] {ConfirmDialogOptions.YES_OPTION, ConfirmDialogOptions.NO_OPTION,
                    ConfirmDialogOptions.CANCEL_OPTION}
                : new ConfirmDialogOptions[] {ConfirmDialogOptions.YES_OPTION, ConfirmDialogOptions.NO_OPTION};
        String[] labels = new String[choices.length];
        String initial = null;
        for (int i = 0; i < choices.length; i++) {
            labels[i] = ResourceBundleHandler.getString(
                    choices[i] == ConfirmDialogOptions.YES_OPTION ? "Button_Yes"
                    : choices[i] == ConfirmDialogOptions.NO_OPTION ? "Button_No" : "Button_Cancel");
            if (choices[i] == defaultOption) {
                initial = labels[i];
            }
        }
        Object text = message != null && message.regionMatches(true, 0, "<html", 0, 5) ? new JLabel(message) : message;
        JOptionPane pane = new JOptionPane(text, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
                labels, initial) {
            private static final long serialVersionUID = 1L;

            @Override
            public int getMaxCharactersPerLineCount() {
                return 100;
            }
        };
        JDialog dialog = pane.createDialog(owner, title);
        dialog.setVisible(true);
        dialog.dispose();
        Object value = pane.getValue();
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(value)) {
                return choices[i];
            }
        }
        return ConfirmDialogOptions.CLOSED_OPTION;
    }
}
