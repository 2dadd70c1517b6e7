package ixdarix

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import types.TypeKey

/**
 * Sealed, so every subclass lives in this module and package; each lookup may return null.
 */
sealed class SerializersModuleScope {
    abstract fun includeModule(other: ModuleBuilder)
    abstract fun findPolymorphicEncoder(baseClass: TypeKey, value: Any): SerializationStrategy<*>?
    abstract fun findPolymorphicDecoder(baseClass: TypeKey, serializedClassName: String): DeserializationStrategy<*>?
    abstract fun getContextual(kClass: TypeKey, typeArgumentsSerializers: List<KSerializer<*>> = emptyList()): KSerializer<*>?
}
