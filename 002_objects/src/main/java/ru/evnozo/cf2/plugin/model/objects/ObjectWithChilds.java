/*
 * Base for database objects arranged as a tree whose parent and children share the subtype
 * SelfType; the accessors store and return the references exactly as given, without linking parent
 * and children.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.Set;

public abstract class ObjectWithChilds<SelfType extends ObjectWithChilds> extends DBObject {
    private SelfType parent;
    private Set<SelfType> childs;

    public Set<SelfType> getChilds() {
        return childs;
    }

    public void setChilds(Set<SelfType> childs) {
        this.childs = childs;
    }

    public SelfType getParent() {
        return parent;
    }

    public void setParent(SelfType parent) {
        this.parent = parent;
    }
}
