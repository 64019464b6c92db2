/*
 * Property group bound to a hierarchy element; createCopy copies the descriptor class and each
 * property into a new group and leaves the hierarchy element unset on the copy.
 */
package ru.evnozo.cf2.plugin.model.objects.prop;

import java.util.HashSet;
import java.util.Set;

import ru.evnozo.cf2.plugin.model.objects.HierarchyElement;

public class HierarchyElementPropertyGroup extends PropertyGroup {

    private static final long serialVersionUID = -5665299778132823687L;

    private HierarchyElement hierarchyElement;

    public HierarchyElement getHierarchyElement() {
        return hierarchyElement;
    }

    public void setHierarchyElement(HierarchyElement hierarchyElement) {
        this.hierarchyElement = hierarchyElement;
    }

    public HierarchyElementPropertyGroup createCopy() {
        HierarchyElementPropertyGroup group = new HierarchyElementPropertyGroup();

        group.setGroupDescriptorClass(this.groupDescriptorClass);

        Set<CF2Property> propertiesCopySet = new HashSet<>();
        for (CF2Property property : this.properties) {
            CF2Property propertyCopy = property.createCopy();
            // Copied properties lose their group link, so without this line getPropertyDescriptor
            // on the copy would find no group and would return null.
            propertyCopy.setHierarchyElementGroup(group);
            propertiesCopySet.add(propertyCopy);
        }

        group.setProperties(propertiesCopySet);

        return group;
    }
}
