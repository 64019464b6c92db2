/*
 * Abstract container that stores a property group as its descriptor class name plus a map from
 * property id to value, for transfer between databases. doPack accepts a bare group or an entry
 * that pairs a group with its owner. With a CObject owner the values come from the provider's
 * actual property map; otherwise they are read from the group's own properties. doUnPack here only
 * checks that a target position was given and returns a result for subclasses to extend. isEqual
 * matches groups by descriptor class name alone.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.util.HashMap;
import java.util.Map;

import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.DBUtils;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2Property;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.ObjectParameterPropertyGroupEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.ObjectPropertyGroupEntry;

/**
 * Абстрактный класс-контейнер группы свойств для сериализации.
 * Хранит имя класса дескриптора группы и значения её свойств.
 */
public abstract class PropertyGroupContainer extends DBObjectContainer {
	/**
	 * Null until doPack or setDescriptionClassName sets it; isEqual calls equals on it, so it must
	 * be set before matching.
	 */
	private String descriptorClassName = null;
	/**
	 * Keys are property ids from CF2Property.getPropertyId; as a HashMap it gives no fixed order
	 * in toString.
	 */
	private Map<Integer, Object> values = new HashMap<Integer, Object>();
	
	public Map<Integer, Object> getValues() {
		return values;
	}

	public void setValues(Map<Integer, Object> values) {
		this.values = values;
	}
	
	public String getDescriptionClassName() {
		return descriptorClassName;
	}

	public void setDescriptionClassName(String className) {
		this.descriptorClassName = className;
	}
	
	
	/**
	 * Возвращает строковое представление объекта: класс дескриптора и значения свойств.
	 */
	@Override
	public String toString() {
		StringBuilder valueString = new StringBuilder();
		// Example: values {1 -> "a"} gives "values = { 1 - a; }".
		for (Integer id: values.keySet())
			valueString.append(id + " - " + values.get(id)).append("; ");
		
		return  getClass().getName() + " : [" 
				+ "class = " + descriptorClassName 
				+ "; values = { " + valueString + "}];"; 
	}

	/**
	 * Заполняет поля контейнера по группе свойств.
	 * <p>
	 * Если владелец группы известен и является {@link CObject}, значения свойств
	 * берутся у <b>provider</b>; иначе - непосредственно из свойств группы.
	 * @param obj - упаковываемый объект: группа свойств или запись группы с владельцем
	 * @param provider - предоставляемые взаимодействия с интерфейсом CF2
	 * @throws ETransferException если объект равен null или имеет неподходящий тип.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected void doPack(Object obj, ITransferProcessProvider provider) throws ETransferException {
		provider.getWorkStatistic().markMethodStart(getClass().getSimpleName() + ".doPack");
		log.trace("doPack PG ");

		if (obj == null)
			throw new ETransferException("Объект для упаковки == null");
		
		PropertyGroup group = null;
		CObject owner = null;
		// Either entry kind supplies the group, but owner is set only when the entry's owner is a
		// CObject; otherwise it stays null and values come from the group itself.
		if (obj instanceof PropertyGroup)
			group = (PropertyGroup) obj;
		else if (obj instanceof ObjectPropertyGroupEntry) {
			group = ((ObjectPropertyGroupEntry) obj).group;
			if (((ObjectPropertyGroupEntry)obj).owner instanceof CObject)
				owner = (CObject) ((ObjectPropertyGroupEntry)obj).owner;
		}
		else if (obj instanceof ObjectParameterPropertyGroupEntry) {
			group = ((ObjectParameterPropertyGroupEntry) obj).group;
			if (((ObjectParameterPropertyGroupEntry)obj).owner instanceof CObject)
				owner = (CObject) ((ObjectParameterPropertyGroupEntry)obj).owner;
		} else
			throw new ETransferException("Объект имеет неподходящий тип " + obj.getClass().getName());
		
		// Used only for the trace message: the bound parameter's tag suffix for parameter-bound
		// groups, otherwise null.
		String par = null;
		if (group instanceof ClassParameterPropertyGroup)
			par = ((ClassParameterPropertyGroup)group).getBoundParameter().getTagSuffix();
		else if (group instanceof ObjectParameterPropertyGroup)
			par = ((ObjectParameterPropertyGroup)group).getBoundParameter().getTagSuffix();
		
		log.trace("doPack PG для {} {} -> {}", DBUtils.getObjectName(owner), 
				par == null? "" : " -> " + par, 
						group.getGroupDescriptorClassH());
		
		
		// Name, descriptor class name and id always come from the group itself, even when an entry
		// also supplied an owner.
		setMnemonicName(group.getDescriptor().getName());
		descriptorClassName = group.getGroupDescriptorClass().getName();
		// With an owner the provider's map replaces values; without one, each property is put into
		// the current map by id, so keys from an earlier pack of this container remain.
		setId(group.getId());
		
		// проверяем, получили ли мы владельца?
		if (owner != null)
			values = provider.getActualCF2PropertyMap(owner, group);
		else
			for (CF2Property prop: group.getProperties())
				values.put(prop.getPropertyId(), prop.getValue());
		
		log.trace("\tvalues = {}", values);
		provider.getWorkStatistic().markMethodStop(getClass().getSimpleName() + ".doPack");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected TransferResult doUnPack(Object parent, ITransferProcessProvider provider) {
		provider.getWorkStatistic().markMethodStart(getClass().getSimpleName() + ".doUnPack");
		// The result stays empty when a parent is given; subclasses call this first and add their
		// own errors to it.
		TransferResult result = new TransferResult();
		log.debug("Распаковка ГС {}", getMnemonicName());
		
		// Only null is checked; the parent's type is left to subclasses.
		if (parent == null) {
			result.appendError("Не указана позиция для вставки ГС " + getMnemonicName() + '.');			
			log.debug("Не указана позиция для вставки ГС {}", getMnemonicName());
		}
		provider.getWorkStatistic().markMethodStop(getClass().getSimpleName() + ".doUnPack");
		return result;
	}
	
	@Override
	public boolean isEqual(DBObject equalObject) {
		// The cast throws ClassCastException for a DBObject that is not a PropertyGroup; a match
		// needs getGroupDescriptorClassH to equal the name stored from getGroupDescriptorClass in
		// doPack.
		PropertyGroup object = (PropertyGroup) equalObject;
		return  getDescriptionClassName().equals(object.getGroupDescriptorClassH()); 
	}
}
