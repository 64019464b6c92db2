/*
 * Property group that binds one object and one parameter at the same time and holds both
 * references through plain accessors; it has no copy method.
 */
package ru.evnozo.cf2.plugin.model.objects.prop;

import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.Parameter;

public class ObjectParameterPropertyGroup extends PropertyGroup {

   private static final long serialVersionUID = -4647048279423221897L;

   //---------------------------------------------------------------------

   private CObject boundObject;

   /**
    * Set independently of boundObject; nothing here requires both references to be present.
    */
   private Parameter boundParameter;

   //---------------------------------------------------------------------

   public CObject getBoundObject() {
      return boundObject;
   }

   public void setBoundObject(CObject boundObject) {
      this.boundObject = boundObject;
   }

   public Parameter getBoundParameter() {
       return boundParameter;
   }

   public void setBoundParameter(Parameter boundParameter) {
       this.boundParameter = boundParameter;
   }
}
