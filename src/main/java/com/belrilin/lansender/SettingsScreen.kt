/*
 * Lays out the settings. These are a draft device name saved through the runtime, a notifications
 * switch with its status, a device-list reset behind a confirmation, language and theme radio
 * groups, and about lines ending with the build version. Every change goes to AppRuntime. The
 * screen itself keeps only the draft name, a blank-name error flag and whether the reset dialog is
 * open, and it redraws from the new AppState. Section starts each group, and Choice and Field draw
 * the rows.
 */
package com.belrilin.lansender

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * Device name, message notifications and the device list; language and theme; about this build.
 */
@Composable
internal fun SettingsScreen(state: AppState, runtime: AppRuntime, strings: UiStrings) {
    val context = LocalContext.current
    // Reminder wording follows the screen's language tag, not the device's.
    val words = ReminderWords.forLanguage(strings.locale.toLanguageTag())
    // Whatever the permission answer is, the runtime is asked to refresh its reminder state.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { runtime.refreshReminders() }
    // Keyed by the saved name: the draft survives recreation, and it resets to the new name when
    // the runtime stores one.
    var name by rememberSaveable(state.localName) { mutableStateOf(state.localName) }
    var blankName by remember { mutableStateOf(false) }
    var askReset by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(strings[UiText.SETTINGS], style = MaterialTheme.typography.headlineSmall)
        Section(strings[UiText.LOCAL_COMMUNICATION])
        OutlinedTextField(
            value = name,
            onValueChange = { name = it; blankName = false },
            label = { Text(strings[UiText.DEVICE_NAME]) },
            supportingText = { Text(strings[if (blankName) UiText.ENTER_DEVICE_NAME else UiText.DEVICE_NAME_EXPLANATION]) },
            isError = blankName,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Save stays off until the draft differs from the saved name. A blank or all-space draft
        // shows the error instead of being saved, and typing clears the error.
        TextButton(
            enabled = name != state.localName,
            onClick = { if (name.isBlank()) blankName = true else runtime.setLocalName(name) }
        ) { Text(strings[UiText.SAVE]) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(words.enable, style = MaterialTheme.typography.bodyLarge)
                // A status with no words leaves an empty line.
                Text(words.states.getOrElse(state.reminderStatus) { "" }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Switching on goes through AllowRemindersAction with the context and the permission
            // launcher; switching off calls the runtime directly.
            Switch(
                checked = state.remindersEnabled,
                onCheckedChange = { if (it) AllowRemindersAction(runtime, context, permission)() else runtime.setRemindersEnabled(false) }
            )
        }
        Text(strings[UiText.RESET_DEVICE_LIST_EXPLANATION], color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The reset runs only once the dialog below is confirmed.
        OutlinedButton(onClick = { askReset = true }) { Text(strings[UiText.RESET_DEVICE_LIST]) }
        Section(strings[UiText.APPEARANCE])
        Text(strings[UiText.LANGUAGE], style = MaterialTheme.typography.titleSmall)
        // An empty label marks the follow-system option, and only the current language's row
        // carries the current-language note.
        UiStrings.languageOptions.forEach { (tag, label) ->
            Choice(label.ifEmpty { strings[UiText.FOLLOW_SYSTEM] }, state.language == tag, strings[UiText.CURRENT_LANGUAGE]) { runtime.setLanguage(tag) }
        }
        Text(strings[UiText.THEME], style = MaterialTheme.typography.titleSmall)
        // Indexed by ThemePreference ordinal, so the enum's order must match this list: entry 0
        // reads Follow system, 1 Light and 2 Dark, and a fourth entry would throw.
        val themes = listOf(UiText.FOLLOW_SYSTEM, UiText.LIGHT, UiText.DARK)
        ThemePreference.entries.forEach { theme ->
            Choice(strings[themes[theme.ordinal]], state.theme == theme) { runtime.setTheme(theme) }
        }
        Section(strings[UiText.ABOUT])
        // A null value shows only the label and the explanation note.
        Field(strings[UiText.DEVELOPMENT_PREVIEW], null, strings[UiText.DEVELOPMENT_PREVIEW_EXPLANATION])
        Text(listOf(UiText.FREE_TO_USE, UiText.NO_ACCOUNT_REQUIRED, UiText.LOCAL_NETWORK).joinToString(" · ") { strings[it] }, style = MaterialTheme.typography.bodyMedium)
        Text(strings[UiText.NO_CLOUD_RELAY], style = MaterialTheme.typography.bodyMedium)
        // The version comes from the generated build configuration.
        Field(strings[UiText.VERSION], BuildConfig.VERSION_NAME)
    }
    if (askReset) {
        // ConfirmDialog clears askReset before resetDeviceList runs.
        ConfirmDialog(strings, strings[UiText.RESET_DEVICE_LIST_CONFIRMATION], strings[UiText.RESET_DEVICE_LIST], onDismiss = { askReset = false }) {
            runtime.resetDeviceList()
        }
    }
}

@Composable
private fun Section(title: String) {
    // The top padding separates each group from the one above.
    Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 16.dp))
}

/**
 * A radio row; the selected one says so in its state description when one is given.
 */
@Composable
private fun Choice(label: String, selected: Boolean, selectedNote: String? = null, onClick: () -> Unit) {
    // The whole row is the click target and reads as a radio button.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .semantics { if (selected && selectedNote != null) stateDescription = selectedNote }
    ) {
        // A null onClick leaves the click to the row, so the button does not handle it a second
        // time.
        RadioButton(selected = selected, onClick = null)
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A label with its value, and an optional note below.
 */
@Composable
internal fun Field(label: String, value: String?, note: String? = null) {
    // The value and the note are each left out when null.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, style = MaterialTheme.typography.titleSmall)
        if (value != null) Text(value, style = MaterialTheme.typography.bodyLarge)
        if (note != null) Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
