package com.valnonix.mind.utils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

/**
 * 解压缩工具类
 */
object ZipUtil {

    //删除MACOS生成的隐藏文件夹
    private fun deleteMacosFolders(path: String) {
        val file = File(path)
        if (!file.exists()) {
            return
        }
        // Only top-level directories whose names, leading underscores aside, start with "MACOS",
        // case-insensitive, are removed, such as "__MACOSX". A missing path does nothing.
        file.listFiles()?.forEach { f ->
            if (f.isDirectory && f.name.trimStart('_').startsWith("MACOS", ignoreCase = true)) {
                f.deleteRecursively()
            }
        }
    }

    /**
     * 解压文件
     *
     * @param zipFile 待解压的zip文件
     * @param folderPath 解压Zip的路径
     */
    @Throws(IOException::class)
    fun unzip(zipFile: String, folderPath: String) {
        // Entries are handled in archive order. A file listed before its directory entry still
        // works because resolveEntryFile creates the parents. The archive is closed however the
        // unzip ends.
        ZipFile(zipFile).use { zip ->
            val fileEntries = zip.entries()
            val buffer = ByteArray(2048)
            while (fileEntries.hasMoreElements()) {
                val entry = fileEntries.nextElement()
                var n: Int
                //首先判断，当前名字如果是文件夹的时候直接创建一个文件夹就好了
                if (entry.isDirectory) {
                    // Directory names are checked against folderPath before creation, so a name
                    // resolving outside it throws.
                    requireInsideRoot(folderPath, File(folderPath, entry.name.trim())).mkdir()
                } else {
                    //如果不是文件夹，就需要进行IO流操作

                    val resolved = resolveEntryFile(folderPath, entry.name)
                    val bos = BufferedOutputStream(FileOutputStream(resolved))
                    val bis = BufferedInputStream(zip.getInputStream(entry))
                    //将这个文件写入
                    try {
                        while (bis.read(buffer).also { n = it } != -1) {
                            bos.write(buffer, 0, n)
                        }
                        bos.flush()
                    } catch (e: Exception) {
                        // A failed copy leaves no cut-off file and fails the unzip.
                        resolved.delete()
                        throw e
                    } finally {
                        // Both streams are closed whether or not the copy failed, and errors during
                        // close are ignored.
                        bis.closeQuietly()
                        bos.closeQuietly()
                    }
                }
            }
        }
        // Cleanup runs only after every entry is written.
        deleteMacosFolders(folderPath)
    }

    private fun resolveEntryFile(outputRoot: String, entryName: String): File {
        // Backslashes become slashes, so "a\b\c.txt" ends up as c.txt inside directories a and b.
        val normalized = entryName.replace("\\", "/")
        // Trailing empty segments are dropped, so "a/b/" gives [a, b]. A name with no segments at
        // all goes to the else branch.
        val segments = normalized.split("/").dropLastWhile { it.isEmpty() }
        return if (segments.isNotEmpty()) {
            val fileName = segments.last()
            val dirSegments = segments.dropLast(1)
            var parent = File(outputRoot)
            for (segment in dirSegments) {
                parent = File(parent, segment)
            }
            // The check runs before any parent directory is created. A name that escapes the root
            // throws without leaving directories behind.
            val target = requireInsideRoot(outputRoot, File(parent, fileName))
            if (!parent.exists()) {
                parent.mkdirs()
            }
            target
        } else {
            requireInsideRoot(outputRoot, File(outputRoot, normalized))
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. The separator-suffixed prefix stops a root like
     * "/out" from accepting "/outside/x". The caller gets back the file it passed, not the
     * canonical form.
     */
    private fun requireInsideRoot(outputRoot: String, file: File): File {
        val base = File(outputRoot).canonicalPath
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        val target = file.canonicalPath
        if (target != base && !target.startsWith(prefix)) {
            throw IOException("Zip entry is outside of the target dir: ${file.path}")
        }
        return file
    }

    private fun Closeable?.closeQuietly() {
        try {
            this?.close()
        } catch (_: IOException) {
        }
    }
}
