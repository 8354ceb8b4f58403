/*
 * Replays a control render call with arguments captured at construction. Kind 0 casts state and
 * shape to their implementation types and calls renderVariant, while any other kind calls render
 * with them as-is. Both ignore the incoming changed value and pass the stored flags with bit 0
 * set, run through ResultUtils.flags.
 */
package unnamed;

public final class ParamsLambda extends BaseLambda implements SuspendFunction2 {
    public final int kind;
    public final boolean enabled;
    public final UiModifier modifier;
    public final ControlState sizeState;
    public final ControlShape shape;
    public final String label;
    public final ContentLambda content;
    /**
     * Flags captured from the original call. They are reused on each replay instead of the
     * incoming changed value.
     */
    public final int flags;

    public ParamsLambda(boolean enabled, UiModifier modifier, ControlState sizeState, ControlShape shape, String label, ContentLambda content, int flags, int kind) {
        super(2);
        this.kind = kind;
        this.enabled = enabled;
        this.modifier = modifier;
        this.sizeState = sizeState;
        this.shape = shape;
        this.label = label;
        this.content = content;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0: {
                UiComposer composer = (UiComposer) composerArg;
                ((Number) changedArg).intValue();
                ControlStateImpl state = (ControlStateImpl) this.sizeState;
                ControlShapeImpl shapeImpl = (ControlShapeImpl) this.shape;
                // OR-ing in 1 sets the force bit. For example, stored flags 6 become 7.
                int changed = ResultUtils.flags(flags | 1);
                ControlContent.renderVariant(enabled, modifier, state, shapeImpl, label, content, composer, changed);
                return unit;
            }
            default: {
                UiComposer composer = (UiComposer) composerArg;
                ((Number) changedArg).intValue();
                int changed = ResultUtils.flags(flags | 1);
                ControlContent.render(enabled, modifier, this.sizeState, this.shape, label, content, composer, changed);
                return unit;
            }
        }
    }
}
