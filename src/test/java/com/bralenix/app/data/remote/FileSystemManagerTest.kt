/*
 * Checks FileSystemManager against the app's files directory under Robolectric. JSON values and
 * lists round-trip and delete, watching a file yields its current value and then later writes,
 * commands queue as pending files and move to an executed folder, and raw and binary files are
 * listed by name. Missing or malformed files read as null or empty rather than throwing.
 */
package com.bralenix.app.data.remote

import com.bralenix.app.ui.screens.pairing.PairingConfirm
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileSystemManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = FileSystemManager(context)
    /**
     * Used as the sample value throughout. A one-argument PairingConfirm leaves the other two
     * fields at their defaults.
     */
    private val confirm = PairingConfirm("ok", "p1", "Mum")

    @Test
    fun writesReadsAndDeletesJson() = runBlocking {
        // Writing to a nested path has to create the pairing folder, since the read below
        // succeeds.
        store.writeJson("pairing/confirm.json", confirm, PairingConfirm.serializer())
        store.writeJsonList("confirms.json", listOf(confirm, PairingConfirm("no")), PairingConfirm.serializer())

        assertEquals(confirm, store.readJson("pairing/confirm.json", PairingConfirm.serializer()))
        assertEquals(listOf(confirm, PairingConfirm("no")), store.readJsonList("confirms.json", PairingConfirm.serializer()))
        store.deleteJson("pairing/confirm.json")
        // A deleted file reads back as null, just like one that never existed.
        assertNull(store.readJson("pairing/confirm.json", PairingConfirm.serializer()))
    }

    @Test
    fun observeJsonGivesCurrentContentThenEachChange() = runBlocking {
        val next = PairingConfirm("rejected")
        store.writeJson("confirm.json", confirm, PairingConfirm.serializer())
        // An unlimited buffer means the collector's send never suspends waiting for the test to
        // receive.
        val seen = Channel<PairingConfirm?>(Channel.UNLIMITED)
        // Collection runs on the IO pool, off runBlocking's single event-loop thread.
        val watcher = launch(Dispatchers.IO) {
            store.observeJson("confirm.json", PairingConfirm.serializer()).collect { seen.send(it) }
        }
        // Waits until the first value has been seen, so the write that follows happens after
        // watching has begun.
        withTimeout(5_000) { while (seen.receive() != confirm) Unit }
        store.writeJson("confirm.json", next, PairingConfirm.serializer())
        // A write may show up as a repeat or an empty file first: wait for the new value.
        withTimeout(5_000) { while (seen.receive() != next) Unit }
        // Without this cancel, runBlocking would wait forever for the child coroutine that is
        // still collecting.
        watcher.cancel()
    }

    @Test
    fun queuesCommandsAndMovesThemToExecuted() = runBlocking {
        // Each command is stored under its id, with its JSON text kept as given.
        store.writeCommand("c1", "{\"type\":\"lock\"}")
        store.writeCommand("c2", "{\"type\":\"unlock\"}")
        // The pending list is sorted before comparison because its order is not fixed.
        assertEquals(
            listOf("c1" to "{\"type\":\"lock\"}", "c2" to "{\"type\":\"unlock\"}"),
            store.readPendingCommands().sortedBy { it.first }
        )

        store.moveCommandToExecuted("c1")

        assertEquals(listOf("c2" to "{\"type\":\"unlock\"}"), store.readPendingCommands())
        // The executed copy lives under filesDir/commands, not under the p2p_data folder, and
        // keeps the command's text unchanged.
        assertEquals("{\"type\":\"lock\"}", File(context.filesDir, "commands/executed/c1.json").readText())
    }

    @Test
    fun writesAndListsRawFiles() = runBlocking {
        store.writeRaw("logs/a.txt", "hello")
        store.writeBinary("logs/b.bin", byteArrayOf(1, 2, 3))
        store.writeRaw("logs/c.json", "{}")

        assertEquals("hello", store.readText("logs/a.txt"))
        // listJsonFiles returns only names ending in .json, while listFiles below returns every
        // file.
        assertEquals(listOf("c.json"), store.listJsonFiles("logs"))
        assertEquals(setOf("a.txt", "b.bin", "c.json"), store.listFiles("logs").map { it.name }.toSet())
        // Raw paths resolve under filesDir/p2p_data, as the b.bin check shows, but pending
        // commands live under filesDir/commands/pending.
        assertEquals(File(context.filesDir, "p2p_data"), store.dataDirectory())
        assertTrue(File(store.dataDirectory(), "logs/b.bin").readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        assertEquals(File(context.filesDir, "commands/pending"), store.pendingCommandsDirectory())
    }

    @Test
    fun missingAndBrokenFilesReadAsNullOrEmpty() = runBlocking {
        // Truncated JSON that cannot be decoded.
        store.writeRaw("broken.json", "{\"status\":")

        for (name in listOf("missing.json", "broken.json")) {
            assertNull(store.readJson(name, PairingConfirm.serializer()))
            assertEquals(emptyList<String>(), store.readJsonList(name, String.serializer()))
        }
        assertNull(store.readText("missing.json"))
        // Listing a directory that does not exist gives an empty list.
        assertEquals(emptyList<String>(), store.listJsonFiles("missing"))
    }

    @Test
    fun pendingCommandsSkipOtherFilesAndUnknownIdsStay() = runBlocking {
        store.writeCommand("c1", "{}")
        // A non-JSON file placed in the pending folder must not show up as a command.
        File(store.pendingCommandsDirectory(), "notes.txt").writeText("not a command")

        // Moving an unknown id does nothing and does not throw.
        store.moveCommandToExecuted("unknown")

        assertEquals(listOf("c1" to "{}"), store.readPendingCommands())
        // orEmpty covers the case where the executed folder was never created.
        assertEquals(emptyList<String>(), File(context.filesDir, "commands/executed").list()?.toList().orEmpty())
    }
}
