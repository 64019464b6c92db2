/*
 * Unchecked error raised by the model's consistency and placement checks; since it extends Error,
 * catch (Exception) blocks do not intercept it.
 */
package ru.evnozo.cf2.plugin.model.objects;

public class EDBLogicError extends Error {

	private static final long serialVersionUID = 7590704851928093249L;

	public EDBLogicError() {
		super();
	}

	public EDBLogicError(String message) {
		super(message);
	}

	public EDBLogicError(String message, Throwable cause) {
		super(message, cause);
	}

	public EDBLogicError(Throwable cause) {
		super(cause);
	}
	
	

	
	
}
