/*
 * Pins the JSON form of the pairing messages by writing them through FileSystemManager and reading
 * back both the raw text and the decoded values. Keys appear in declaration order, missing fields
 * take their defaults, unknown keys are ignored, and default values are still written out.
 */
package com.bralenix.app.ui.screens.pairing

import com.bralenix.app.data.remote.FileSystemManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PairingMessagesTest {
    private val store = FileSystemManager(RuntimeEnvironment.getApplication())

    @Test
    fun pairingMessagesRoundTripAsJson() = runBlocking {
        // The last argument is createdAt, a Long.
        val request = PairingRequest("483920", "child-1", "Sam", 1_700_000_000_000L)
        store.writeJson("pairing/request.json", request, PairingRequest.serializer())
        store.writeJson("pairing/confirm.json", PairingConfirm("accepted", "parent-1", "Alex"), PairingConfirm.serializer())

        // The exact text is compared, so renaming or reordering a property changes the stored
        // format and fails here.
        assertEquals(
            "{\"code\":\"483920\",\"childId\":\"child-1\",\"childName\":\"Sam\",\"createdAt\":1700000000000}",
            store.readText("pairing/request.json")
        )
        assertEquals(request, store.readJson("pairing/request.json", PairingRequest.serializer()))
        assertEquals(
            PairingConfirm("accepted", "parent-1", "Alex"),
            store.readJson("pairing/confirm.json", PairingConfirm.serializer())
        )
    }

    @Test
    fun missingFieldsTakeDefaultsAndUnknownKeysAreSkipped() = runBlocking {
        store.writeRaw("request.json", "{\"code\":\"1\",\"childId\":\"c\",\"childName\":\"Sam\",\"version\":2}")
        store.writeRaw("confirm.json", "{\"status\":\"accepted\",\"extra\":true}")

        // The missing createdAt decodes as 0L, and the unknown "version" key is skipped without
        // error.
        assertEquals(PairingRequest("1", "c", "Sam", 0L), store.readJson("request.json", PairingRequest.serializer()))
        assertEquals(PairingConfirm("accepted", null, null), store.readJson("confirm.json", PairingConfirm.serializer()))

        // Defaults are written out in full.
        store.writeJson("confirm.json", PairingConfirm("rejected"), PairingConfirm.serializer())
        // Null defaults are written as explicit nulls rather than left out.
        assertEquals("{\"status\":\"rejected\",\"parentId\":null,\"parentName\":null}", store.readText("confirm.json"))
    }
}
