// Замена библиотеки ru.g4 (stand-in): виды сообщений.
package ru.g4.io3.ui.swing.forms.options;

public enum MessageDialogOptions {
    ERROR_MESSAGE,
    INFO_MESSAGE
}
