/*
 * Orders parameters by their parent class's full path, then by name; paths are built only when the
 * parent ids differ.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.Comparator;

public class ParametersComparator implements Comparator<Parameter>{

	@Override
	public int compare(Parameter par1, Parameter par2) {
		COClass class1 = par1.getParentClass();
		COClass class2 = par2.getParentClass();
		int result = 0;
		if (!class1.getId().equals(class2.getId())){
			String path1 = DBUtils.fullClassPath(class1);
			String path2 = DBUtils.fullClassPath(class2);
			result = path1.compareTo(path2);
		}
		if (result != 0)
			return result;
		
		return par1.getName().compareTo(par2.getName());
	}

}
