package com.torderex.child

import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.torderex.child.guard.GuardService
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.PinHash
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application as ChildApp

    private fun startedActions(): List<String?> =
        generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun opensHomeAndItsSetupRowsAct() {
        listOf("VY Safe Kids", "Ebeveyne bağlı değil", "Kurulum", "Kullanım erişimi", "Bildirim ve konum", "Ekran kilidi", "Cihaz sahibi", "Arka plan")
            .forEach { rule.onNodeWithText(it).assertExists() }
        startedActions()
        rule.onAllNodes(hasText("Aç"))[0].performScrollTo().performClick()
        assertEquals(listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), startedActions())
        click("Komutu kopyala")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals("adb shell dpm set-device-owner com.torderex.child/.admin.KalkanDeviceAdminReceiver", clip)
    }

    @Test
    fun pairsFromTheScreen() {
        val code = rule.onNode(hasSetTextAction() and hasText("Eşleşme kodu"))
        code.performTextInput("abc")
        click("Bağlan")
        rule.waitForIdle()
        assertEquals("", app.store.state.value.joinStatus)
        code.performTextReplacement("abcd-2345")
        rule.onNode(hasSetTextAction() and hasText("Cihaz adı")).performTextInput("Ayşe")
        click("Bağlan")
        // The claim runs on an IO thread and comes back through the main looper.
        val end = System.nanoTime() + 10_000_000_000L
        while (app.store.state.value.joinStatus != "Kod geçersiz veya süresi doldu" && System.nanoTime() < end) {
            Thread.sleep(10)
            rule.waitForIdle()
        }
        rule.onNodeWithText("Kod geçersiz veya süresi doldu").assertExists()
    }

    @Test
    fun aRequestReplacesTheRequestButtons() {
        click("Ek süre iste")
        rule.onNodeWithText("Ebeveynin yanıtı bekleniyor").assertExists()
        rule.onNodeWithText("Ek süre istiyor").assertExists()
        rule.onNodeWithText("Yardım iste").assertDoesNotExist()
    }

    @Test
    fun turnsProtectionOn() {
        runBlocking { app.store.setEnforcementEnabled(false) }
        shadowOf(app).clearStartedServices()
        click("Korumayı aç")
        rule.onNodeWithText("Korumayı aç").assertDoesNotExist()
        assertTrue(app.store.state.value.enforcementEnabled)
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    private fun enterPin(button: String, pin: String) {
        click(button)
        rule.onNode(hasSetTextAction() and hasText("PIN")).performTextInput(pin)
        rule.onNodeWithText("Onayla").performClick()
        rule.waitForIdle()
    }

    @Test
    fun theParentsPinClosesTheScreen() {
        runBlocking { app.store.updatePolicy(FamilyPolicy(revision = 1, releasePinHash = PinHash.of("123456"))) }
        enterPin("Ekranı kapat", "111111")
        rule.onNodeWithText("PIN eşleşmedi").assertExists()
        rule.onNode(hasSetTextAction() and hasText("PIN")).performTextInput("123456")
        rule.onNodeWithText("Onayla").performClick()
        rule.waitForIdle()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun theParentsPinReleasesAndOpensUninstall() {
        runBlocking { app.store.updatePolicy(FamilyPolicy(revision = 1, releasePinHash = PinHash.of("123456"))) }
        startedActions()
        enterPin("Yönetimi kaldır ve sil", "123456")
        assertEquals(listOf(Intent.ACTION_DELETE), startedActions())
        assertFalse(app.store.state.value.enforcementEnabled)
    }
}
