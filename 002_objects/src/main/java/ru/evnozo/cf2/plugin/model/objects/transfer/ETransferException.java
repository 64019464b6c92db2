/*
 * Checked exception declared by the clipboard pack and unpack operations of ITransferProcessor,
 * with an optional message and cause.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer;

public class ETransferException extends Exception {
	private static final long serialVersionUID = -11112222333L;
	
	public ETransferException(){
		super();
	}

	public ETransferException(String msg ){
		super(msg);
	}

	public ETransferException(String msg, Throwable cause ){
		super(msg, cause);
	}
}
