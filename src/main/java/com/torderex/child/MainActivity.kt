/*
 * Builds the child device's home screen in Compose and hosts it in MainActivity. ChildHome
 * collects the view model's family state and remote status, and advances a clock value every
 * second. Each tick re-runs the checks for usage access, overlay, battery exemption and location,
 * so the setup rows update after the user returns from a settings screen. User actions go back
 * through ChildViewModel: pairing, turning protection on, extra-time and help requests, and PIN
 * checks. Closing the screen and removing the app share one PIN dialog, selected by the string
 * held in pendingRelease. MainActivity owns the permission launchers and sets
 * AppVisibility.resumed between onResume and onPause.
 */
package com.torderex.child

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torderex.child.guard.AppVisibility
import com.torderex.child.guard.GuardService
import com.torderex.child.guard.PackageController
import com.torderex.child.guard.ScreenCover
import com.torderex.child.guard.UsageReader
import com.torderex.child.ui.ChildTheme
import com.torderex.core.FamilyState
import com.torderex.policy.EnforcementDecider
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * The permission request arrives as a callback because the launchers must be registered by the
 * activity. The pairing fields and PIN dialog state are held with plain remember. They survive
 * recomposition but not a configuration change.
 */
@Composable
internal fun ChildHome(viewModel: ChildViewModel, onAskPermissions: () -> Unit) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsStateWithLifecycle()
    val remoteStatus by viewModel.remoteStatus.collectAsStateWithLifecycle()
    // This is the screen's single clock. The status checks below are keyed on it, so they re-run
    // about once per second.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var code by remember { mutableStateOf("") }
    var deviceName by remember { mutableStateOf("") }
    var releasePin by remember { mutableStateOf("") }
    var releaseMessage by remember { mutableStateOf("") }
    var pendingRelease by remember { mutableStateOf<String?>(null) }
    // The loop lives only while ChildHome is in composition. Leaving composition cancels the
    // coroutine, so no explicit stop is needed.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    // Until a usage snapshot exists, both the headline and the minutes line treat the day as 0 ms
    // used.
    val usedMs = state.usage?.totalForegroundMs ?: 0L
    val headline = EnforcementDecider.headline(
        policy = state.policy,
        now = now.longValue,
        zone = ZoneId.systemDefault(),
        usedTodayMs = usedMs,
    )
    val controller = remember { PackageController(context) }
    // This check is also keyed on enforcementEnabled, so toggling protection re-runs it without
    // waiting for the next tick.
    val owner = remember(state.enforcementEnabled, now.longValue) { controller.isOwner() }
    // A new reader and a new cover helper are created on each tick. These checks run on the
    // composition thread once per second.
    val usageOn = remember(now.longValue) { UsageReader(context).hasAccess() }
    val overlayOn = remember(now.longValue) { ScreenCover(context).canDraw() }
    val batteryOn = remember(now.longValue) { controller.ignoringBatteryOptimizations() }
    // Location counts as on only when fine location and background location are both granted.
    // Below API 29 there is no separate background permission, so fine alone is enough. For
    // example, API 33 with only fine granted gives false, and the row shows "İzin".
    val locationOn = remember(now.longValue) {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val background = Build.VERSION.SDK_INT < 29 ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        fine && background
    }
    // This effect runs on first composition and again each time batteryOn changes value. It first
    // tries the controller's own exemption, then opens the system request if the app is still
    // restricted. If the user declines, batteryOn stays false, the key does not change, and the
    // dialog is not reopened on every tick.
    LaunchedEffect(batteryOn) {
        if (!batteryOn) {
            controller.exemptBattery()
            if (!controller.ignoringBatteryOptimizations()) {
                try {
                    // A failure to start the activity is swallowed, for example on a device
                    // without this settings screen.
                    context.startActivity(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:${context.packageName}")),
                    )
                } catch (_: Throwable) {
                    // Ayar ekranı açılamazsa sessizce geçilir.
                }
            }
        }
    }
    // Either manufacturer or brand may carry the name, so both are matched, case-insensitively,
    // for both makers.
    val huaweiFamily = Build.MANUFACTURER.contains("huawei", ignoreCase = true) ||
        Build.BRAND.contains("huawei", ignoreCase = true) ||
        Build.MANUFACTURER.contains("honor", ignoreCase = true) ||
        Build.BRAND.contains("honor", ignoreCase = true)
    // The startup help card also appears on any device whose smallest width is at least 600dp,
    // whatever its maker.
    val showHuaweiHelp = huaweiFamily || LocalConfiguration.current.smallestScreenWidthDp >= 600
    val muted = Color(0xFF5C6B73)

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { insets ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(insets),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The column is capped at 640dp and centred by the Box's TopCenter alignment, so wide
            // screens show a narrow column. Scrolling is needed because the setup list is taller
            // than most screens.
            Column(
                Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(8.dp))
                Image(
                    painter = painterResource(R.drawable.vy_logo),
                    contentDescription = "VY Safe Kids",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(168.dp),
                    contentScale = ContentScale.Fit,
                )
                Text(
                    text = "VY Safe Kids",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = remoteStatus,
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    color = Color.White,
                    shadowElevation = 1.dp,
                ) {
                    ChildHomeStatusContent(muted, headline, usedMs)
                }
                // Both release buttons stay disabled until the policy holds a release PIN hash. A
                // click clears any previous PIN and error, then opens the dialog by setting
                // pendingRelease to "close" or "delete".
                Button(
                    onClick = {
                        releasePin = ""
                        releaseMessage = ""
                        pendingRelease = "close"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.policy.releasePinHash.isNotEmpty(),
                ) { ChildHomeCloseLabel() }
                OutlinedButton(
                    onClick = {
                        releasePin = ""
                        releaseMessage = ""
                        pendingRelease = "delete"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.policy.releasePinHash.isNotEmpty(),
                ) { ChildHomeRemoveLabel() }
                if (state.policy.releasePinHash.isEmpty()) {
                    Text(
                        "Kapatma ve silme, ebeveyn cihazı onayladıktan sonra açılır.",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    "Kapatınca ekran gider, süre koruması çalışmaya devam eder. Telefon yeniden açılınca bu ekran kendiliğinden gelir.",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A device id switches the card from the pairing form to the paired summary. The
                // form receives getter and setter lambdas, so it reads and writes ChildHome's own
                // remembered fields.
                if (state.deviceId != null) {
                    ChildCard {
                        ChildHomeDeviceContent(state)
                    }
                } else {
                    ChildCard {
                        ChildHomeNoDeviceContent(muted, viewModel, { deviceName }, { deviceName = it }, { code }, { code = it }, state)
                    }
                }
                if (showHuaweiHelp) {
                    ChildCard {
                        ChildHomeHuaweiContent(muted, context)
                    }
                }
                // The request buttons show only while no extra-time request is stored. Once one
                // exists, a card with its message replaces them, so this screen cannot send a
                // second request while one is pending.
                if (state.extraTimeRequest == null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { ChildHomeRequestExtraTime(viewModel) }, modifier = Modifier.weight(1f)) { ChildHomeExtraTimeLabel() }
                        OutlinedButton(onClick = { ChildHomeRequestHelp(viewModel) }, modifier = Modifier.weight(1f)) { ChildHomeHelpLabel() }
                    }
                } else {
                    ChildCard {
                        ChildHomeExtraRequestContent(muted, state)
                    }
                }
                Text("Kurulum", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // Each row's action shows a button only while its check is off. The detail text
                // flips on the next clock tick after the permission is granted.
                SetupRow("Kullanım erişimi", if (usageOn) "Açık" else "Gerekli") {
                    ChildHomeUsageAction(usageOn, context)
                }
                SetupRow(
                    "Bildirim ve konum",
                    if (locationOn) "Her zaman" else "İzin",
                ) {
                    ChildHomeLocationAction(locationOn, onAskPermissions)
                }
                SetupRow("Ekran kilidi", if (overlayOn) "Açık" else "Gerekli") {
                    ChildHomeOverlayAction(overlayOn, context)
                }
                SetupRow("Cihaz sahibi", if (owner) "Hazır" else "İsteğe bağlı") {
                    ChildHomeOwnerLabel()
                }
                // When the app is not device owner, the explanation, the selectable adb command
                // and a copy button are shown.
                if (!owner) {
                    Text(
                        "Google hesabını silmek bu kilidi açmaz. Hesap varken de süre dolunca ekran kapanır. Uygulamanın silinmemesi ancak telefon sıfırlandıktan sonra, hesap eklenmeden önce, aşağıdaki komutla olur.",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    SelectionContainer {
                        ChildHomeOwnerCommand()
                    }
                    OutlinedButton(
                        onClick = { copy(context, OWNER_COMMAND) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { ChildHomeCopyLabel() }
                }
                SetupRow("Web filtresi", "Kapalı") { ChildHomeWebFilterLabel() }
                Text(
                    "VPN açılmaz. Telefonun interneti bu uygulamadan kesilmez.",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                SetupRow("Arka plan", if (batteryOn) "Açık" else "Pil kısıtı var") {
                    ChildHomeBatteryAction(batteryOn, context)
                }
                // This screen can only turn protection on. The button disappears once state
                // reports enforcement enabled.
                if (!state.enforcementEnabled) {
                    Button(onClick = { viewModel.setEnforcement(true) }, modifier = Modifier.fillMaxWidth()) {
                        ChildHomeProtectLabel()
                    }
                }
                Text(
                    if (owner) {
                        "Ayarlar’dan bu uygulama durdurulamaz ve silinemez. Kapatmak veya silmek için ebeveynin 6 haneli PIN’i gerekir."
                    } else {
                        "Ekran kilidi açıkken süre dolunca veya ebeveyn kilitleyince diğer uygulamaların üstü kapanır. Uygulama silinebilir."
                    },
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(24.dp))
                // PIN akışı
                if (pendingRelease != null) {
                    AlertDialog(
                        onDismissRequest = { pendingRelease = null },
                        confirmButton = {
                            ChildHomePinConfirm(viewModel, context, { pendingRelease }, { pendingRelease = it }, { releasePin }, { releasePin = it }, { releaseMessage }, { releaseMessage = it })
                        },
                        dismissButton = { ChildHomePinDismiss { pendingRelease = null } },
                        title = { ChildHomePinTitle(pendingRelease) },
                        text = { ChildHomePinText(muted, pendingRelease, { releasePin }, { releasePin = it }, { releaseMessage }, { releaseMessage = it }) },
                    )
                }
            }
        }
    }
}

/**
 * weight(1f) gives the title and detail all the width the action does not take. The action keeps
 * its natural size at the right edge, aligned to the top of the text.
 */
@Composable
private fun SetupRow(title: String, detail: String, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Medium)
            Text(detail, color = Color(0xFF5C6B73), style = MaterialTheme.typography.bodySmall)
        }
        action()
    }
}

/**
 * This is the shared white card with 20dp corners. Its content is laid out in a padded Column, so
 * callers emit only their rows.
 */
@Composable
private fun ChildCard(content: @Composable () -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 1.dp,
    ) { Column(Modifier.padding(16.dp)) { content() } }
}

