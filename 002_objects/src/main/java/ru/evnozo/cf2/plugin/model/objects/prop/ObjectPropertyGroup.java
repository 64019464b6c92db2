package ru.evnozo.cf2.plugin.model.objects.prop;

import ru.evnozo.cf2.plugin.model.objects.CObject;

/**
 * Group bound to an object; boundObject has package access, so classes in this package can set it
 * directly.
 */
public class ObjectPropertyGroup extends PropertyGroup {

   private static final long serialVersionUID = -391282942644430893L;

   //Ссылка на объект, которому принадлежат эти свойства (обратная ссылка)
   CObject boundObject;

   public CObject getBoundObject() {
      return boundObject;
   }

   public void setBoundObject(CObject boundObject) {
      this.boundObject = boundObject;
   }
}
