/*
 * Connects the owner's saved-state machinery to its lifecycle exactly once, and only while the
 * lifecycle is still INITIALIZED. Attaching runs the attacher, registers an observer that points
 * back to this instance, and then marks it attached. A call in any other state, or a second call,
 * goes to ErrorUtils.fail.
 */
package unnamed;

import android.os.Bundle;

import java.lang.invoke.VarHandle;
import java.util.LinkedHashMap;

public final class SavedStateRestarter {
    public StateOwner owner;
    public AttachCallback attacher;
    public RegistryHost components;
    public LinkedHashMap providers;
    public boolean attached;
    public Bundle consumed;
    public boolean restoredState;
    public boolean allowRestore;

    public final void attachToLifecycle() {
        LifecycleHost lifecycleHost = this.owner;
        // The state is checked before the attached flag. For example, at INITIALIZED with attached
        // false it attaches, and a second call at INITIALIZED hits the already-attached failure.
        if (lifecycleHost.lifecycle().state == LifecycleState.INITIALIZED) {
            if (!this.attached) {
                this.attacher.invoke();
                LifecycleTracker lifecycle = lifecycleHost.lifecycle();
                ObserverLambda observer = new ObserverLambda(2);
                observer.target = this;
                VarHandle.storeStoreFence();
                lifecycle.observe(observer);
                // The flag is set only after the observer is registered, so a failing attacher or
                // observe leaves the restarter unattached.
                this.attached = true;
                return;
            }
            ErrorUtils.fail("SavedStateRegistry was already attached.");
            return;
        }
        ErrorUtils.fail("Restarter must be created only during owner's initialization stage");
    }
}
