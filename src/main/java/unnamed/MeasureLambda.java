/*
 * A placement callback over a list of measured items. Kind 0 places each item at the origin
 * through placeRelative, kind 1 hands the list to a popup column helper, and any other kind places
 * each item at the origin through place. placeables must be assigned before invoke.
 */
package unnamed;

import java.util.ArrayList;

import top.yukonga.miuix.kmp.basic.ListPopupKt$ListPopupColumn$measurePolicy$1$1;

public final class MeasureLambda implements SingleArgFunction {
    public final int kind;
    /**
     * Items to position. They are placed in list order, all at offset (0, 0).
     */
    public ArrayList placeables;

    public MeasureLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object scopeArg) {
        Unit unit = Unit.INSTANCE;
        Placer placer = (Placer) scopeArg;
        switch (kind) {
            case 0: {
                int size = placeables.size();
                for (int i = 0; i < size; i++) {
                    Placer.placeRelative(placer, (PlacedItem) placeables.get(i), 0, 0);
                }
                return unit;
            }
            case 1:
                // The helper's return value is passed back unchanged instead of Unit.
                return ListPopupKt$ListPopupColumn$measurePolicy$1$1.a(placeables, placer);
            default: {
                int size = placeables.size();
                for (int i = 0; i < size; i++) {
                    Placer.place(placer, (PlacedItem) placeables.get(i), 0, 0);
                }
                return unit;
            }
        }
    }
}
