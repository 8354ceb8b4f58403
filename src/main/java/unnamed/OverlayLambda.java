/*
 * Composable content for an overlay tied to an AttachedView. Kind 0 emits one layout node whose
 * modifier applies a remembered properties setup and a remembered position callback. The node is
 * hidden through a layer while its position cannot be calculated, and it renders the content
 * function held in the StatusToast. Any other kind wraps a new kind-0 instance as a composable
 * lambda and provides it under a local set to true.
 */
package unnamed;

public final class OverlayLambda extends BaseLambda implements SuspendFunction2 {
    public final int kind;
    public final AttachedView source;
    /**
     * Holds the content function, read through getValue on every run of kind 0.
     */
    public final StatusToast stateHolder;

    public OverlayLambda(AttachedView attachedView, StatusToast statusToast, int kind) {
        super(2);
        this.kind = kind;
        this.source = attachedView;
        this.stateHolder = statusToast;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Unit unit = Unit.INSTANCE;
        StatusToast statusToast = this.stateHolder;
        AttachedView attachedView = this.source;
        switch (kind) {
            case 0: {
                UiComposer composer = (UiComposer) composerArg;
                int changed = ((Number) changedArg).intValue();
                boolean notSkipped = (changed & 3) != 2;
                int forceRun = changed & 1;
                UiComposerImpl impl = (UiComposerImpl) composer;
                if (impl.shouldRun(forceRun, notSkipped)) {
                    // Slots are read in a fixed order on every pass: setup, then the view
                    // callback, then the layout policy. Reordering these reads would mismatch the
                    // values remembered on earlier passes.
                    Object setupSlot = impl.nextSlot();
                    EmptySlot empty = Slots.EMPTY;
                    if (setupSlot == empty) {
                        // The shared setup function is stored only on first composition and reused
                        // afterwards.
                        setupSlot = SharedLambdas.propertiesSetup;
                        impl.storeSlot(setupSlot);
                    }
                    SingleArgFunction setup = (SingleArgFunction) setupSlot;
                    UiModifier base = ModifierBuilders.withProperties(ModifierRoot.EMPTY, setup);
                    boolean sourceChanged = impl.changed(attachedView);
                    Object callbackSlot = impl.nextSlot();
                    // The view callback is rebuilt whenever the attached view changes, so it is
                    // always built from the current view.
                    if (sourceChanged || callbackSlot == empty) {
                        callbackSlot = new ViewLambda(attachedView, 1);
                        impl.storeSlot(callbackSlot);
                    }
                    UiModifier placed = AnimationUtil.withCallback(base, (SingleArgFunction) callbackSlot);
                    // Keep the overlay invisible until its position can be calculated.
                    float alpha = attachedView.getCanCalculatePosition() ? 1.0f : 0.0f;
                    // A layer is added only when alpha is 0. A visible overlay keeps its modifier
                    // chain unchanged.
                    if (alpha != 1.0f) {
                        placed = ObjectsEquals.withLayer(placed, alpha, 0.0f, null, true, 520187);
                    }
                    LocalSpec spec = OverlayDefaults.spec;
                    // The content is read fresh on each run, so a new value in the holder is
                    // rendered on the next pass.
                    SuspendFunction2 content = (SuspendFunction2) statusToast.getValue();
                    Object policySlot = impl.nextSlot();
                    if (policySlot == empty) {
                        policySlot = LayoutPolicies.STACKED;
                        impl.storeSlot(policySlot);
                    }
                    LayoutPolicy policy = (LayoutPolicy) policySlot;
                    int hashCode = Long.hashCode(impl.compoundKey);
                    LocalValues locals = impl.currentLocals();
                    UiModifier resolved = ComposeSupport.resolveModifier(impl, placed);
                    NodeConstructor constructor = NodeSetters.CONSTRUCTOR;
                    impl.startNode();
                    if (impl.inserting) {
                        impl.createNode(constructor);
                    } else {
                        impl.reuseNode();
                    }
                    AnimationDispatcherHolder.set(impl, NodeSetters.SET_POLICY, policy);
                    AnimationDispatcherHolder.set(impl, NodeSetters.SET_LOCALS, locals);
                    AnimationDispatcherHolder.set(impl, NodeSetters.SET_KEY_HASH, Integer.valueOf(hashCode));
                    AnimationDispatcherHolder.update(impl, NodeSetters.KEY_UPDATE);
                    AnimationDispatcherHolder.set(impl, NodeSetters.SET_MODIFIER, resolved);
                    ComposeHelpers.renderContent(0, content, impl, true);
                } else {
                    impl.skipGroup();
                }
                return unit;
            }
            default: {
                UiComposer composer = (UiComposer) composerArg;
                int changed = ((Number) changedArg).intValue();
                boolean notSkipped = (changed & 3) != 2;
                int forceRun = changed & 1;
                UiComposerImpl impl = (UiComposerImpl) composer;
                if (impl.shouldRun(forceRun, notSkipped)) {
                    // A new kind-0 lambda is created on every run and wrapped with a fixed key. It
                    // is then rendered with enabledLocal provided as true.
                    ObjectsEquals.provide(OverlayDefaults.enabledLocal.provides(Boolean.TRUE), ObjectsEquals.composableLambda(1022273628, new OverlayLambda(attachedView, statusToast, 0), impl), impl, 56);
                } else {
                    impl.skipGroup();
                }
                return unit;
            }
        }
    }
}
