package ru.evnozo.cf2.plugin.model.objects.prop.predefined;

import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.ParameterOrigin;
import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;

/**
 * TU group, which may be bound only to parameters with origin IN or IN_OUT.
 */
public class TUParameter extends ParameterPropertyGroupDescriptor {
	/**
	 * Наименование данной группы свойств.
	 */
	private static final String PROPERTY_GROUP_NAME = ResourcesStorage.getBundle(TUParameter.class).getString("TUParameterPG_Name_TUParameter");
	/**
	 * Описание данной группы свойств.
	 */
	private static final String PROPERTY_GROUP_DESC = ResourcesStorage.getBundle(TUParameter.class).getString("TUParameterPG_Desc_TUParameter");

	@Override
	public boolean canBeBoundTo(Parameter par) {
		// Reference comparison is enough for enum constants; a null origin gives false rather than
		// an exception.
		return (ParameterOrigin.IN == par.getOrigin()) || (ParameterOrigin.IN_OUT == par.getOrigin());
	}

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
}
