/*
 * Gives three theme choices: follow the system setting, or always use light or dark.
 */
package com.belrilin.lansender

enum class ThemePreference { SYSTEM, LIGHT, DARK }
