/*
 * Base of the menu tree entries, holding a name and a weight. Entries order by weight alone, and
 * comparing instead of subtracting avoids int overflow.
 */
package ru.evnozo.cf2.model.menu;

public class MainMenuElement implements Comparable<MainMenuElement> {
    public int weight;
    public String name;

    @Override
    public int compareTo(MainMenuElement o) {
        if (this.weight > o.weight) return 1;
        if (this.weight < o.weight) return -1;
        return 0;
    }

    @Override
    public String toString() {
        return "MainMenuElement{" +
                "weight=" + weight +
                ", name='" + name + '\'' +
                '}';
    }
}
