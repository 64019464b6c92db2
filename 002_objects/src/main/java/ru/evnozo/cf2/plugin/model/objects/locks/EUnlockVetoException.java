/*
 * Checked exception that a lock callback throws from its pre-unlock hook to forbid unlocking an
 * object; the four constructors only pass the message and cause on to Exception.
 */
package ru.evnozo.cf2.plugin.model.objects.locks;

public class EUnlockVetoException extends Exception {

    private static final long serialVersionUID = 9220782615361742523L;

    public EUnlockVetoException() {
        super();
    }

    public EUnlockVetoException(String message) {
        super(message);
    }

    public EUnlockVetoException(String message, Throwable cause) {
        super(message, cause);
    }

    public EUnlockVetoException(Throwable cause) {
        super(cause);
    }
}
