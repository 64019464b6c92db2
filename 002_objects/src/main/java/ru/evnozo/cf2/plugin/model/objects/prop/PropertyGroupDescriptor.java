package ru.evnozo.cf2.plugin.model.objects.prop;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.evnozo.cf2.ECF2Error;
import ru.evnozo.cf2.ResourcesStorage;

/**
 * Метаданные, описывающие определённую группу свойств. Разработчики плагинов
 * должны кэшировать экземпляры данного класса. Поскольку оригинальные
 * экземпляры нигде явно не хранятся, то единственного экземпляра данного класса
 * на VM достаточно. Получить описание можно с помощью хелпера
 * PropertyUtil.getDescriptorByClass(...)
 */
public abstract class PropertyGroupDescriptor {
	/**
	 * Keyed by property id; addProperty keeps the ids unique within a single descriptor.
	 */
	private Map<Integer, CF2PropertyDescriptor> properties = new HashMap<Integer, CF2PropertyDescriptor>();

	/**
	 * При создании нового экземпляра данного класса, должно возвращаться число -
	 * номер версии того, что именнно будет определено в конструкторе.
	 * 
	 * @return номер версии.
	 */
	public abstract int getVersion();

	/**
	 * Может ли данная группа свойств быть добавлена на объект несколько раз.
	 * 
	 * @return true если можно, false если - нельзя.
	 */
	public boolean canAddSeveralInstance() {
		return false;
	}

	/**
	 * Возвращает наименование группы свойств.
	 * 
	 * @return наименование группы свойств.
	 */
	public abstract String getName();

	/**
	 * Возвращает описание группы свойств.
	 * 
	 * @return описание группы свойств.
	 */
	public abstract String getDescription();

	protected void addProperty(CF2PropertyDescriptor property) {
		// A second property with an id already in use is a definition error and fails at once, not
		// by overwriting.
		if (properties.get(property.getPropertyId()) != null) {
			throw new ECF2Error(MessageFormat.format(ResourcesStorage.getBundle(PropertyGroupDescriptor.class)
					.getString("PGDescriptor_DuplicatePropertyId"), getClass().getName(), property.getPropertyId()));
		}
		properties.put(property.getPropertyId(), property);
	}

	/**
	 * Возвращает набор свойств для данной группы свойств.
	 * 
	 * @return набор свойств для данной группы свойств.
	 */
	public Map<Integer, CF2PropertyDescriptor> getProperties() {
		// Read-only view of the live map; properties added later through addProperty are still
		// visible through it.
		return Collections.synchronizedMap(Collections.unmodifiableMap(properties));
	}
}
