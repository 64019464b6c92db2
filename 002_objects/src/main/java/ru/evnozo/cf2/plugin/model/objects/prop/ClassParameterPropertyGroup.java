/*
 * Property group bound to a parameter; createCopy builds a new group with the same descriptor
 * class and with copies of each of its properties.
 */
package ru.evnozo.cf2.plugin.model.objects.prop;

import java.util.HashSet;
import java.util.Set;

import ru.evnozo.cf2.plugin.model.objects.Parameter;

public class ClassParameterPropertyGroup extends PropertyGroup {

   private static final long serialVersionUID = -1239874851899870211L;

   private Parameter boundParameter;

   public Parameter getBoundParameter() {
      return boundParameter;
   }

   public void setBoundParameter(Parameter boundParameter) {
      this.boundParameter = boundParameter;
   }

    public ClassParameterPropertyGroup createCopy() {
        ClassParameterPropertyGroup group = new ClassParameterPropertyGroup();

        group.setGroupDescriptorClass(this.groupDescriptorClass);

        Set<CF2Property> propertiesCopySet = new HashSet<>();
        for(CF2Property property : this.properties){
            CF2Property propertyCopy = property.createCopy();
            // CF2Property.createCopy drops the group links, and getPropertyDescriptor returns null
            // when there is no group, so each copy has to point back at the new group. The bound
            // parameter is not carried over to the copy.
            propertyCopy.setClassParameterGroup(group);
            propertiesCopySet.add(propertyCopy);
        }

        group.setProperties(propertiesCopySet);

        return group;
    }
}
