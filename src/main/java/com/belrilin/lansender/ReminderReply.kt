/*
 * Pairs an integer status code with a JSON body in one value.
 */
package com.belrilin.lansender

import org.json.JSONObject

data class ReminderReply(val code: Int, val body: JSONObject)
