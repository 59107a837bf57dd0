/*
 * Stand-in for the device's container framework (not shipped with the app):
 * an observer that registers itself with the "persona" service for one
 * container and hears that container's changes of state.
 */
package android.content.pm;

import android.content.Context;
import android.os.PersonaManager;

public abstract class AbstractPersonaObserver {

    private final PersonaManager personaManager;
    private final int containerId;

    public AbstractPersonaObserver(Context context, int containerId, int flags) {
        this.personaManager = (PersonaManager) context.getSystemService("persona");
        this.containerId = containerId;
        personaManager.registerObserver(this, containerId);
    }

    public abstract void onStateChange(PersonaState state, PersonaState oldState);

    public abstract void onSessionExpired();

    public abstract void onKeyGuardStateChanged(boolean state);

    public void unregisterPersonaObserver() {
        personaManager.unregisterObserver(this, containerId);
    }
}
