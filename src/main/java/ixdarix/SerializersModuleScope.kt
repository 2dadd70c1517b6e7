/*
 * Declares a closed scope for serializer lookup: merging another module builder into this one,
 * picking a polymorphic serializer from a runtime value for encoding or from a serialized class
 * name for decoding, and finding contextual serializers.
 */
package ixdarix

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.SerializersModuleBuilder
import kotlin.reflect.KClass

sealed class SerializersModuleScope {
    abstract fun includeModule(other: SerializersModuleBuilder)
    abstract fun findPolymorphicEncoder(baseClass: KClass<*>, value: Any): SerializationStrategy<*>?
    abstract fun findPolymorphicDecoder(baseClass: KClass<*>, serializedClassName: String): DeserializationStrategy<*>?
    abstract fun getContextual(kClass: KClass<*>, typeArgumentsSerializers: List<KSerializer<*>> = emptyList()): KSerializer<*>?
}
