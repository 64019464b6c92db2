// Замена библиотеки ru.g4 (stand-in): обход фокуса в порядке заданного списка.
package ru.g4.io3.ui.swing.optional;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.List;

public class FormFocusTraversalPolicy extends FocusTraversalPolicy {

    private final List<Component> order;

    public FormFocusTraversalPolicy(List<Component> order) {
        this.order = new ArrayList<>(order);
    }

    @Override
    public Component getComponentAfter(Container root, Component c) {
        return find(order.indexOf(c), 1);
    }

    @Override
    public Component getComponentBefore(Container root, Component c) {
        int index = order.indexOf(c);
        return find(index < 0 ? order.size() : index, -1);
    }

    @Override
    public Component getFirstComponent(Container root) {
        return find(-1, 1);
    }

    @Override
    public Component getLastComponent(Container root) {
        return find(order.size(), -1);
    }

    @Override
    public Component getDefaultComponent(Container root) {
        return getFirstComponent(root);
    }

    /**
     * Следующий по кругу компонент, способный принять фокус, начиная от позиции start.
     */
    private Component find(int start, int step) {
        int size = order.size();
        for (int i = 1; i <= size; i++) {
            Component c = order.get(Math.floorMod(start + step * i, size));
            if (c.isShowing() && c.isEnabled() && c.isFocusable()) {
                return c;
            }
        }
        return null;
    }
}
