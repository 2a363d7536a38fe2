/*
 * Enumerates seven availability states, READY through UNAVAILABLE, for reminders.
 */
package com.belrilin.lansender

enum class ReminderAvailability { READY, DISABLED, PERMISSION, UNCONFIGURED, UNSUPPORTED, CONNECTING, UNAVAILABLE }
