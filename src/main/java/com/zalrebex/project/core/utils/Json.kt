package com.zalrebex.project.core.utils

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * JSON helpers. Objects of a class are read and written with Gson; a TypeToken's type (the
 * request service's answer map) is read with Jackson, so nested objects are maps and whole numbers
 * stay Int/Long. Unreadable input gives null.
 */
class Json {
    companion object {
        private val gson = Gson()
        private val mapper = ObjectMapper()

        fun <T> jsonObject(data: ByteArray?, type: TypeToken<T>): T? = try {
            data?.let { mapper.readValue<T>(it, mapper.typeFactory.constructType(type.type)) }
        } catch (e: Exception) {
            null
        }

        fun <T> jsonObject(data: ByteArray?, clazz: Class<T>): T? = try {
            data?.let { gson.fromJson(String(it, Charsets.UTF_8), clazz) }
        } catch (e: Exception) {
            null
        }

        /** The object as a JSON string. */
        fun jsonObject(obj: Any?): String? = jsonString(obj)

        fun jsonString(obj: Any?): String? = try {
            gson.toJson(obj)
        } catch (e: Exception) {
            null
        }

        fun jsonFromArray(list: List<*>?): String = gson.toJson(list ?: emptyList<Any>())

        fun <T> fromJson(json: String, clazz: Class<T>): T? = try {
            mapper.readValue(json, clazz)
        } catch (e: Exception) {
            null
        }

        @JvmStatic
        fun jsonObjectFromString(json: String?): HashMap<String, Any>? = try {
            json?.let { mapper.readValue(it, object : TypeReference<HashMap<String, Any>>() {}) }
        } catch (e: Exception) {
            null
        }
    }
}
