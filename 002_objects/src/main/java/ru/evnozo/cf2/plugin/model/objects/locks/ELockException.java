/*
 * Checked exception that lock operations declare in order to report a failed lock, unlock or
 * status query, with an optional message and cause.
 */
package ru.evnozo.cf2.plugin.model.objects.locks;

public class ELockException extends Exception {

    private static final long serialVersionUID = -1136123623684218113L;

    public ELockException() {
        super();
    }

    public ELockException(String message) {
        super(message);
    }

    public ELockException(String message, Throwable cause) {
        super(message, cause);
    }

    public ELockException(Throwable cause) {
        super(cause);
    }
}
