/*
 * Describes one panel: its class, name, icon, weight and Swing panel. Descriptors order by weight
 * alone, ascending, and equal weights compare as zero.
 */
package ru.evnozo.cf2.model.panel;

import javax.swing.Icon;
import javax.swing.JPanel;

public class PanelDescriptor implements Comparable<PanelDescriptor> {
    public Class panelClass;
    public String name;
    public Icon icon;
    public int weight;
    public JPanel panel;

    @Override
    public int compareTo(PanelDescriptor dsk) {
        if (this.weight > dsk.weight) return 1;
        if (this.weight < dsk.weight) return -1;
        return 0;
    }
}
