/*
 * Extends LinkDescriptor with one ParameterPropertyGroupDescriptor subclass for each parameter end
 * of a P2PLink. Both fields start null and change only through the setters, and nothing here
 * compares them with the Parameter objects held by a P2PLink.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;

public class P2PLinkDescriptor extends LinkDescriptor{
	private Class <? extends ParameterPropertyGroupDescriptor> fromParameter;
	private Class <? extends ParameterPropertyGroupDescriptor> toParameter;
	public Class <? extends ParameterPropertyGroupDescriptor> getFromParameter() {
		return fromParameter;
	}
	public void setFromParameter(Class <? extends ParameterPropertyGroupDescriptor> fromParameter) {
		this.fromParameter=fromParameter;
	}
	public Class <? extends ParameterPropertyGroupDescriptor> getToParameter() {
		return toParameter;
	}
	public void setToParameter(Class <? extends ParameterPropertyGroupDescriptor> toParameter) {
		this.toParameter=toParameter;
	}
	
}
