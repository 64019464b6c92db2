/*
 * Property group linked to a class through boundClass; unlike the parameter and hierarchy-element
 * groups, it has no createCopy method.
 */
package ru.evnozo.cf2.plugin.model.objects.prop;

import ru.evnozo.cf2.plugin.model.objects.COClass;

public class ClassPropertyGroup extends PropertyGroup {

   private static final long serialVersionUID = -8801757474545399264L;

   //---------------------------------------------------------------------

   private COClass boundClass;

   //---------------------------------------------------------------------

   public COClass getBoundClass() {
      return boundClass;
   }

   public void setBoundClass(COClass boundClass) {
      this.boundClass = boundClass;
   }
}
