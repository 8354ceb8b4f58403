/*
 * A singleton that appends one new modifier to an existing chain through then. That modifier is
 * either a spacing modifier set to the shared default spacing, or a fill modifier with fraction
 * 1.0 carrying an enabled flag.
 */
package unnamed;

import java.lang.invoke.VarHandle;

public final class ModifierFactory implements LayoutModifiers {
    public static final ModifierFactory INSTANCE = new ModifierFactory();

    public final UiModifier withSpacing(UiModifier modifier) {
        SpacingModifier spacingModifier = new SpacingModifier();
        spacingModifier.spacing = SharedRefs.DEFAULT_SPACE;
        // The fence orders the field write before the modifier is handed to the chain.
        VarHandle.storeStoreFence();
        return modifier.then(spacingModifier);
    }

    public final UiModifier withEnabled(UiModifier modifier, boolean enabled) {
        FillModifier fillModifier = new FillModifier();
        // The fraction is always 1.0 here; only enabled varies between calls.
        fillModifier.fraction = 1.0f;
        fillModifier.enabled = enabled;
        VarHandle.storeStoreFence();
        return modifier.then(fillModifier);
    }
}
