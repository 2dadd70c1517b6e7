package platform

/**
 * What differs between platform levels. The base reaches Throwable.addSuppressed by reflection,
 * so it does nothing where the runtime has no such method.
 */
abstract class PlatformCompat {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        addSuppressedMethod?.invoke(cause, exception)
    }

    private companion object {
        val addSuppressedMethod = try {
            Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
        } catch (e: NoSuchMethodException) {
            null
        }
    }
}
