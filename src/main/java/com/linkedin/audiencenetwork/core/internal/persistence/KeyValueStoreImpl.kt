package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Key-value store implementation backed by SharedPreferences and files.
 *
 * @property appContext the application context for accessing resources.
 * @property moduleName the name of the module for which this store is created.
 * @property logger the error logger.
 * @property ioCoroutineContext the coroutine context to be used for IO operations.
 * @property liUncaughtExceptionHandler the Uncaught Exception Handler to be used in coroutine launches.
 */
class KeyValueStoreImpl(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val mutex: Mutex,
    gson: Gson
) : KeyValueStore {
    /**
     * Files and SharedPreferences are both keyed by the same moduleName, so stores for different
     * modules keep their data apart.
     */
    internal val fileStorage = FileStorage(
        appContext,
        moduleName,
        logger,
        ioCoroutineContext,
        liUncaughtExceptionHandler
    )
    internal val sharedPreferencesStorage = SharedPreferencesStorage(
        appContext,
        moduleName,
        logger,
        ioCoroutineContext,
        liUncaughtExceptionHandler,
        gson
    )
    // Used to read, write, and remove the type of the storage used for each piece of data.
    private val directorySharedPreferences = DirectorySharedPreferences(appContext, ioCoroutineContext)

    /**
     * Initialization runs asynchronously, so the constructor returns before fileStorage is ready.
     * Other users of the same injected mutex wait until initializeStores finishes.
     */
    init {
        CoroutineScope(ioCoroutineContext).launch {
            // Hold the mutex while the underlying stores are initialized.
            mutex.withLock {
                // Only fileStorage is initialized here; SharedPreferencesStorage needs no separate
                // setup step in this class.
                initializeStores()
            }
        }
    }

    /**
     * Determines whether the length of the data to be stored is large enough to store it as a file.
     *
     * @param data the data to store.
     * @return Whether to store this piece of data as a file or in SharedPreferences.
     * If data is not byte array like data, return false as they are stored in Shared Preferences.
     */
    private fun <T : Any> dataIsLarge(data: T): Boolean {
        // Size is measured in whole megabytes using integer division, so anything under 1,048,576
        // bytes counts as 0.
        val lengthInMb = when (data) {
            is JSONObject -> {
                val jsonString = data.toString()
                // The JSON is measured by its serialized byte length in the platform default
                // charset, not by its number of fields.
                val dataInBytes = jsonString.toByteArray()
                dataInBytes.size / BytesInMb
            }
            is ByteArray -> data.size / BytesInMb
            // The stream is read but left open; the store resets it to its mark before writing.
            is InputStream -> data.readBytes().size / BytesInMb
            else -> return false
        }

        // Because of the truncation, data goes to a file only from 2 MB up. For example, 2,097,151
        // bytes gives 1 and stays in SharedPreferences, while 2,097,152 bytes gives 2 and goes to
        // a file.
        return lengthInMb > 1
    }

    /**
     * Retrieves from SharedPreferencesStorage based on key
     *
     * @param key the key to retrieve the value.
     * @param valueType the type of the value to retrieve.
     * @returns the value retrieved from Shared Preferences.
     */
    private suspend fun <T : Any> getFromSharedPreferencesStorage(key: String, valueType: KClass<T>) =
        withContext(ioCoroutineContext) {
            sharedPreferencesStorage.get(key, valueType)
        }

    /**
     * Retrieves set element type T class from SharedPreferencesStorage based on key
     *
     * @param key the key to retrieve the set.
     * @param elementClass the type of the set to retrieve.
     * @returns the value retrieved from Shared Preferences.
     */
    private suspend fun <T : Any> getSetFromSharedPreferencesStorage(key: String, elementClass: KClass<T>) =
        withContext(ioCoroutineContext) {
            sharedPreferencesStorage.getSet(key, elementClass)
        }

    /**
     * Returns null when the directory has no entry for the key. Every public getter treats that as
     * "not stored", whatever the underlying stores hold.
     */
    private suspend fun getStorageInformation(key: String) = withContext(ioCoroutineContext) {
        directorySharedPreferences.getFromDirectory(key)
    }

    /**
     * Initialize all underlying storage mechanisms.
     *
     * @return whether the initializations were successful.
     */
    private suspend fun initializeStores() = withContext(ioCoroutineContext) {
        fileStorage.initializeAll()
    }

    /**
     * The old entry is removed first, wherever it lived, so a key is never held in both stores at
     * once. If fileStorage.put then fails, the old value is already gone and false is returned.
     */
    private suspend fun <T : Any> putInFile(key: String, data: T) =
        withContext(ioCoroutineContext) {
            remove(key)
            if (fileStorage.put(key, data)) {
                storeInDirectory(key, DataStorageType.FILE)
            } else {
                false
            }
        }

    /**
     * Same order as putInFile: the old value is removed from its store and the directory, then the
     * new value is written, then the directory is updated.
     */
    private suspend fun <T : Any> putInSharedPreferencesStorage(key: String, value: T) =
        withContext(ioCoroutineContext) {
            remove(key)
            if (sharedPreferencesStorage.put(key, value)) {
                storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
            } else {
                false
            }
        }

    /**
     * Puts in Shared Preferences under a certain key.
     *
     * @param key the key to place the set under.
     * @param value the set to store.
     * @param elementClass the type of element to be stored.
     * @return whether the operation was successful.
     */
    private suspend fun <T : Any> putSetInSharedPreferencesStorage(key: String, value: Set<T>, elementClass: KClass<T>) =
        withContext(ioCoroutineContext) {
            // Same remove-then-write order as the other put helpers, so replacing a non-set value
            // with a set leaves no stale copy.
            remove(key)
            if (sharedPreferencesStorage.putSet(key, value, elementClass)) {
                storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
            } else {
                false
            }
        }

    /**
     * The directory is written only after the data itself, so a directory entry never points at a
     * value that failed to be written.
     */
    private suspend fun storeInDirectory(key: String, dataStorageType: DataStorageType) =
        withContext(ioCoroutineContext) {
            if (directorySharedPreferences.storeInDirectory(key, dataStorageType)) {
                true
            } else {
                // If the directory cannot record the key, the value just written is deleted again,
                // so no data is left that lookups could never reach, and the put reports failure.
                remove(key, dataStorageType)
                false
            }
        }

    /** @inheritdoc */
    override suspend fun clear(): Boolean =
        withContext(ioCoroutineContext) {
            // The && short-circuits: if clearing SharedPreferences fails, files are not cleared,
            // and the directory is cleared last.
            sharedPreferencesStorage.clearAll() && fileStorage.clearAll() &&
                directorySharedPreferences.getDirectorySharedPreferences().edit().clear().commit()
        }

    /** @inheritdoc */
    override suspend fun contains(key: String) =
        withContext(ioCoroutineContext) {
            // Presence is decided by the directory first, then confirmed in the recorded store; a
            // value with no directory entry is reported as absent.
            val storageType = getStorageInformation(key) ?: return@withContext false
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    sharedPreferencesStorage.contains(key)
                }
                DataStorageType.FILE -> fileStorage.contains(key)
            }
        }

    /** @inheritdoc */
    override suspend fun getBoolean(key: String) =
        withContext(ioCoroutineContext) {
            // Only JSONObject, ByteArray and InputStream are ever written to files, so for the
            // other types a FILE entry yields null instead of a read.
            val storageType = getStorageInformation(key) ?: return@withContext null
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, Boolean::class)
                }
                else -> null
            }
        }

    /** @inheritdoc */
    override suspend fun getByteArray(key: String) =
        withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, ByteArray::class)
                }
                // Large byte arrays were written to a file by put, so both stores must be checked
                // according to the directory.
                DataStorageType.FILE -> fileStorage.get(key, ByteArray::class)
            }
        }

    /** @inheritdoc */
    override suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>) =
        withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    sharedPreferencesStorage.getDataModel(key, modelClass)
                }
                else -> null
            }
        }

    /** @inheritdoc */
    override suspend fun getFloat(key: String) =
        withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, Float::class)
                }
                else -> null
            }
        }

    /** @inheritdoc */
    override suspend fun getInputStream(key: String) =
        withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, InputStream::class)
                }
                DataStorageType.FILE -> fileStorage.get(key, InputStream::class)
            }
        }

    /** @inheritdoc */
    override suspend fun getInt(key: String) =
        withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, Int::class)
                }
                else -> null
            }
        }

    /** @inheritdoc */
    override suspend fun getJSONObject(key: String): JSONObject? =
        withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, JSONObject::class)
                }
                DataStorageType.FILE -> fileStorage.get(key, JSONObject::class)
            }
        }

    /** @inheritdoc */
    override suspend fun getLong(key: String) =
        withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, Long::class)
                }
                else -> null
            }
        }

    /** @inheritdoc */
    override suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>) =
        withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getSetFromSharedPreferencesStorage(key, elementClass)
                }
                else -> null
            }
        }

    /** @inheritdoc */
    override suspend fun getString(key: String) =
        withContext(ioCoroutineContext) {
            val storageType = getStorageInformation(key) ?: return@withContext null
            when (storageType) {
                DataStorageType.SHARED_PREFERENCES -> {
                    getFromSharedPreferencesStorage(key, String::class)
                }
                else -> null
            }
        }

    /** @inheritdoc */
    override suspend fun put(key: String, value: String) =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }

    /** @inheritdoc */
    override suspend fun put(key: String, value: Boolean) =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }

    /** @inheritdoc */
    override suspend fun put(key: String, value: Int) =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }

    /** @inheritdoc */
    override suspend fun put(key: String, value: Long) =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }

    /** @inheritdoc */
    override suspend fun put(key: String, value: Float) =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }

    /** @inheritdoc */
    override suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>) =
        withContext(ioCoroutineContext) {
            putSetInSharedPreferencesStorage(key, value, elementClass)
        }

    /** @inheritdoc */
    override suspend fun put(key: String, data: JSONObject) =
        withContext(ioCoroutineContext) {
            // JSON is routed by size: small objects go to SharedPreferences, large ones to a file.
            if (!dataIsLarge(data)) {
                putInSharedPreferencesStorage(key, data)
            } else {
                putInFile(key, data)
            }
        }

    /** @inheritdoc */
    override suspend fun put(key: String, data: ByteArray) =
        withContext(ioCoroutineContext) {
            if (dataIsLarge(data)) {
                putInFile(key, data)
            } else {
                putInSharedPreferencesStorage(key, data)
            }
        }

    /** @inheritdoc */
    override suspend fun put(key: String, stream: InputStream) =
        withContext(ioCoroutineContext) {
            if (!dataIsLarge(stream)) {
                putInSharedPreferencesStorage(key, stream)
            } else {
                putInFile(key, stream)
            }
        }

    /** @inheritdoc */
    override suspend fun put(key: String, model: DataModel) =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, model)
        }

    /** @inheritdoc */
    override suspend fun remove(key: String) =
        withContext(ioCoroutineContext) {
            val dataStorageType = getStorageInformation(key) ?: return@withContext false
            // Both the lookup above and this check must pass before anything is deleted.
            if (directorySharedPreferences.containsInDirectory(key)) {
                // The directory entry is removed before the data. If that removal fails, the data
                // is left untouched and false is returned.
                if (directorySharedPreferences.removeFromDirectory(key)) {
                    remove(key, dataStorageType)
                } else {
                    false
                }
            } else {
                false
            }
        }

    /**
     * Deletes only the data in the given store; the directory entry is left alone. Callers remove
     * it themselves or never recorded it.
     */
    private suspend fun remove(key: String, storage: DataStorageType) =
        withContext(ioCoroutineContext) {
            when (storage) {
                DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key)
                DataStorageType.FILE -> fileStorage.remove(key)
            }
        }

    /**
     * BytesInMb is 1,048,576 (1024 × 1024), the divisor used by dataIsLarge.
     */
    companion object {
        // Number of bytes in one megabyte.
        private const val BytesInMb = 1024 * 1024
    }
}
