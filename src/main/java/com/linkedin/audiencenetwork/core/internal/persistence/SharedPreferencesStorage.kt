/*
 * Persists typed values in one private SharedPreferences file per module name, storing nearly
 * everything as a string and converting on the way in and out. put picks the encoding from the
 * value's runtime type and get reverses it from the KClass the caller passes, so a value must be
 * read back with the type it was written with. DataModel objects and collections go through Gson
 * as JSON, while string sets use the native string-set entry. Every public method runs in the IO
 * coroutine context and writes use commit, so they finish before returning.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "SharedPreferencesStorage"

@SuppressLint("ApplySharedPref")
class SharedPreferencesStorage(
    private val appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val gson: Gson
) {
    /**
     * Appending moduleName gives each module its own file, so modules with different names never
     * see each other's keys.
     */
    private val linkedinAudienceNetworkKeyValueStoreSharedPreferences =
        "linkedinAudienceNetworkKeyValueStoreSharedPreferencesFor$moduleName"

    /**
     * lazy opens the file on first use, not at construction.
     */
    private val sharedPreferences: SharedPreferences by lazy { getMySharedPreferences() }

    /**
     * Opens the private SharedPreferences file of this module.
     */
    private fun getMySharedPreferences(): SharedPreferences {
        return appContext.getSharedPreferences(
            linkedinAudienceNetworkKeyValueStoreSharedPreferences,
            Context.MODE_PRIVATE
        )
    }

    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.edit().clear().commit()
    }

    suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.contains(key)
    }

    // Unchecked cast: T is only known at runtime through the valueType parameter
    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? = withContext(ioCoroutineContext) {
        val value: Any? = when (valueType) {
            String::class -> sharedPreferences.getString(key, null)
            // Booleans are stored as "true" or "false"; lowercasing first means "TRUE" also reads
            // as true, while any other text such as "yes" gives null.
            Boolean::class -> sharedPreferences.getString(key, null)?.lowercase()
                ?.toBooleanStrictOrNull()
            // Numbers parse from their stored text: "42" read as Int gives 42, but "4.2" gives
            // null rather than an exception.
            Int::class -> sharedPreferences.getString(key, null)?.toIntOrNull()
            Long::class -> sharedPreferences.getString(key, null)?.toLongOrNull()
            Float::class -> sharedPreferences.getString(key, null)?.toFloatOrNull()
            JSONObject::class -> {
                try {
                    // Text that is not valid JSON is caught below and logged, yielding null.
                    sharedPreferences.getString(key, null)?.let { JSONObject(it) }
                } catch (e: JSONException) {
                    logger.warn(TAG, { "Error parsing JSONObject: ${sharedPreferences.getString(key, null)}" }, e)
                    null
                }
            }
            ByteArray::class -> sharedPreferences.getString(key, null)?.let {
                // Reverses the Base64 encoding that put applies to byte arrays.
                Base64.decode(it, Base64.DEFAULT)
            }
            // Returns the stored text as UTF-8 bytes, matching how put read the stream as text.
            InputStream::class -> sharedPreferences.getString(key, null)
                ?.let { ByteArrayInputStream(it.toByteArray(Charsets.UTF_8)) }
            else -> {
                logger.warn(TAG) {
                    "Can't retrieve value for key: $key (with valueType: $valueType) as no matching type exists"
                }
                null
            }
        }
        value as? T
    }

    suspend fun <T : DataModel> getDataModel(key: String, valueType: KClass<T>): T? = withContext(ioCoroutineContext) {
        sharedPreferences.getString(key, null)?.let {
            // Gson builds an instance of valueType from the JSON written by put's DataModel
            // branch.
            gson.fromJson(it, valueType.java)
        }
    }

    // Unchecked cast: only String sets are stored, T is only known at runtime through elementClass
    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? = withContext(ioCoroutineContext) {
        // Only String elements are supported because SharedPreferences keeps native sets of
        // strings only.
        if (elementClass == String::class) {
            val value = sharedPreferences.getStringSet(key, null)
            value as? Set<T>
        } else {
            logger.warn(TAG) {
                "Can't retrieve value for key: $key as no matching type exists"
            }
            null
        }
    }

    suspend fun <T> put(key: String, value: T) = withContext(ioCoroutineContext) {
        when (value) {
            is String -> {
                sharedPreferences.edit().putString(key, value).commit()
                true
            }
            is Boolean -> {
                // Each scalar is saved as its toString text, e.g. 1.5f as "1.5", which get parses
                // back for the matching type.
                sharedPreferences.edit().putString(key, value.toString()).commit()
                true
            }
            is Int -> {
                sharedPreferences.edit().putString(key, value.toString()).commit()
                true
            }
            is Long -> {
                sharedPreferences.edit().putString(key, value.toString()).commit()
                true
            }
            is Float -> {
                sharedPreferences.edit().putString(key, value.toString()).commit()
                true
            }
            is JSONObject -> {
                sharedPreferences.edit().putString(key, value.toString()).commit()
                true
            }
            is ByteArray -> {
                // Base64 turns arbitrary bytes into text that fits a string entry; the bytes 1, 2,
                // 3 encode as AQID.
                val encodedValue = Base64.encodeToString(value, Base64.DEFAULT)
                sharedPreferences.edit().putString(key, encodedValue).commit()
                true
            }
            is InputStream -> {
                withContext(ioCoroutineContext) {
                    // reset rewinds the stream to its mark so text already read is still saved;
                    // the reader then consumes and closes the stream.
                    value.reset()
                }
                val stringValue = value.bufferedReader().use { it.readText() }
                sharedPreferences.edit().putString(key, stringValue).commit()
                true
            }
            is DataModel -> {
                val dataModelAsJson = gson.toJson(value)
                sharedPreferences.edit().putString(key, dataModelAsJson).commit()
                true
            }
            is Collection<*> -> {
                // Any Collection becomes one JSON string; get has no matching branch, so it can be
                // read back only as that String.
                sharedPreferences.edit().putString(key, gson.toJson(value)).commit()
                true
            }
            else -> {
                logger.debug(TAG) {
                    "Can't store value: $value (for key: $key) as no matching type exists"
                }
                false
            }
        }
    }

    suspend fun <T : Any> putSet(key: String, value: Set<T>, elementClass: KClass<T>) = withContext(ioCoroutineContext) {
        if (elementClass == String::class) {
            val stringSet = value.map { it.toString() }.toSet()
            // Writes the native string-set entry that getSet reads, not a JSON string as put does
            // for collections.
            sharedPreferences.edit().putStringSet(key, stringSet).commit()
            true
        } else {
            logger.debug(TAG) {
                "Can't store value: $value as no matching type exists"
            }
            false
        }
    }

    suspend fun remove(key: String) = withContext(ioCoroutineContext) {
        if (sharedPreferences.contains(key)) {
            // Removing an absent key needs no write and counts as success, so true is returned in
            // both cases unless commit fails.
            sharedPreferences.edit().remove(key).commit()
        } else {
            true
        }
    }
}
