/*
 * Keeps app data as JSON, text and binary files under the app's private files directory. A data
 * folder holds keyed records, and a commands folder is split into pending and executed subfolders.
 * Every read and write runs on the IO dispatcher. Read helpers turn a missing or undecodable file
 * into null or an empty list instead of throwing. Commands are written into pending, listed back
 * as id and text pairs, then renamed into executed. Observation wraps a FileObserver in a callback
 * flow that re-reads the file on each change, and the JSON observers decode each emission with the
 * shared Json settings.
 */
package com.bralenix.app.data.remote

import android.content.Context
import android.os.FileObserver
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 基于 JSON 文件的存储
 */
@Singleton
class FileSystemManager @Inject constructor(
    @ApplicationContext private val context: Context
) : JsonStore {

    companion object {
        private const val TAG = "FileSystemManager"
        private const val DATA_DIR = "p2p_data"
        private const val COMMANDS_DIR = "commands"
    }

    /**
     * Unknown keys are dropped, and a value that does not fit a field with a default (such as null
     * for a non-null field) falls back to that default. Defaults are also written out, so saved
     * files carry every field.
     */
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        encodeDefaults = true
    }

    // ---- 目录管理 ----

    private val dataDir: File
        get() = File(context.filesDir, DATA_DIR).also { it.mkdirs() }

    /**
     * Like dataDir above, these getters build a new File and call mkdirs on every access, so a
     * folder deleted at runtime is recreated on next use. mkdirs does nothing when the folder
     * already exists.
     */
    private val commandsDir: File
        get() = File(context.filesDir, COMMANDS_DIR).also { it.mkdirs() }

    /**
     * Public so callers can reach the pending folder directly; it sits under the same commands
     * parent as the executed folder.
     */
    val commandsPendingDir: File
        get() = File(commandsDir, "pending").also { it.mkdirs() }

    private val commandsExecutedDir: File
        get() = File(commandsDir, "executed").also { it.mkdirs() }

    /**
     * 获取数据存储目录
     */
    fun dataDirectory(): File = dataDir

    /**
     * 获取待处理命令目录
     */
    fun pendingCommandsDirectory(): File = commandsPendingDir

    // ---- 通用 JSON 读写 ----

    /**
     * 写入单个对象为 JSON 文件
     */
    override suspend fun <T> writeJson(filename: String, data: T, serializer: KSerializer<T>) {
        withContext(Dispatchers.IO) {
            val file = File(dataDir, filename)
            // The filename may carry a subpath such as "a/b.json", so missing parent folders are
            // created; writeText then replaces the whole file.
            file.parentFile?.mkdirs() // 确保子目录存在
            val jsonString = json.encodeToString(serializer, data)
            file.writeText(jsonString)
            Log.d(TAG, "Wrote ${file.absolutePath} (${jsonString.length} bytes)")
        }
    }

    /**
     * 写入对象列表为 JSON 文件
     */
    override suspend fun <T> writeJsonList(filename: String, data: List<T>, serializer: KSerializer<T>) {
        withContext(Dispatchers.IO) {
            val listSerializer = ListSerializer(serializer)
            val file = File(dataDir, filename)
            file.parentFile?.mkdirs()
            val jsonString = json.encodeToString(listSerializer, data)
            file.writeText(jsonString)
            Log.d(TAG, "Wrote ${file.absolutePath} (${jsonString.length} bytes, ${data.size} items)")
        }
    }

    /**
     * 从 JSON 文件读取单个对象
     */
    override suspend fun <T> readJson(filename: String, serializer: KSerializer<T>): T? = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, filename)
            // A missing file returns null without a log line; only read or decode failures reach
            // the catch below.
            if (!file.exists()) return@withContext null
            val jsonString = file.readText()
            json.decodeFromString(serializer, jsonString)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read $filename: ${e.message}")
            null
        }
    }

    /**
     * 从 JSON 文件读取对象列表
     */
    override suspend fun <T> readJsonList(filename: String, serializer: KSerializer<T>): List<T> = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, filename)
            // Missing and corrupt files both come back as an empty list, so callers cannot tell
            // them apart.
            if (!file.exists()) return@withContext emptyList()
            val jsonString = file.readText()
            json.decodeFromString(ListSerializer(serializer), jsonString)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read list from $filename: ${e.message}")
            emptyList()
        }
    }

    /**
     * 删除 JSON 文件
     */
    override suspend fun deleteJson(filename: String) {
        withContext(Dispatchers.IO) {
            // The result of delete is ignored, so deleting a file that is not there is not an
            // error.
            File(dataDir, filename).delete()
        }
    }

    // ---- 命令文件管理 ----

    /**
     * 写入一条待执行命令
     */
    suspend fun writeCommand(commandId: String, data: String) {
        withContext(Dispatchers.IO) {
            // The command id becomes the file name, so writing the same id twice overwrites the
            // earlier command.
            val file = File(commandsPendingDir, "${commandId}.json")
            file.writeText(data)
            Log.d(TAG, "Wrote command: ${file.absolutePath}")
        }
    }

    /**
     * 读取所有待执行的命令文件
     */
    suspend fun readPendingCommands(): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        // Only .json files are listed, in whatever order the file system returns. A null from
        // listFiles, such as for an unreadable folder, becomes an empty list.
        commandsPendingDir.listFiles { f -> f.extension == "json" }
            ?.mapNotNull { file ->
                try {
                    // The id round-trips with writeCommand: "abc" is stored as "abc.json" and read
                    // back as "abc".
                    file.name.removeSuffix(".json") to file.readText()
                } catch (e: Exception) {
                    // Unreadable files are skipped.
                    null
                }
            } ?: emptyList()
    }

    /**
     * 将已执行的命令移动到 executed 目录
     */
    suspend fun moveCommandToExecuted(commandId: String) {
        withContext(Dispatchers.IO) {
            val pending = File(commandsPendingDir, "${commandId}.json")
            // If no pending file exists the call does nothing, so a second call for the same id is
            // harmless.
            if (pending.exists()) {
                val executed = File(commandsExecutedDir, "${commandId}.json")
                pending.renameTo(executed)
            }
        }
    }

    // ---- 辅助读写 ----

    /**
     * 列出目录下的所有 .json 文件名
     */
    suspend fun listJsonFiles(directory: String): List<String> = withContext(Dispatchers.IO) {
        val dir = File(dataDir, directory)
        if (!dir.exists()) return@withContext emptyList()
        // Returns bare names with the extension, not paths, unlike listFiles below.
        dir.listFiles { f -> f.extension == "json" }?.map { it.name } ?: emptyList()
    }

    /**
     * 列出目录下的所有文件（包括非 JSON）
     */
    suspend fun listFiles(directory: String): List<File> = withContext(Dispatchers.IO) {
        val dir = File(dataDir, directory)
        if (!dir.exists()) return@withContext emptyList()
        // Unfiltered, so subfolders and non-JSON files are included as well.
        dir.listFiles()?.toList() ?: emptyList()
    }

    /**
     * 读取文本文件内容
     */
    suspend fun readText(relativePath: String): String? = withContext(Dispatchers.IO) {
        try {
            val file = File(dataDir, relativePath)
            // Any read failure also yields null, the same as a missing file.
            if (file.exists()) file.readText() else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 写入原始文本文件
     */
    suspend fun writeRaw(relativePath: String, content: String) {
        withContext(Dispatchers.IO) {
            val file = File(dataDir, relativePath)
            file.parentFile?.mkdirs()
            file.writeText(content)
            Log.d(TAG, "Wrote raw ${file.absolutePath} (${content.length} bytes)")
        }
    }

    /**
     * 写入二进制文件
     */
    suspend fun writeBinary(relativePath: String, bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            val file = File(dataDir, relativePath)
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
    }

    /**
     * 监听文件变化（FileObserver）
     * 返回 Flow 在文件变化时重新发射最新内容
     */
    override fun observeFile(relativePath: String): Flow<String> = callbackFlow {
        // Watching starts before the first read below, so a write landing between the two is still
        // caught, at the cost of a possible duplicate emission. The parent directory is watched, so
        // a file that does not exist yet is caught once it is written.
        val file = File(dataDir, relativePath)
        file.parentFile?.mkdirs()

        // The parent folder is watched for MODIFY or CREATE, and onEvent receives names relative
        // to it, which is why the path is compared with file.name.
        val observer = object : FileObserver(
            file.parentFile!!.absolutePath,
            MODIFY or CREATE
        ) {
            override fun onEvent(event: Int, path: String?) {
                try {
                    if (path == file.name && file.exists()) {
                        // Each MODIFY event re-reads the whole file, so one write can produce
                        // several emissions. trySend does not suspend inside the observer
                        // callback.
                        trySend(file.readText())
                    }
                } catch (_: Exception) {}
            }
        }
        observer.startWatching()

        // 发射当前内容
        if (file.exists()) {
            try { trySend(file.readText()) } catch (_: Exception) {}
        }

        // Keeps the flow open until the collector cancels, then stops the observer so no more
        // callbacks arrive.
        awaitClose { observer.stopWatching() }
    }

    /**
     * 监听文件变化，持续返回最新的 JSON 列表内容。
     * 文件变更时自动解析最新数据。
     */
    override fun <T> observeJsonList(filename: String, serializer: KSerializer<T>): Flow<List<T>> =
        observeFile(filename).map { content ->
            try {
                // Content that fails to decode becomes an empty list rather than ending the flow,
                // so later changes are still delivered.
                json.decodeFromString(ListSerializer(serializer), content)
            } catch (_: Exception) {
                emptyList()
            }
        }

    /**
     * 监听文件变化，持续返回最新的 JSON 单对象。
     */
    override fun <T> observeJson(filename: String, serializer: KSerializer<T>): Flow<T?> =
        observeFile(filename).map { content ->
            try {
                json.decodeFromString(serializer, content)
            } catch (_: Exception) {
                // Undecodable content emits null, matching readJson, and the flow keeps running.
                null
            }
        }
}
