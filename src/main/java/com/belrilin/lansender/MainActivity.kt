/*
 * Hosts the Compose UI over an AppRuntime and ties that runtime's start, stop and close calls to
 * this activity's lifecycle. onCreate reuses a runtime carried across a configuration change or
 * obtains one, then claims an owner token that later calls pass back. The runtime's state flow
 * drives the theme, the system bar icon colors and the app UI. Network access is checked on each
 * start, and the UI can request the permission or open app settings.
 */
package com.belrilin.lansender

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle

class MainActivity : ComponentActivity() {

    private lateinit var runtime: AppRuntime
    /**
     * Token returned by claimActivityOwner in onCreate; each start, stop and close call from this
     * activity passes it back.
     */
    private var runtimeOwner: Long = 0L
    private val networkPermission = "android.permission.ACCESS_LOCAL_NETWORK"

    /**
     * A grant while the activity is not yet started does nothing here; the next onStart runs
     * startWhenAllowed, which then sees the permission and starts the runtime.
     */
    private val permissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            runtime.start(runtimeOwner)
        } else if (!granted) {
            runtime.setPermissionDenied()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Non-null only when the previous instance handed its runtime over through
        // onRetainCustomNonConfigurationInstance.
        val retainedRuntime = lastCustomNonConfigurationInstance as? AppRuntime
        runtime = retainedRuntime ?: AppRuntime.obtain(applicationContext)
        runtimeOwner = runtime.claimActivityOwner()
        intent.getStringExtra("ls_route")?.let(runtime::openReminder)
        enableEdgeToEdge()

        setContent {
            val uiState by runtime.state.collectAsState()
            val darkTheme = when (uiState.theme) {
                ThemePreference.LIGHT -> false
                ThemePreference.DARK -> true
                ThemePreference.SYSTEM -> isSystemInDarkTheme()
            }
            // SideEffect runs after every successful recomposition, so a theme change also
            // switches the bar icons; dark theme turns light-bar appearance off.
            SideEffect {
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    isAppearanceLightStatusBars = !darkTheme
                    isAppearanceLightNavigationBars = !darkTheme
                }
            }
            LanSenderTheme(darkTheme) {
                LanSenderApp(
                    state = uiState,
                    runtime = runtime,
                    onRequestNetwork = ::requestNetworkAccess,
                    onOpenSettings = ::openSystemSettings
                )
            }
        }
    }

    @Deprecated("Retained only to keep the foreground runtime through configuration changes")
    override fun onRetainCustomNonConfigurationInstance(): Any = runtime

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("ls_route")?.let(runtime::openReminder)
    }

    override fun onStart() {
        super.onStart()
        startWhenAllowed()
    }

    override fun onStop() {
        runtime.stop(runtimeOwner)
        super.onStop()
    }

    override fun onDestroy() {
        // On a configuration change the runtime stays open for the recreated activity, which
        // receives it in onCreate.
        if (!isChangingConfigurations) {
            runtime.close(runtimeOwner)
        }
        super.onDestroy()
    }

    /**
     * Below API level 37 no runtime check is made and access counts as granted.
     */
    private fun hasNetworkAccess(): Boolean =
        Build.VERSION.SDK_INT < 37 ||
            ContextCompat.checkSelfPermission(this, networkPermission) == PackageManager.PERMISSION_GRANTED

    private fun startWhenAllowed() {
        if (hasNetworkAccess()) {
            runtime.start(runtimeOwner)
        } else {
            runtime.setPermissionDenied()
        }
    }

    private fun requestNetworkAccess() {
        if (hasNetworkAccess()) {
            runtime.start(runtimeOwner)
        } else {
            permissionRequest.launch(networkPermission)
        }
    }

    private fun openSystemSettings() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }
}
