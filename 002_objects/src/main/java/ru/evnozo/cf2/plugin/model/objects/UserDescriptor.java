package ru.evnozo.cf2.plugin.model.objects;

import java.util.Collections;
import java.util.Set;

/**
 * Дескриор пользователя
 *
 */
public class UserDescriptor {
	/**
	 * имя
	 */
	private String userName;
	
	/**
	 * список ролей
	 */
	private Set<String> userRoles;
	
	/**
	 * конструктор
	 * @param userName имя 
	 * @param userRoles сисок ролей
	 */
	public UserDescriptor(String userName, Set<String> userRoles) {
		this.userName = userName;
		this.userRoles = userRoles;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return набор ролей
	 */
	public Set<String> getUserRoles() {
		// Returns a read-only view, so later changes to the set passed to the constructor still
		// show through it.
		return Collections.unmodifiableSet(userRoles);
	}
	
	/**
	 * Наличие роли
	 * @param role наименование роли
	 * @return true - имеется
	 */
	public boolean hasRole(String role) {
		return userRoles.contains(role);
	}
	
	/**
	 * Администратор?
	 * @return true если администратор
	 */
	public boolean isAdministrator() {
		// Administrator status depends only on holding the role named cf2Admin.
		return hasRole("cf2Admin");
	}		
	
	/**
	 * Строковое представление
	 * @return строкное представление
	 */
	@Override
	public String toString() {
		return getUserName();		
	} 
}
