/*
 * Branch of a menu tree that holds its child elements. Trees are merged into one with join,
 * ordered with sort, and searched by name with find.
 */
package ru.evnozo.cf2.model.menu;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;

import ru.evnozo.cf2.ResourcesStorage;

public class MainMenuNode extends MainMenuElement {
    public List<MainMenuElement> subElements = new ArrayList<MainMenuElement>();

    public MainMenuNode(String name, int weight) {
        this.name = name;
        this.weight = weight;
    }

    /**
     * Sorts children by weight and recurses into child nodes. Collections.sort is stable, so equal
     * weights keep their insertion order.
     */
    public void sort() {
        Collections.sort(subElements);
        for (MainMenuElement el : subElements) {
            if (el instanceof MainMenuNode) {
                ((MainMenuNode) el).sort();
            }
        }
    }

    /**
     * Linear search by name. An unnamed item whose listener is an Action first gets its name
     * filled in from the Action's NAME value, so the search can change the element.
     */
    public MainMenuElement find(String name) {
        for (MainMenuElement el : subElements) {
            if ((el.name == null) && (el instanceof MainMenuItem)) {
                if (((MainMenuItem) el).action instanceof Action) {
                    Action action = (Action) ((MainMenuItem) el).action;
                    el.name = (String) action.getValue(Action.NAME);
                }
            }
            if (el.name.equals(name)) {
                return el;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "MainMenuNode{" +
                "name=" + name + '/' + weight +
                ", subElements=" + subElements +
                '}';
    }

    /**
     * Items are always appended, so repeats are kept. A node whose name matches an existing child
     * node is merged into it child by child. For example, joining a File node with one item into a
     * root that already holds File adds that item to the existing File. A node whose name matches
     * an item throws Error, and any other element type throws Error too.
     */
    public void join(MainMenuElement el) {
        if (el instanceof MainMenuItem) {
            subElements.add(el);
        } else if (el instanceof MainMenuNode) {
            MainMenuNode node = (MainMenuNode) el;
            MainMenuElement fel = this.find(node.name);
            if (fel == null) {
                subElements.add(node);
            } else if (fel instanceof MainMenuItem) {
                throw new Error(MessageFormat.format(ResourcesStorage.getBundle(this.getClass())
                                .getString("MainMenuNode_SameName"),
                        el.name));
            } else {
                MainMenuNode fn = (MainMenuNode) fel;
                for (MainMenuElement sel : node.subElements) {
                    fn.join(sel);
                }
            }
        } else {
            throw new Error(MessageFormat.format(ResourcesStorage.getBundle(this.getClass())
                            .getString("MainMenuNode_UnknownType"),
                    el.getClass().getName()));
        }
    }
}
