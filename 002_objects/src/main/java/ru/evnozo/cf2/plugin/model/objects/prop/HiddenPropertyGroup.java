package ru.evnozo.cf2.plugin.model.objects.prop;

import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.DBObject;

/**
 * Holds either a class group or a parameter group for an object or class; it is a DBObject, not a
 * PropertyGroup.
 */
public class HiddenPropertyGroup extends DBObject {

   private static final long serialVersionUID = -9199142270127875160L;

   //Ссылка на объект, свойства которого хранит данная группа
   private CObject object;

   //Ссылка на класс, свойства которого хранит данная группа
   private COClass type;

   //Ссылка на параметр, свойства которого хранит данная группа

   private ClassParameterPropertyGroup parameterGroup;

   //Ссылка на группу свойства класса, которую дублирует объектная
   private ClassPropertyGroup classGroup;

   public CObject getObject() {
      return object;
   }

   public void setObject(CObject object) {
      this.object = object;
   }

   public COClass getType() {
      return type;
   }

   public void setType(COClass type) {
      this.type = type;
   }

   public ClassPropertyGroup getClassGroup() {
      return classGroup;
   }

   public void setClassGroup(ClassPropertyGroup classGroup) {
      this.classGroup = classGroup;
   }

   public ClassParameterPropertyGroup getParameterGroup() {
       return parameterGroup;
   }

   public void setParameterGroup(ClassParameterPropertyGroup parameterGroup) {
       this.parameterGroup = parameterGroup;
   }

   /**
    * The class group wins when both are set; returns null when neither is set.
    */
   public PropertyGroup getPropertyGroup() {
      if (classGroup != null) {
         return classGroup;
      }
      if (parameterGroup != null) {
         return parameterGroup;
      }
      return null;
   }
}
