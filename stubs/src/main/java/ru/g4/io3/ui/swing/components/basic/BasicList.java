// Замена библиотеки ru.g4 (stand-in): список (JList).
package ru.g4.io3.ui.swing.components.basic;

import javax.swing.JList;

public class BasicList extends JList<Object> {

    private static final long serialVersionUID = 1L;

    public BasicList() {
        super();
    }

    /**
     * Выделяет строку с номером row (с нуля) и прокручивает к ней; номер вне списка не меняет
     * выделения.
     */
    public void selectRowByNumber(int row) {
        if (row >= 0 && row < getModel().getSize()) {
            setSelectedIndex(row);
            ensureIndexIsVisible(row);
        }
    }
}
