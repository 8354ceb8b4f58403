/*
 * Builds coroutine bodies linking a GestureSource to a GestureHandler. They let the handler
 * observe the source inside a child scope, forward each repeated gesture to the handler, or route
 * drag start, end, cancel and movement to the matching handler methods.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal fun scopedRun(source: GestureSource, target: GestureHandler): suspend CoroutineScope.() -> Unit = {
    coroutineScope {
        target.observe(this, source)
    }
}

internal fun gestureRun(source: GestureSource, target: GestureHandler): suspend CoroutineScope.() -> Unit = {
    source.repeatGesture {
        target.onGesture(this)
    }
}

internal fun dragRun(source: GestureSource, target: GestureHandler): suspend CoroutineScope.() -> Unit = {
    source.trackDrag(
        { position -> target.onDragStart(position) },
        { target.onDragEnd() },
        { target.onDragCancel() },
        { change, amount -> target.onDrag(change, amount) }
    )
}
