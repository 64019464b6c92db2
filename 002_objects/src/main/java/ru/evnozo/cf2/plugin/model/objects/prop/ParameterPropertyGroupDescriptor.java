package ru.evnozo.cf2.plugin.model.objects.prop;

import ru.evnozo.cf2.plugin.model.objects.Parameter;

/**
 * Используется для описаний групп свойств, которые привязываются к параметрам
 * Например: пользовательский ввод, свойства ТУ
 */
public abstract class ParameterPropertyGroupDescriptor extends PropertyGroupDescriptor {
	/**
	 * Определяет возможность привязки группы свойств к конкретному параметру
	 * 
	 * @param par
	 *            - параметр, к которому осуществляется проверка на привязку
	 *            группы свойств.
	 * @return true если возможна привязка, false если невозможна.
	 */
	public abstract boolean canBeBoundTo(Parameter par);
}
