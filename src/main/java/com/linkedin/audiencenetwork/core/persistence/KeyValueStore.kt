/*
 * Declares a module's persistent key-value store as suspend functions, so every call must come
 * from a coroutine. Each value type has its own put overload and its own typed getter.
 */
package com.linkedin.audiencenetwork.core.persistence

import com.linkedin.audiencenetwork.core.data.DataModel
import java.io.InputStream
import kotlin.reflect.KClass
import org.json.JSONObject

/**
 * Persistent key-value store of an SDK module. Each getter gives null when the key holds no value
 * of its type; each put, remove and clear tells whether it succeeded.
 */
interface KeyValueStore {
    suspend fun clear(): Boolean
    suspend fun contains(key: String): Boolean
    /**
     * Boolean? keeps a stored false apart from a missing key, which gives null.
     */
    suspend fun getBoolean(key: String): Boolean?
    suspend fun getByteArray(key: String): ByteArray?
    suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T?
    suspend fun getFloat(key: String): Float?
    suspend fun getInputStream(key: String): InputStream?
    suspend fun getInt(key: String): Int?
    suspend fun getJSONObject(key: String): JSONObject?
    suspend fun getLong(key: String): Long?
    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>?
    suspend fun getString(key: String): String?
    suspend fun put(key: String, value: String): Boolean
    suspend fun put(key: String, value: Boolean): Boolean
    suspend fun put(key: String, value: Int): Boolean
    suspend fun put(key: String, value: Long): Boolean
    suspend fun put(key: String, value: Float): Boolean
    /**
     * elementClass is passed because the set's element type is erased at runtime.
     */
    suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>): Boolean
    suspend fun put(key: String, data: JSONObject): Boolean
    suspend fun put(key: String, data: ByteArray): Boolean
    suspend fun put(key: String, stream: InputStream): Boolean
    /**
     * Any DataModel is accepted; reading it back goes through getDataModel with its class.
     */
    suspend fun put(key: String, model: DataModel): Boolean
    suspend fun remove(key: String): Boolean
}
