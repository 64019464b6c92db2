/*
 * Models a class node in a parent/child tree inherited from ObjectWithChilds, carrying naming
 * data, parameter and link sets, and property groups. The two property-group lookups search
 * classPropertyGroups by descriptor class. findNearestPrefixParent walks up the parent chain to
 * the first node with a tag prefix, relying on the prefix setter to turn an empty string into
 * null.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.HashSet;
import java.util.Set;

import ru.evnozo.cf2.plugin.model.objects.link.O2OLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;

public class COClass extends ObjectWithChilds<COClass> {

    private static final long serialVersionUID = -9217930932189300166L;
    private String name;
    private String description;
    private String tagPrefix;
    /**
     * Stored as an int, with 0 meaning false. The boolean accessors translate it, treating any
     * nonzero value such as 2 as true, while the H accessors expose the raw number.
     */
    private int onlySuffixInTagNameH = 0;
    private Set<Parameter> parameters;
    private Set<Parameter> hiddenParameters;
    private Set<O2OLink> linksFrom;
    private Set<O2OLink> linksTo;
    private Set<O2PLink> linksToParameters;
    /**
     * Starts empty so the lookups work before any setter runs; the setter may still replace it,
     * even with null.
     */
    private Set<ClassPropertyGroup> classPropertyGroups = new HashSet<>();;

    /**
     * A null class counts as matched. Otherwise the result is true when some group's descriptor
     * class is groupClass itself or a subtype of it.
     */
    public boolean hasPropertyGroupWithClass(Class<?> groupClass) {
        if (groupClass == null) {
            return true;
        }
        for (ClassPropertyGroup grp : classPropertyGroups) {
            if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike hasPropertyGroupWithClass, a null class yields null here. When several groups match,
     * the one returned depends on the set's iteration order.
     */
    public PropertyGroup getPropertyGroupWithClass(Class<?> groupClass) {
        if (groupClass == null) {
            return null;
        }
        for (ClassPropertyGroup grp : classPropertyGroups) {
            if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass())) {
                return grp;
            }
        }
        return null;
    }


    public int getOnlySuffixInTagNameH() {
        return onlySuffixInTagNameH;
    }

    public void setOnlySuffixInTagNameH(int onlySuffixInTagNameH) {
        this.onlySuffixInTagNameH = onlySuffixInTagNameH;
    }

    public boolean getOnlySuffixInTagName() {
        return onlySuffixInTagNameH != 0;
    }

    public void setOnlySuffixInTagName(boolean onlySuffixInTagName) {
        this.onlySuffixInTagNameH = onlySuffixInTagName ? 1: 0;
    }

    public String getTagPrefix() {
        return tagPrefix;
    }

    public void setTagPrefix(String tagPrefix) {
        // An empty string is stored as null, so "" and null both mean no prefix to
        // findNearestPrefixParent.
        if ((tagPrefix != null) && (tagPrefix.isEmpty())) {
            tagPrefix = null;
        }
        this.tagPrefix = tagPrefix;
    }

    public Set<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(Set<Parameter> parameters) {
        this.parameters = parameters;
    }

    public Set<Parameter> getHiddenParameters() {
        return hiddenParameters;
    }

    public void setHiddenParameters(Set<Parameter> hiddenParameters) {
        this.hiddenParameters = hiddenParameters;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<ClassPropertyGroup> getClassPropertyGroups() {
        return classPropertyGroups;
    }

    public void setClassPropertyGroups(Set<ClassPropertyGroup> classPropertyGroups) {
        this.classPropertyGroups = classPropertyGroups;
    }

    public Set<O2OLink> getLinksFrom() {
        return linksFrom;
    }

    public void setLinksFrom(Set<O2OLink> linksFrom) {
        this.linksFrom = linksFrom;
    }

    public Set<O2OLink> getLinksTo() {
        return linksTo;
    }

    public void setLinksTo(Set<O2OLink> linksTo) {
        this.linksTo = linksTo;
    }

    public Set<O2PLink> getLinksToParameters() {
        return linksToParameters;
    }

    public void setLinksToParameters(Set<O2PLink> linksToParameters) {
        this.linksToParameters = linksToParameters;
    }

    /**
     * Returns this node if it has a prefix, otherwise recurses into the parent, and gives null
     * when no node up to the root has one. Example: if a root has prefix "A" and its child and
     * grandchild have none, the grandchild's call returns the root.
     */
    public COClass findNearestPrefixParent() {
        if (getTagPrefix() != null)
        {
            return this;
        }
        if (getParent() == null) {
            return null;
        }
        return getParent().findNearestPrefixParent();
    }
}
