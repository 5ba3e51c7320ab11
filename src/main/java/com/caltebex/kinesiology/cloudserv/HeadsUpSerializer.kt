/*
 * Serializes a HeadsUp as a plain JSON object by handing all work to a string-to-JsonElement map
 * serializer, so arbitrary keys round-trip unchanged.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

object HeadsUpSerializer : KSerializer<HeadsUp> {

    private val mapSerializer: KSerializer<Map<String, JsonElement>> =
        MapSerializer(String.serializer(), JsonElement.serializer())

    /**
     * Reusing the map descriptor makes the format treat HeadsUp as a map rather than a class with
     * fixed fields.
     */
    override val descriptor: SerialDescriptor = mapSerializer.descriptor

    override fun serialize(encoder: Encoder, value: HeadsUp) {
        mapSerializer.serialize(encoder, value.map)
    }

    override fun deserialize(decoder: Decoder): HeadsUp =
        HeadsUp(mapSerializer.deserialize(decoder))
}
