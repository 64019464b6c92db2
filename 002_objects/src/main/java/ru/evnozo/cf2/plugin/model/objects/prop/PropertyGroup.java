package ru.evnozo.cf2.plugin.model.objects.prop;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.EDBLogicError;

/**
 * Класс группы свойств. Является переменной описания класса дескрипторa
 * [PropertyGroupDescriptor] класса
 */
public abstract class PropertyGroup extends DBObject {
	// Класс описания
	protected Class<? extends PropertyGroupDescriptor> groupDescriptorClass;

	// Группа свойств
	protected Set<CF2Property> properties = new HashSet<CF2Property>();

	/**
	 * Возвращает класс - дескриптор определённой группы свойств.
	 * 
	 * @return дескриптор определённой группы свойств.
	 */
	public PropertyGroupDescriptor getDescriptor() {
		// With no descriptor class set there is no descriptor to look up, so null is returned
		// instead of failing in the cache.
		if (groupDescriptorClass != null) {
			return PropertyUtil.getDescriptorByClass(groupDescriptorClass);
		}
		return null;
	}

	/**
	 * Возвращает класс, описывающей определённую группу свойств.
	 * 
	 * @return класс, описывающей определённую группу свойств.
	 */
	public Class<? extends PropertyGroupDescriptor> getGroupDescriptorClass() {
		return groupDescriptorClass;
	}

	/**
	 * Устанавливает значение класса, описывающего определённую группу свойств.
	 * 
	 * @param groupDescriptorClass
	 *            - класс, описывающей определённую группу свойств.
	 */
	public void setGroupDescriptorClass(Class<? extends PropertyGroupDescriptor> groupDescriptorClass) {
		this.groupDescriptorClass = groupDescriptorClass;
	}

	/**
	 * Возвращает наименование класс, описывающей определённую группу свойств.
	 * 
	 * @return наименование класс, описывающей определённую группу свойств.
	 */
	public String getGroupDescriptorClassH() {
		// Throws NullPointerException if no descriptor class has been set yet.
		return groupDescriptorClass.getName();
	}

	/**
	 * Устанавливает наименование класс, описывающей определённую группу свойств.
	 * 
	 * @param groupDescriptorClass
	 *            - наименование класс, описывающего определённую группу свойств.
	 * @throws EDBLogicError
	 *             - если классом является неподходящми для описания группы
	 *             свойств
	 */
	@SuppressWarnings("unchecked")
	public void setGroupDescriptorClassH(String groupDescriptorClass) {
		try {
			// The name must be fully qualified, and it is resolved through Class.forName with the
			// caller's class loader.
			Class cls = Class.forName(groupDescriptorClass);
			// Rejects classes outside the descriptor hierarchy, so that getDescriptor can later
			// cast the instance it creates.
			if (!PropertyGroupDescriptor.class.isAssignableFrom(cls)) {
				throw new EDBLogicError(MessageFormat.format(ResourcesStorage.getBundle(PropertyGroup.class)
						.getString("PG_InvalidDescriptorClassError"), cls.getName(), PropertyGroupDescriptor.class
						.getName()));

			}
			this.groupDescriptorClass = cls;
		} catch (ClassNotFoundException e) {
			// The original lookup failure is appended as text because EDBLogicError is constructed
			// here with a message only.
			throw new EDBLogicError(MessageFormat.format(ResourcesStorage.getBundle(PropertyGroup.class).getString(
					"PG_DescClassNotFoundError"), groupDescriptorClass)
					+ System.lineSeparator() + LoggingUtils.dumpThrowable(e));
		}
	}

	/**
	 * Возвращает набор свойств данной группы свойств.
	 * 
	 * @return набор свойств данной группы свойств.
	 */
	public Set<CF2Property> getProperties() {
		return properties;
	}

	/**
	 * Устанавливает значние набора свойств данной группы свойств.
	 * 
	 * @param properties
	 *            - набор свойств данной группы свойств.
	 */
	public void setProperties(Set<CF2Property> properties) {
		// The set is stored as given, not copied, so later changes by the caller are visible in
		// this group.
		this.properties = properties;
	}

	/**
	 * Linear search by id; returns null when no property matches, and the first match when several
	 * share an id.
	 */
	public CF2Property getPropertyByPropertyId(int propertyId) {
		for (CF2Property property : properties) {
			if (propertyId == property.getPropertyId()) {
				return property;
			}
		}
		return null;
	}
}
