/*
 * Extends LinkDescriptor with the ParameterPropertyGroupDescriptor subclass tied to the target
 * parameter end; nothing here checks it against an O2PLink's actual parameter.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;

public class O2PLinkDescriptor extends LinkDescriptor {
	private Class <? extends ParameterPropertyGroupDescriptor> toParameter;

	public Class <? extends ParameterPropertyGroupDescriptor> getToParameter() {
		return toParameter;
	}

	public void setToParameter(Class <? extends ParameterPropertyGroupDescriptor> toParameter) {
		this.toParameter=toParameter;
	}

}
