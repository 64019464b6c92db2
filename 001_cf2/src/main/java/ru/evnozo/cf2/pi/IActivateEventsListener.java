/*
 * Callback pair, onActivate and onDeactivate, with no arguments or results.
 */
package ru.evnozo.cf2.pi;

public interface IActivateEventsListener {
    void onActivate();

    void onDeactivate();
}