/**
 * The clip's label is "adb"; the copied text is the value passed in.
 */
private fun copy(context: Context, value: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard.setPrimaryClip(ClipData.newPlainText("adb", value))
}

/**
 * any stops at the first component that starts. runCatching absorbs the exception raised when a
 * component is missing or cannot be launched. If none opens, the general settings screen is tried,
 * and a failure there is also ignored.
 */
private fun openHuaweiStartup(context: Context) {
    // Huawei başlangıç ekranlarını sırayla dener; hiçbiri açılmazsa genel ayarlara gider.
    val candidates = listOf(
        ComponentName(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        ),
        ComponentName(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity",
        ),
    )
    val opened = candidates.any { component ->
        runCatching {
            context.startActivity(Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
    }
    if (!opened) {
        runCatching { context.startActivity(Intent(Settings.ACTION_SETTINGS)) }
    }
}

/**
 * This is the command shown and copied on the setup screen. The on-screen text says it works only
 * after a reset and before an account is added.
 */
private const val OWNER_COMMAND =
    "adb shell dpm set-device-owner com.torderex.child/.admin.KalkanDeviceAdminReceiver"

class MainActivity : ComponentActivity() {
    // Its own factory, not the process-wide one that keeps the first Application it was given.
    private val viewModel: ChildViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }
    /**
     * The result is ignored here. The location row picks up a grant on the next clock tick.
     */
    private val backgroundLocation = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Background location can only be asked for once fine location is granted.
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true && Build.VERSION.SDK_INT >= 29) {
            backgroundLocation.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, before the UI is set.
        GuardService.poke(this)
        // The UI receives a reference to askPermissions, so Compose can start the activity-owned
        // launcher.
        setContent { ChildTheme { ChildHome(viewModel, ::askPermissions) } }
    }

    private fun askPermissions() {
        // Coarse location is requested together with fine, because from Android 12 the system
        // expects both in one request.
        val asked = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Notification permission is a runtime permission only from API 33, so it is added only
        // there.
        if (Build.VERSION.SDK_INT >= 33) asked += Manifest.permission.POST_NOTIFICATIONS
        permissions.launch(asked.toTypedArray())
    }

    override fun onResume() {
        super.onResume()
        // resumed is true only between onResume and onPause of this activity.
        AppVisibility.resumed = true
    }

    override fun onPause() {
        // The flag is cleared before super.onPause, so it already reads false while the pause is
        // handled.
        AppVisibility.resumed = false
        super.onPause()
    }
}

