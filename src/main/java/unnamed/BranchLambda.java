/*
 * A two-argument composable callback whose kind, fixed at construction, selects one of three
 * rendering paths over two stored objects and a callback. Kinds 0 and 1 hand off directly to
 * ComposeSupport.valueContent and PropertyKeys.render with fixed flags. Any other kind runs two
 * remembered effects keyed to an EffectHost and then renders a ContentSlot with the callback. The
 * EffectHost constructor always selects that effect path.
 */
package unnamed;

public final class BranchLambda extends BaseLambda implements SuspendFunction2 {
    /**
     * Branch selector. 0 and 1 pick the forwarding paths, and any other value takes the effect
     * path.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final SuspendFunction2 callback;

    /**
     * Sets kind to 2, so invoke always takes the default effect branch.
     */
    public BranchLambda(EffectHost host, ContentSlot slot, SuspendFunction2 callback) {
        super(2);
        this.kind = 2;
        this.first = host;
        this.second = slot;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0: {
                UiComposer composer = (UiComposer) composerArg;
                ((Number) changedArg).intValue();
                ComposeSupport.valueContent((ValueSupplier) first, (ValueSpec) second, (ContentLambda) callback, composer, ResultUtils.flags(385));
                return unit;
            }
            case 1: {
                UiComposer composer = (UiComposer) composerArg;
                ((Number) changedArg).intValue();
                PropertyKeys.render((ItemModel) first, (ItemStyle) second, callback, composer, ResultUtils.flags(1));
                return unit;
            }
            default: {
                UiComposer composer = (UiComposer) composerArg;
                int changed = ((Number) changedArg).intValue();
                EffectHost host = (EffectHost) first;
                // The low two bits of changed equal to 2 mean the caller reports nothing changed,
                // so the group may be skipped; bit 0 forces a run. For example, changed = 2 gives
                // notSkipped false and forceRun 0.
                boolean notSkipped = (changed & 3) != 2;
                int forceRun = changed & 1;
                UiComposerImpl impl = (UiComposerImpl) composer;
                if (impl.shouldRun(forceRun, notSkipped)) {
                    EffectKey key = host.key;
                    boolean hostChanged = impl.changed(host);
                    Object firstEffect = impl.nextSlot();
                    EmptySlot empty = Slots.EMPTY;
                    // A new AwaitDelegateLambda is built only on first composition (empty slot) or
                    // when the host changed. Otherwise the instance stored on the earlier pass is
                    // reused.
                    if (hostChanged || firstEffect == empty) {
                        firstEffect = new AwaitDelegateLambda(host, 0);
                        impl.storeSlot(firstEffect);
                    }
                    ComposeSupport.launchEffect(impl, (SuspendFunction2) firstEffect, key);
                    // The second effect lambda is read from the next slot. The two slot reads must
                    // stay in this order to line up with the slots written on earlier passes.
                    boolean hostChangedAgain = impl.changed(host);
                    Object secondEffect = impl.nextSlot();
                    if (hostChangedAgain || secondEffect == empty) {
                        secondEffect = new AwaitDelegateLambda(host, 1);
                        impl.storeSlot(secondEffect);
                    }
                    ComposeSupport.launchEffect(impl, (SuspendFunction2) secondEffect, key);
                    ((ContentSlot) second).render(key, callback, impl, 0);
                } else {
                    // Reached when shouldRun declines; skipGroup is called and neither effect is
                    // launched.
                    impl.skipGroup();
                }
                return unit;
            }
        }
    }

    /**
     * General constructor: kind decides which branch invoke takes and how first, second and
     * callback are cast.
     */
    public BranchLambda(Object first, Object second, SuspendFunction2 callback, int extra, int kind) {
        super(2);
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.callback = callback;
    }
}
