/*
 * Holds a class or object parameter: its type, origin, name, description, tag suffix, owning class
 * and property groups. The accessors ending in H convert type and origin to and from strings.
 * Equality and hashing use only the inherited id. createCopy makes a copy whose property groups
 * are themselves copied and bound to the new parameter.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.HashSet;
import java.util.Set;

import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;

/**
 * Параметр класса либо объекта
 */
public class Parameter extends DBObject {
    private static final long serialVersionUID = 3657218463141788493L;

    private ParameterType type;
    private ParameterOrigin origin;
    private String name;
    private String description;
    private String tagSuffix;
    private COClass parentClass;
    /**
     * Starting with an empty set lets hasPropertyGroupWithClass and createCopy iterate before any
     * setter has been called.
     */
    private Set<ClassParameterPropertyGroup> classPropertyGroups = new HashSet<ClassParameterPropertyGroup>();



    public String getTagSuffix() {
        return tagSuffix;
    }

    public void setTagSuffix(String tagSuffix) {
        this.tagSuffix = tagSuffix;
    }

    public COClass getParentClass() {
        return parentClass;
    }

    public void setParentClass(COClass parentClazz) {
        this.parentClass = parentClazz;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeH() {
        // Requires a type to be set, since a null type throws NullPointerException.
        return type.toString();
    }

    public void setTypeH(String type) {
        // Upper-casing makes the lookup by constant name case-insensitive; an unknown name makes
        // valueOf throw IllegalArgumentException.
        this.type = ParameterType.valueOf(type.toUpperCase());
    }

    public String getOriginH() {
        // Returns the same strings that ParameterOrigin holds as visible names, and it requires a
        // non-null origin.
        if (origin.equals(ParameterOrigin.OUT)) {
            return "out";
        } else if (origin.equals(ParameterOrigin.IN)) {
            return "in";
        } else if (origin.equals(ParameterOrigin.IN_OUT)) {
            return "in-out";
        } else if (origin.equals(ParameterOrigin.MEMORY)) {
            return "memory";
        } else throw new Error("Unknown origin: " + origin);
    }

    public void setOriginH(String origin) {
        // Matching uses the hyphenated form, so "in-out" becomes IN_OUT while "in_out" falls
        // through to the Error.
        origin = origin.toUpperCase();
        if ("IN-OUT".equals(origin)) {
            this.origin = ParameterOrigin.IN_OUT;
        } else if ("IN".equals(origin)) {
            this.origin = ParameterOrigin.IN;
        } else if ("OUT".equals(origin)) {
            this.origin = ParameterOrigin.OUT;
        } else if ("MEMORY".equals(origin)) {
            this.origin = ParameterOrigin.MEMORY;
        } else throw new Error("Unknown origin: " + origin);

    }


    public ParameterType getType() {
        return type;
    }

    public void setType(ParameterType type) {
        this.type = type;
    }

    public ParameterOrigin getOrigin() {
        return origin;
    }

    public void setOrigin(ParameterOrigin origin) {
        this.origin = origin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Parameter))
            return false;
        Parameter parameter = (Parameter) o;
        // Requires a non-null id on this parameter, so a parameter must get its id before it is
        // compared or put into a hash set.
        return id.equals(parameter.getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public Set<ClassParameterPropertyGroup> getClassPropertyGroups() {
        return classPropertyGroups;
    }

    public void setClassPropertyGroups(Set<ClassParameterPropertyGroup> classPropertyGroups) {
        this.classPropertyGroups = classPropertyGroups;
    }

    // =========================================== Проверка наличия групп по классу

    /**
     * Проверяет наличие у параметра группы свойств для указанного класса. При этом учитывает и иерархию наследования.
     * <br> Следует обратить внимание на то, что контроля непустой коллекции методом не предусмотрено и, следовательно,
     * возможны ситуации, когда группа указанного типа имеется в наличии, но не имеет ни одного свойства
     * @param groupClass - класс, наличие для которого у текущего параметра проверяется. Если задано null, возвращается true
     * @return true - если группа свойств для указанного класса у текущего параметра имеется.
     */
    public boolean hasPropertyGroupWithClass(Class<?> groupClass) {
        // A null class counts as a match for any parameter, even one with no groups.
        if (groupClass == null) return true;
        for (ClassParameterPropertyGroup grp : classPropertyGroups) {
            // isAssignableFrom also accepts subclasses, so asking for a base descriptor class
            // finds a group whose descriptor class extends it.
            if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass()))
                return true;
        }
        return false;
    }

    public Parameter createCopy() {
        // The copy gets no id and no parentClass, so an id must be assigned before its equals or
        // hashCode is used.
        Parameter parameter = new Parameter();
        parameter.setName(name);
        parameter.setDescription(description);
        parameter.setOrigin(origin);
        parameter.setTagSuffix(tagSuffix);
        parameter.setType(type);
        Set<ClassParameterPropertyGroup> groupsCopySet = new HashSet<>();
        for (ClassParameterPropertyGroup group : classPropertyGroups) {
            ClassParameterPropertyGroup groupCopy = group.createCopy();
            // Binding each group copy to the new parameter keeps the copied groups from pointing
            // back to the original.
            groupCopy.setBoundParameter(parameter);
            groupsCopySet.add(groupCopy);
        }
        parameter.setClassPropertyGroups(groupsCopySet);
        return parameter;
    }
}
