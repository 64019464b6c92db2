/*
 * Abstract comparator base that holds a ModelView for subclasses; it defines no ordering of its
 * own.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.Comparator;

public abstract class PropertyGroupComparator<T> implements Comparator<T> 
{

	protected ModelView modelView;
	
	public ModelView getModelView() {
		return modelView;
	}

	public void setModelView(ModelView modelView) {
		this.modelView = modelView;
	}

}
