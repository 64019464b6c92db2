// Замена библиотеки ru.g4 (stand-in): ответы ConfirmDialog.
package ru.g4.io3.ui.swing.forms.options;

public enum ConfirmDialogOptions {
    YES_OPTION,
    NO_OPTION,
    CANCEL_OPTION,
    /** Окно закрыто без выбора кнопки. */
    CLOSED_OPTION
}
