/*
 * Unchecked error raised by the application core, for example when findPlugin meets more than one
 * matching plugin.
 */
package ru.evnozo.cf2;

public class ECF2Error extends Error {
    private static final long serialVersionUID = -5194591943795081695L;

    public ECF2Error() {
    }

    public ECF2Error(String message) {
        super(message);
    }

    public ECF2Error(String message, Throwable cause) {
        super(message, cause);
    }

    public ECF2Error(Throwable cause) {
        super(cause);
    }
}
