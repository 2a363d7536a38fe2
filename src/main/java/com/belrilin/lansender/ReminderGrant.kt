/*
 * Holds one notification route grant and turns it back into a three-key JSON object.
 */
package com.belrilin.lansender

import org.json.JSONObject

data class ReminderGrant(val route: String, val bearer: String, val expires: Long) {
    fun json(): JSONObject = JSONObject().put("route", route).put("bearer", bearer).put("expires", expires)
}
