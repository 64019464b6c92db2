package ru.evnozo.cf2.plugin.model.objects.prop.predefined;

import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.ParameterOrigin;

/**
 * Manual input group, which may be bound to any parameter whose origin is not MEMORY.
 */
public class ManualInputPropertyGroupDescriptor extends SRVSParameterPropertyGroupDescriptor {
	/**
	 * Наименование данной группы свойств.
	 */
	private static final String PROPERTY_GROUP_NAME = ResourcesStorage.getBundle(ManualInputPropertyGroupDescriptor.class).getString("ManualInputPG_Name_ManualInput");

	/**
	 * Описание данной группы свойств.
	 */
	private static final String PROPERTY_GROUP_DESC = ResourcesStorage.getBundle(ManualInputPropertyGroupDescriptor.class).getString("ManualInputPG_Desc_ManualInput");

	@Override
	public int getVersion() {
		return 1;
	}

	/**
	 * Возвращает наименование группы свойств.
	 * 
	 * @return наименование группы свойств.
	 */
	@Override
	public String getName() {
		return PROPERTY_GROUP_NAME;
	}

	/**
	 * Возвращает описание группы свойств.
	 * 
	 * @return описание группы свойств.
	 */
	@Override
	public String getDescription() {
		return PROPERTY_GROUP_DESC;
	}

	@Override
	public boolean canBeBoundTo(final Parameter par) {
		// Throws NullPointerException if the parameter has no origin.
		return !par.getOrigin().equals(ParameterOrigin.MEMORY);
	}
}