/**
 * Minutes use integer division, so partial minutes are dropped. For example, 119,999 ms shows as 1
 * dk.
 */
@Composable
private fun ChildHomeStatusContent(muted: Color, headline: String, usedMs: Long) {
    Column(Modifier.padding(20.dp)) {
        Text(headline, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text("Bugün kullanılan: ${usedMs / 60_000} dk", color = muted)
    }
}

@Composable
private fun ChildHomeCloseLabel() = Text("Ekranı kapat")

@Composable
private fun ChildHomeRemoveLabel() = Text("Yönetimi kaldır ve sil")

@Composable
private fun ChildHomeExtraTimeLabel() = Text("Ek süre iste")

@Composable
private fun ChildHomeHelpLabel() = Text("Yardım iste")

@Composable
private fun ChildHomeOwnerLabel() = Text("adb", color = Color(0xFF5C6B73))

@Composable
private fun ChildHomeOwnerCommand() = Text(OWNER_COMMAND, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)

@Composable
private fun ChildHomeCopyLabel() = Text("Komutu kopyala")

@Composable
private fun ChildHomeWebFilterLabel() = Text("Ebeveyn açar", color = Color(0xFF5C6B73))

@Composable
private fun ChildHomeProtectLabel() = Text("Korumayı aç")

/**
 * These are plain functions rather than composables, because they are called from onClick
 * handlers.
 */
private fun ChildHomeRequestExtraTime(viewModel: ChildViewModel) = viewModel.requestExtraTime()

private fun ChildHomeRequestHelp(viewModel: ChildViewModel) = viewModel.requestHelp()

@Composable
private fun ChildHomeExtraRequestContent(muted: Color, state: FamilyState) {
    // If the request has no message, an empty line is shown above the waiting text.
    Text(state.extraTimeRequest?.message.orEmpty(), fontWeight = FontWeight.SemiBold)
    Text("Ebeveynin yanıtı bekleniyor", color = muted)
}

@Composable
private fun ChildHomeDeviceContent(state: FamilyState) {
    // A blank device name falls back to "Bu cihaz".
    Text(state.deviceName.ifBlank { "Bu cihaz" }, fontWeight = FontWeight.SemiBold)
    Text("Ebeveyn cihazına bağlı", color = Color(0xFF5C6B73))
}

/**
 * The field values are read through getters at each recomposition. join receives the code and name
 * as they stand at click time, with no checks in this composable. The join status line appears
 * only when it is non-empty.
 */
@Composable
private fun ChildHomeNoDeviceContent(
    muted: Color,
    viewModel: ChildViewModel,
    name: () -> String,
    setName: (String) -> Unit,
    code: () -> String,
    setCode: (String) -> Unit,
    state: FamilyState,
) {
    Text("Ebeveyne bağlan", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    OutlinedTextField(code(), setCode, Modifier.fillMaxWidth(), label = { Text("Eşleşme kodu") }, singleLine = true)
    OutlinedTextField(name(), setName, Modifier.fillMaxWidth(), label = { Text("Cihaz adı") }, singleLine = true)
    Button(onClick = { viewModel.join(code(), name()) }, modifier = Modifier.fillMaxWidth()) { Text("Bağlan") }
    if (state.joinStatus.isNotEmpty()) Text(state.joinStatus, color = muted)
}

@Composable
private fun ChildHomeHuaweiContent(muted: Color, context: Context) {
    Text(
        "Huawei ve Honor telefonlarda koruma, başlangıç ayarında elle yönetime izin verilince arka planda çalışır.",
        color = muted,
        style = MaterialTheme.typography.bodySmall,
    )
    OutlinedButton(onClick = { openHuaweiStartup(context) }, modifier = Modifier.fillMaxWidth()) {
        Text("Başlangıç ayarını aç")
    }
}

/**
 * Usage access opens the general list, without a package URI.
 */
@Composable
private fun ChildHomeUsageAction(on: Boolean, context: Context) {
    if (!on) SettingsButton(context, Settings.ACTION_USAGE_ACCESS_SETTINGS, forThisPackage = false)
}

/**
 * Overlay permission opens this package's own screen, through the package URI.
 */
@Composable
private fun ChildHomeOverlayAction(on: Boolean, context: Context) {
    if (!on) SettingsButton(context, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, forThisPackage = true)
}

/**
 * This button opens the same system request that the battery effect in ChildHome tries
 * automatically.
 */
@Composable
private fun ChildHomeBatteryAction(on: Boolean, context: Context) {
    if (!on) SettingsButton(context, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, forThisPackage = true)
}

/**
 * The location button calls back into the activity's launchers and does not open a settings
 * screen.
 */
@Composable
private fun ChildHomeLocationAction(on: Boolean, onAskPermissions: () -> Unit) {
    if (!on) OutlinedButton(onClick = onAskPermissions) { Text("İzin ver") }
}

/** Opens a settings screen, this package's own where it has one; a device that lacks it leaves the row as it is. */
@Composable
private fun SettingsButton(context: Context, action: String, forThisPackage: Boolean) {
    // The intent is built at click time. With forThisPackage it carries a "package:" URI naming
    // this app, and a failed start is swallowed.
    OutlinedButton(
        onClick = {
            val intent = Intent(action)
            if (forThisPackage) intent.data = Uri.parse("package:${context.packageName}")
            runCatching { context.startActivity(intent) }
        },
    ) { Text("Aç") }
}

/**
 * Any value other than "delete", including null, shows the close title.
 */
@Composable
private fun ChildHomePinTitle(pendingRelease: String?) =
    Text(if (pendingRelease == "delete") "Yönetimi kaldır ve sil" else "Ekranı kapat")

@Composable
private fun ChildHomePinText(
    muted: Color,
    pendingRelease: String?,
    pin: () -> String,
    setPin: (String) -> Unit,
    message: () -> String,
    setMessage: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (pendingRelease == "delete") "Silmek için ebeveynin PIN’ini girin." else "Kapatmak için ebeveynin PIN’ini girin.",
            color = muted,
        )
        // Only digits are kept, up to six of them. For example, pasting "12-34 567" stores
        // "123456". Any edit also clears the previous error.
        OutlinedTextField(
            value = pin(),
            onValueChange = {
                setPin(it.filter(Char::isDigit).take(6))
                setMessage("")
            },
            label = { Text("PIN") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        if (message().isNotEmpty()) Text(message(), color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun ChildHomePinDismiss(onDismiss: () -> Unit) = TextButton(onClick = onDismiss) { Text("Vazgeç") }

/**
 * The confirm button enables only at exactly six digits. Delete mode goes to release and close
 * mode to checkPin; both report back through done(ok, text). On failure the PIN is cleared and the
 * text shown, and the dialog stays open. On success the dialog closes. Delete then opens the
 * system uninstall screen for this package, and close finishes the activity when the context is
 * one.
 */
@Composable
private fun ChildHomePinConfirm(
    viewModel: ChildViewModel,
    context: Context,
    pendingRelease: () -> String?,
    setPendingRelease: (String?) -> Unit,
    pin: () -> String,
    setPin: (String) -> Unit,
    message: () -> String,
    setMessage: (String) -> Unit,
) {
    TextButton(
        onClick = {
            val delete = pendingRelease() == "delete"
            val done: (Boolean, String) -> Unit = { ok, text ->
                if (!ok) {
                    setPin("")
                    setMessage(text)
                } else {
                    setPendingRelease(null)
                    if (delete) {
                        runCatching {
                            // ACTION_DELETE with this package's URI opens the system uninstall
                            // confirmation. If it cannot start, the dialog is already closed and
                            // nothing else happens.
                            context.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:${context.packageName}")))
                        }
                    } else {
                        (context as? Activity)?.finish()
                    }
                }
            }
            if (delete) viewModel.release(pin(), done) else viewModel.checkPin(pin(), done)
        },
        enabled = pin().length == 6,
    ) { Text("Onayla") }
}
