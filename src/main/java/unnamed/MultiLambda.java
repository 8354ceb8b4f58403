/*
 * A five-way callback whose kind decides how the three untyped fields are cast and used. Kind 0
 * emits a layout node wrapped in a remembered layout callback around content. Kinds 1 and 3
 * forward to box and frame renderers with fixed flags, and kind 2 forwards to CardKt.h. Any other
 * kind performs one scroll step. The fields carry different types per kind, so the caller must
 * fill them to match the chosen kind before invoke.
 */
package unnamed;

import java.lang.invoke.VarHandle;

import top.yukonga.miuix.kmp.basic.CardKt;

public final class MultiLambda implements SuspendFunction2 {
    public final int kind;
    /**
     * For the default scroll kind this holds a FloatBox, not a modifier. content and state are
     * likewise reinterpreted per kind.
     */
    public Object modifier;
    public Object content;
    public Object state;

    public MultiLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0: {
                UiModifier modifier = (UiModifier) this.modifier;
                StatusToast statusToast = (StatusToast) this.state;
                ContentLambda content = (ContentLambda) this.content;
                UiComposer composer = (UiComposer) first;
                int changed = (Integer) second;
                // The low two bits of changed equal to 2 allow skipping, and bit 0 forces a run.
                // This is the same rule as in the other composable callbacks.
                boolean notSkipped = (changed & 3) != 2;
                int forceRun = changed & 1;
                UiComposerImpl impl = (UiComposerImpl) composer;
                if (impl.shouldRun(forceRun, notSkipped)) {
                    Object callbackSlot = impl.nextSlot();
                    // The StateLambda is built once, when the slot is empty, and stored. Later
                    // passes reuse the same instance read from the slot.
                    if (callbackSlot == Slots.EMPTY) {
                        StateLambda stateLambda = new StateLambda(0);
                        callbackSlot = stateLambda;
                        stateLambda.state = statusToast;
                        VarHandle.storeStoreFence();
                        impl.storeSlot(callbackSlot);
                    }
                    UiModifier placed = UiHelpers.withLayoutCallback(modifier, (SingleArgFunction) callbackSlot);
                    LayoutPolicy policy = BoxPolicies.policyFor(SharedRefs.DEFAULT_ALIGNMENT, true);
                    // The composer's long compound key is folded into an int with Long.hashCode
                    // and set on the node.
                    int hashCode = Long.hashCode(impl.compoundKey);
                    LocalValues locals = impl.currentLocals();
                    UiModifier resolved = ComposeSupport.resolveModifier(impl, placed);
                    NodeConstructor constructor = NodeSetters.CONSTRUCTOR;
                    // The emission order is fixed: start the node, create or reuse it depending on
                    // inserting, then set policy, locals, key hash, the key update and the
                    // modifier. Content runs only after that, followed by endNode. The setters
                    // must follow creation or reuse.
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
                    content.invoke(impl, Integer.valueOf(0));
                    impl.endNode(true);
                } else {
                    impl.skipGroup();
                }
                return unit;
            }
            case 1: {
                UiModifier modifier = (UiModifier) this.modifier;
                PlacementSpec placement = (PlacementSpec) this.state;
                ContentLambda content = (ContentLambda) this.content;
                UiComposer composer = (UiComposer) first;
                ((Integer) second).intValue();
                UiHelpers.boxContent(modifier, placement, content, composer, ResultUtils.flags(3073));
                return unit;
            }
            case 2:
                // first is cast to UiComposer and second to Integer before forwarding, and the
                // call's result is returned as-is.
                return CardKt.h((UiModifier) this.modifier, (CardParams) this.state, (CardContent) this.content, (UiComposer) first, (Integer) second);
            case 3: {
                UiModifier modifier = (UiModifier) this.modifier;
                FrameCallback frameCallback = (FrameCallback) this.state;
                ContentLambda content = (ContentLambda) this.content;
                UiComposer composer = (UiComposer) first;
                ((Integer) second).intValue();
                CoroutineDispatch.render(modifier, frameCallback, content, composer, ResultUtils.flags(385));
                return unit;
            }
            default: {
                // This is the scroll step. first is the requested position, and box.value holds
                // how much has already been consumed.
                FloatBox box = (FloatBox) this.modifier;
                ScrollLogic logic = (ScrollLogic) this.state;
                ScrollHost host = (ScrollHost) this.content;
                float floatValue = (Float) first;
                ((Float) second).floatValue();
                long offset = logic.toOffset(logic.reverse(floatValue - box.value));
                ScrollLogic hostLogic = host.logic;
                float consumed = logic.reverse(logic.toAxis(hostLogic.performScroll(hostLogic.scope, offset, 1)));
                // Accumulating the consumed amount means the next call passes only the part of the
                // request not yet scrolled, since it subtracts box.value first.
                box.value += consumed;
                return unit;
            }
        }
    }
}
