/*
 * Declares JSON file storage keyed by file name. Suspend calls write, read or delete a single
 * value or a list through a kotlinx serializer, and Flow-returning calls watch a file and emit its
 * content again as it changes.
 */
package com.bralenix.app.data.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer

/**
 * Reads, writes and watches app data kept as JSON files, by file name.
 */
interface JsonStore {
    suspend fun <T> writeJson(filename: String, data: T, serializer: KSerializer<T>)
    suspend fun <T> writeJsonList(filename: String, data: List<T>, serializer: KSerializer<T>)
    suspend fun <T> readJson(filename: String, serializer: KSerializer<T>): T?
    suspend fun <T> readJsonList(filename: String, serializer: KSerializer<T>): List<T>
    suspend fun deleteJson(filename: String)
    /**
     * Unlike its neighbours, this takes a relative path and emits raw text rather than decoded
     * values.
     */
    fun observeFile(relativePath: String): Flow<String>
    fun <T> observeJsonList(filename: String, serializer: KSerializer<T>): Flow<List<T>>
    fun <T> observeJson(filename: String, serializer: KSerializer<T>): Flow<T?>
}
