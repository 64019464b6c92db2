/*
 * Orders parameters by type in enum declaration order, from BOOL to STR, then by name.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.Comparator;

public class ParametersByTypeComparator implements Comparator<Parameter> {

	@Override
	public int compare(Parameter par1, Parameter par2) {
		// A null first argument always sorts first, even when both arguments are null.
		if (par1 == null)
			return -1;

		if (par2 == null)
			return 1;

		ParameterType type1 = par1.getType();
		ParameterType type2 = par2.getType();

		int result = type1.compareTo(type2);

		if (result != 0)
			return result;

		return par1.getName().compareTo(par2.getName());
	}

}
