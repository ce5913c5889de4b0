/*
 * Stores values as files in a per-module folder under the app's files directory, one file per key.
 * put creates the folder when needed, then writes the value to a file whose extension follows the
 * value's type: .json for JSONObject, .txt for String, ByteArray and InputStream. get rebuilds the
 * same name from the requested type and converts the file's bytes back, while contains and remove
 * match a key against any extension. All work runs in the IO coroutine context, and failures are
 * reported through the logger or liUncaughtExceptionHandler and turned into false or null.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONObject

class FileStorage(
    private val appContext: Context,
    private val moduleName: String,
    @ModuleType(ModuleType.Type.CORE_MODULE)
    private val logger: Logger,
    @CoroutineContextType(CoroutineContextType.Type.IO_COROUTINE_CONTEXT)
    private val ioCoroutineContext: CoroutineContext,
    @JvmSynthetic internal val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
) {
    /**
     * Every file of this storage lives here; clearAll deletes the folder and initializeAll
     * recreates it.
     */
    @get:JvmSynthetic
    internal val moduleDirectory = File(appContext.filesDir, moduleName)

    // Returns the first file in the module directory whose name without extension matches.
    private fun getFileFromFileName(fileName: String): File? {
        // Matching uses the part before the last dot (the extension's), so "k.json" and "k.txt" both
        // match key "k", and whichever listFiles returns first wins.
        val matchingList = moduleDirectory.listFiles { _: File, name: String ->
            name.substring(0, name.lastIndexOf('.')) == fileName
        }
        // listFiles returns null when the folder is missing or unreadable, which is treated like
        // no match.
        return if (matchingList.isNullOrEmpty()) null else matchingList[0]
    }

    private suspend fun <T> putInFile(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        val fileName = getFileNameWithExtension(key, value)
        val fileOutputStream: FileOutputStream
        // FileOutputStream replaces any existing content, so a put overwrites the earlier value
        // stored for the same key and type.
        val file = File(moduleDirectory, fileName)
        try {
            fileOutputStream = FileOutputStream(file)
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(LOG_TAG, throwable = e)
            logger.error(LOG_TAG, { "Cannot put data with key $key as file with name $fileName is not accessible." }, e)
            return@withContext false
        }

        return@withContext try {
            fileOutputStream.use { outputStream ->
                when (value) {
                    is InputStream -> {
                        value.use { inputStream ->
                            inputStream.reset()
                            // reset rewinds the stream to its mark so content already read is
                            // written too; a stream that copies zero bytes makes put return false.
                            inputStream.copyTo(outputStream) > 0L
                        }
                    }

                    is JSONObject -> {
                        // JSON text and Strings are written as UTF-8 bytes, matching how get
                        // decodes them.
                        outputStream.write(value.toString().toByteArray())
                        true
                    }

                    is String -> {
                        outputStream.write(value.toByteArray())
                        true
                    }

                    is ByteArray -> {
                        outputStream.write(value)
                        true
                    }

                    else -> {
                        // Types with no branch here are not written, and put returns false.
                        false
                    }
                }
            }
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(LOG_TAG, throwable = e)
            logger.error(LOG_TAG, { "Failed to put data with key $key in file $fileName." }, e)
            false
        }
    }

    private fun <T> getFileNameWithExtension(key: String, data: T) = when (data) {
        is JSONObject -> {
            "$key.json"
        }

        is String, is ByteArray, is InputStream -> {
            "$key.txt"
        }

        else -> {
            key
        }
    }

    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        // Deletes the folder itself, not only its files; the next put recreates it through
        // initializeAll.
        moduleDirectory.deleteRecursively()
    }

    suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        getFileFromFileName(key)?.exists() ?: false
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? = withContext(ioCoroutineContext) {
        // The name must be built exactly as getFileNameWithExtension builds it on write: a value
        // put as a JSONObject under "k" sits in k.json, so asking for it as a String looks for
        // k.txt, finds nothing and returns null.
        val fileName = when (valueType) {
            JSONObject::class -> {
                "$key.json"
            }

            String::class, InputStream::class, ByteArray::class -> {
                "$key.txt"
            }

            else -> {
                key
            }
        }
        val fileInputStream: FileInputStream
        val file = File(moduleDirectory, fileName)
        try {
            // A missing file makes this constructor throw, which is the normal path for an absent
            // key and ends in null.
            fileInputStream = FileInputStream(file)
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(LOG_TAG, { "Exception raised while accessing file with key $key" }, e)
            return@withContext null
        }
        try {
            // The file's bytes are read as they are: ByteArray and InputStream get them unchanged,
            // String and JSONObject their UTF-8 text.
            fileInputStream.use { inputStream ->
                val bytes = inputStream.readBytes()
                val text = String(bytes)

                when (valueType) {
                    String::class -> {
                        text as T?
                    }

                    JSONObject::class -> {
                        // Malformed JSON makes this constructor throw, which the catch below turns
                        // into null.
                        JSONObject(text) as T?
                    }

                    ByteArray::class -> {
                        bytes as T?
                    }

                    InputStream::class -> {
                        // The caller gets a fresh in-memory stream over the bytes, so the file is
                        // already closed when the caller reads.
                        bytes.inputStream() as T?
                    }

                    else -> {
                        null
                    }
                }
            }
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(LOG_TAG, { "Exception raised while accessing file content with key $key" }, e)
            null
        }
    }

    suspend fun initializeAll(): Boolean = withContext(ioCoroutineContext) {
        // Succeeds when the folder already exists or mkdirs creates it; false is returned only
        // when both fail.
        if (!moduleDirectory.exists() && !moduleDirectory.mkdirs()) {
            logger.error(LOG_TAG, { "Failed to initialize $LOG_TAG" }, null)
            false
        } else {
            true
        }
    }

    suspend fun <T> put(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        if (initializeAll()) {
            putInFile(key, value)
        } else {
            logger.error(LOG_TAG, { "Cannot put data with key $key as storage is not initialized successfully." }, null)
            false
        }
    }

    suspend fun remove(fileName: String): Boolean = withContext(ioCoroutineContext) {
        val file = getFileFromFileName(fileName)
        // Any file whose base name equals the key is deleted; a key with no file counts as already
        // removed, so true is returned after logging.
        return@withContext if (file != null) {
            file.delete()
        } else {
            logger.error(LOG_TAG, { "Could not delete file with name $fileName as file does not exist" }, null)
            true
        }
    }

    private companion object {
        const val LOG_TAG = "FileStorage"
    }
}
