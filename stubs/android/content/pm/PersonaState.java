/*
 * Stand-in for the device's container framework (not shipped with the app):
 * the states a container can be in, as far as this app uses them.
 */
package android.content.pm;

public enum PersonaState {
    ACTIVE,
    LOCKED
}
