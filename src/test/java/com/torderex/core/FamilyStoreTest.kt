package com.torderex.core

import androidx.test.core.app.ApplicationProvider
import com.torderex.policy.FamilyPolicy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyStoreTest {
    private val store = FamilyStore(ApplicationProvider.getApplicationContext())

    @Test
    fun fiveWrongPinsLockForFiveMinutesAndARightPinClears() = runBlocking {
        val now = 1_000_000L
        repeat(4) { store.recordPinFailure(now) }
        assertEquals(0L, store.pinLockedUntil())
        store.recordPinFailure(now)
        assertEquals(now + 5 * 60_000, store.pinLockedUntil())
        // After the lock the count starts again.
        store.recordPinFailure(now + 5 * 60_000)
        assertEquals(now + 5 * 60_000, store.pinLockedUntil())
        store.clearPinFailures()
        assertEquals(0L, store.pinLockedUntil())
        assertEquals(0, store.current().pinFailures)
    }

    @Test
    fun aNewerPolicyRevisionClearsThePendingRequest() = runBlocking {
        store.updateRequest("Ek süre istiyor", 3)
        store.updatePolicy(FamilyPolicy(revision = 3, dailyLimitMinutes = 30))
        assertNotNull(store.current().extraTimeRequest)
        store.updatePolicy(FamilyPolicy(revision = 4, dailyLimitMinutes = 60))
        assertNull(store.current().extraTimeRequest)
    }

    @Test
    fun stateSurvivesANewStore() = runBlocking {
        store.recordClaim("ABCD2345", "Ayşe")
        store.setDeviceId("device-1")
        store.updatePolicy(FamilyPolicy(revision = 2, blockedWords = setOf("kumar")))
        assertEquals(store.current(), FamilyStore(ApplicationProvider.getApplicationContext()).current())
    }
}
