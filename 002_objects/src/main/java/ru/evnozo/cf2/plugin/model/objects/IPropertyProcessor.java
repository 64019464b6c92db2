/*
 * Declares operations on property groups and their properties: creating groups from a descriptor
 * for a class, a class parameter, an object, an object parameter or a hierarchy element; deleting
 * groups; setting, overriding and reading property values; and hiding or showing groups for a
 * class or object. Plain add and hide forms return a Long id. Add forms taking a Hibernate Session
 * return the group entity and let the caller run several steps in one session. Several creation
 * methods and the bulk setters take property values as a Map with Integer keys.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import ru.evnozo.cf2.plugin.model.objects.prop.CF2Property;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.HiddenPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.HierarchyElementPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyOverride;

public interface IPropertyProcessor {

    /**
     * Overloads of addPropertyGroup differ by owner (a COClass, a Parameter, a CObject, or a
     * CObject with a Parameter), and each returns a Long.
     */
    Long addPropertyGroup(COClass coClass, ObjectPropertyGroupDescriptor groupDescriptor) throws Throwable;

    /**
     * Takes the class entity, while the next method takes the class id plus a map of initial
     * values.
     */
    PropertyGroup addPropertyGroupInSessionContext(Session session, COClass coClass, ObjectPropertyGroupDescriptor groupDescriptor) throws Throwable;

    PropertyGroup addCOClassPropertyGroupInSessionContext(Session session, Long coClassId, ObjectPropertyGroupDescriptor groupDescriptor, Map<Integer, Object> groupPropertiesValues) throws Throwable;

    Long addPropertyGroup(Parameter parameter, ParameterPropertyGroupDescriptor parameterGroupDescriptor) throws Throwable;

    ClassParameterPropertyGroup addPropertyGroupInSessionContext(Session session, Parameter parameter, ParameterPropertyGroupDescriptor parameterGroupDescriptor) throws Throwable;

    /**
     * Takes the parameter id before the object id, the reverse of
     * getObjectParameterPropertyGroups.
     */
    PropertyGroup addObjectParameterPropertyGroupInSessionContext(Session session, Long parameterId, Long objectId, ParameterPropertyGroupDescriptor groupDescriptor, Map<Integer, Object> groupPropertiesValues) throws Throwable;

    Long addPropertyGroup(CObject object, ObjectPropertyGroupDescriptor objectGroupDescriptor) throws Throwable;

    /**
     * The Session follows the entity and descriptor here, unlike the session-first order most
     * methods in this interface use; the overload below adds a map of initial values.
     */
    ObjectPropertyGroup addPropertyGroupInSessionContext(CObject object, ObjectPropertyGroupDescriptor objectGroupDescriptor, Session session) throws Throwable;

    ObjectPropertyGroup addPropertyGroupInSessionContext(CObject object, ObjectPropertyGroupDescriptor objectGroupDescriptor, Session session, Map<Integer, Object> groupPropertiesValues) throws Throwable;

    Long addPropertyGroup(CObject object, Parameter parameter, ParameterPropertyGroupDescriptor parameterGroupDescriptor) throws Throwable;

    /**
     * Hierarchy elements use an object group descriptor, not a parameter one.
     */
    Long addHierarchyElementPropertyGroup(HierarchyElement hierarchyElement, ObjectPropertyGroupDescriptor groupDescriptor) throws Throwable;

    HierarchyElementPropertyGroup addHierarchyPropertyGroupInSessionContext(Session session, Long hierarchyElementId, ObjectPropertyGroupDescriptor groupDescriptor, Map<Integer, Object> groupPropertiesValues) throws Throwable;

    ClassParameterPropertyGroup addClassParameterPropertyGroupInSessionContext(Session session, Long parameterId, ParameterPropertyGroupDescriptor groupDescriptor, Map<Integer, Object> groupPropertiesValues) throws Throwable;

    void deleteClassPropertyGroup(Long propertyGroupId) throws Throwable;

    void deleteClassParameterPropertyGroup(Long propertyGroupId) throws Throwable;

    void deleteClassParameterPropertyGroupInSessionContext(Session session, ClassParameterPropertyGroup propertyGroup) throws Throwable;

    void deleteClassParameterPropertyGroupInTransactionContext(Session session, ClassParameterPropertyGroup propertyGroup) throws Throwable;

    void deleteObjectGroup(Long propertyGroupId) throws Throwable;

    /**
     * Takes an object id, where deleteObjectGroup takes a group id.
     */
    void deleteObjectGroupInSessionContext(Long objectId, Session session) throws Throwable;

    void deleteObjectPropertyGroup(Long propertyGroupId) throws Throwable;

    void deleteObjectPropertyGroupInSessionContext(Long objectParameterPropertyGroupId, Session session) throws Throwable;

    /**
     * The only delete method that declares no checked exception.
     */
    void deleteHierarchyPropertyGroup(Long propertyGroupId);

    /**
     * The four overloads choose the value type at compile time (Long, String, Boolean or Double),
     * so passing a bare null does not compile without a cast.
     */
    void setPropertyValue(Long propertyId, Long newValue) throws Throwable;

    void setPropertyValue(Long propertyId, String newValue) throws Throwable;

    void setPropertyValue(Long propertyId, Boolean newValue) throws Throwable;

    void setPropertyValue(Long propertyId, Double newValue) throws Throwable;

    /**
     * Takes a class property and an object plus a value of the same four types as
     * setPropertyValue; dropOverride takes the same property and object pair without a value.
     */
    void overridePropertyValue(CF2Property classProperty, CObject object, Boolean newValue) throws Throwable;

    void overridePropertyValue(CF2Property classProperty, CObject object, Long newValue) throws Throwable;

    void overridePropertyValue(CF2Property classProperty, CObject object, String newValue) throws Throwable;

    void overridePropertyValue(CF2Property classProperty, CObject object, Double newValue) throws Throwable;

    void dropOverride(CF2Property classProperty, CObject object) throws Throwable;

    void dropOverrideInSessionContext(CF2Property classProperty, CObject object, Session session) throws Throwable;

    /**
     * Takes a whole class property group, where dropOverrideInSessionContext takes a single
     * property.
     */
    void dropOverridesInTransactionContext(PropertyGroup classPG, CObject obj, Session session) throws Throwable;

    List<ObjectParameterPropertyGroup> getObjectParameterPropertyGroups(Long objectId, Long parameterId) throws Throwable;

    /**
     * Looks up by the same class property and object pair that overridePropertyValue takes.
     */
    PropertyOverride getPropertyOverride(CF2Property classProperty, CObject object) throws Throwable;

    PropertyOverride getPropertyOverrideInSessionContext(Session session, CF2Property classProperty, CObject object) throws Throwable;

    /**
     * Groups are picked by their Java class passed as Class<?>; getObjectPropertyGroups takes the
     * same arguments and returns a List instead of one group.
     */
    PropertyGroup getObjectPropertyGroup(Session session, CObject object, Class<?> propertyGroupClass) throws Throwable;

    List<Parameter> getParametersByPropertyGroup(Session session, CObject object, Class<?> propertyGroupClass) throws Throwable;

    PropertyGroup getParameterPropertyGroup(Session session, CObject object, Parameter parameter, Class<?> groupClass) throws Throwable;

    /**
     * Works on descriptor classes rather than instances, returns a list of strings and declares no
     * checked exception.
     */
    List<String> getAllChildrenGroups(Class<? extends PropertyGroupDescriptor> parentGroup);

    void tryToUpgradeGroup(PropertyGroupDescriptor groupDescriptor) throws Throwable;

    /**
     * Hidden groups can be queried for a class and parameter, an object and parameter, or an
     * object alone, each in a plain and a session form.
     */
    Set<HiddenPropertyGroup> getHiddenPropertyGroups(COClass coClass, Parameter parameter) throws Throwable;

    Set<HiddenPropertyGroup> getHiddenPropertyGroupsInSessionContext(Session session, COClass coClass, Parameter parameter) throws Throwable;

    Set<HiddenPropertyGroup> getHiddenPropertyGroups(CObject object, Parameter parameter) throws Throwable;

    Set<HiddenPropertyGroup> getHiddenPropertyGroupsInSessionContext(Session session, CObject object, Parameter parameter) throws Throwable;

    Set<HiddenPropertyGroup> getHiddenPropertyGroups(CObject object) throws Throwable;

    Set<HiddenPropertyGroup> getHiddenPropertyGroupsInSessionContext(Session session, CObject object) throws Throwable;

    /**
     * Hiding returns a Long and showing takes a Long id; the COClass overload has no session form
     * here.
     */
    Long hidePropertyGroup(CObject object, PropertyGroup propertyGroup) throws Throwable;

    Long hidePropertyGroupInSessionContext(CObject object, PropertyGroup propertyGroup, Session session) throws Throwable;

    Long hidePropertyGroup(COClass coClass, PropertyGroup propertyGroup) throws Throwable;

    void showPropertyGroup(Long id) throws Throwable;

    void showPropertyGroupInSessionContext(Long id, Session session) throws Throwable;

    /**
     * Generic setters take the value as Object, with or without a CObject and in session or
     * transaction form.
     */
    void setPropertyValueInTransactionContext(Session session, CObject object, CF2Property property, Object value) throws Throwable;

    void setPropertyValueInSessionContext(Session session, CObject object, CF2Property property, Object value) throws Throwable;

    void setPropertyValueInSessionContext(Session session, CF2Property property, Object value) throws Throwable;

    void setPropertyValueInTransactionContext(Session session, CF2Property property, Object value) throws Throwable;

    /**
     * Bulk setters take a group and a map from Integer key to value, with or without an object.
     */
    void setPropertyValuesInTransactionContext(Session session, PropertyGroup group, Map<Integer,Object> values) throws Throwable;

    void setPropertyValuesInTransactionContext(Session session, CObject obj, PropertyGroup group, Map<Integer,Object> values) throws Throwable;

    /**
     * Takes entities instead of ids, unlike addObjectParameterPropertyGroupInSessionContext, and
     * puts the object before the parameter.
     */
    PropertyGroup addObjectParameterPropertyGroupInTransactionContextQuickly(Session session, CObject object, Parameter parameter, ParameterPropertyGroupDescriptor groupDescriptor, Map<Integer, Object> groupPropertiesValues) throws Throwable;

    ClassParameterPropertyGroup addClassParameterPropertyGroupInTransactionContextQuickly(Session session, Parameter parameter, ParameterPropertyGroupDescriptor groupDescriptor, Map<Integer, Object> groupPropertiesValues) throws Throwable;

    PropertyGroup getParameterPropertyGroupInSession(Session session, CObject object, Parameter parameter, Class<?> propertyGroupClass) throws Throwable;

    List<PropertyGroup> getObjectPropertyGroups(Session session, CObject object, Class<?> propertyGroupClass) throws Throwable;

    List<PropertyGroup> getParameterPropertyGroupsinSession(Session session, CObject object, Parameter parameter, Class<?> propertyGroupClass) throws Throwable;

    /**
     * Returns Object, so callers cast to the property's value type.
     */
    Object getActualPropertyValueInSessionContext(Session session, CF2Property property, CObject object) throws Throwable;
}
