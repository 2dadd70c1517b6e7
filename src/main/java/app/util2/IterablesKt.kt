package app.util2

// Walks the elements until the action returns true.
fun <T> Iterable<T>.consumeUntil(action: (T) -> Boolean) {
    for (key in this) {
        // The element that returns true is processed last; an empty iterable never calls action.
        if (action(key)) break
    }
}
