/*
 * Stand-in for the device's container framework (not shipped with the app):
 * the "persona" system service. Each container (user id) keeps its own state,
 * ACTIVE until set otherwise, and tells its observers of each change; apps
 * added for a container are kept by type and user.
 */
package android.os;

import android.content.pm.AbstractPersonaObserver;
import android.content.pm.PersonaState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonaManager {

    public enum AppType {
        IME
    }

    private final Map<Integer, PersonaState> states = new HashMap<>();
    private final Map<Integer, List<AbstractPersonaObserver>> observers = new HashMap<>();
    private final Map<AppType, Map<Integer, List<String>>> apps = new HashMap<>();

    public StateManager getStateManager(int userId) {
        return new StateManager(userId);
    }

    public class StateManager {
        private final int userId;

        StateManager(int userId) {
            this.userId = userId;
        }

        public PersonaState getState() {
            return states.getOrDefault(userId, PersonaState.ACTIVE);
        }

        public boolean inState(PersonaState state) {
            return getState() == state;
        }
    }

    /** Plays the device: moves a container to a new state and tells its observers. */
    public void setState(int userId, PersonaState state) {
        PersonaState oldState = getStateManager(userId).getState();
        states.put(userId, state);
        for (AbstractPersonaObserver observer : new ArrayList<>(observersOf(userId))) {
            observer.onStateChange(state, oldState);
        }
    }

    public void registerObserver(AbstractPersonaObserver observer, int userId) {
        observersOf(userId).add(observer);
    }

    public void unregisterObserver(AbstractPersonaObserver observer, int userId) {
        observersOf(userId).remove(observer);
    }

    private List<AbstractPersonaObserver> observersOf(int userId) {
        return observers.computeIfAbsent(userId, id -> new ArrayList<>());
    }

    public void addAppForPersona(AppType type, String app, int userId) {
        appsOf(type, userId).add(app);
    }

    /** Plays the device: the apps added for a container. */
    public List<String> getAppsForPersona(AppType type, int userId) {
        return new ArrayList<>(appsOf(type, userId));
    }

    private List<String> appsOf(AppType type, int userId) {
        return apps.computeIfAbsent(type, t -> new HashMap<>())
                .computeIfAbsent(userId, id -> new ArrayList<>());
    }
}
