// Замена библиотеки ru.g4 (stand-in): наборы кнопок ConfirmDialog.
package ru.g4.io3.ui.swing.forms.options;

public enum ConfirmDialogButtonsOptions {
    YES_NO_BUTTONS,
    YES_NO_CANCEL_BUTTONS
}
