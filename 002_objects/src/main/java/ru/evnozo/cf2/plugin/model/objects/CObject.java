/*
 * Holds the data of one object node in a parent/child tree from ObjectWithChilds: descriptive
 * text, a hierarchy element, property groups, hidden parameters and link sets. All of it is
 * reached through plain getters and setters, which store and return the given values.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.HashSet;
import java.util.Set;

import ru.evnozo.cf2.plugin.model.objects.link.O2OLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroup;

public class CObject extends ObjectWithChilds<CObject> {

    private static final long serialVersionUID = -6041794389265814021L;
    private String name;
    private String description;

    private HierarchyElement hierarchyElement;
    private String techNumber;

    /**
     * Property groups and the three link sets start empty, so callers can add to them before any
     * setter runs; hiddenParameters has no initial value and is null until set.
     */
    private Set<ObjectPropertyGroup> objectPropertyGroups = new HashSet<>();

    private Set<Parameter> hiddenParameters;
    private Set<O2OLink> linksTo = new HashSet<>();;
    private Set<O2OLink> linksFrom = new HashSet<>();;
    private Set<O2PLink> linksToParameters = new HashSet<>();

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

    public Set<O2OLink> getLinksFrom() {
        return linksFrom;
    }

    /**
     * Setters keep the given set itself, so later changes the caller makes to it show through this
     * object, and a null argument replaces the empty default.
     */
    public void setLinksFrom(Set<O2OLink> linkedFrom) {
        this.linksFrom = linkedFrom;
    }

    public Set<O2OLink> getLinksTo() {
        return linksTo;
    }

    public void setLinksTo(Set<O2OLink> linksTo) {
        this.linksTo = linksTo;
    }

    public Set<Parameter> getHiddenParameters() {
        return hiddenParameters;
    }

    public void setHiddenParameters(Set<Parameter> hiddenParameters) {
        this.hiddenParameters = hiddenParameters;
    }

    public HierarchyElement getHierarchyElement() {
        return hierarchyElement;
    }

    public void setHierarchyElement(HierarchyElement hierarchyElement) {
        this.hierarchyElement = hierarchyElement;
    }

    public String getTechNumber() {
        return techNumber;
    }

    public void setTechNumber(String techNumber) {
        this.techNumber = techNumber;
    }

    public Set<ObjectPropertyGroup> getObjectPropertyGroups() {
        return objectPropertyGroups;
    }

    public void setObjectPropertyGroups(Set<ObjectPropertyGroup> objectPropertyGroups) {
        this.objectPropertyGroups = objectPropertyGroups;
    }

    public Set<O2PLink> getLinksToParameters() {
        return linksToParameters;
    }

    public void setLinksToParameters(Set<O2PLink> linksToParameters) {
        this.linksToParameters = linksToParameters;
    }

}
