package com.belrilin.lansender

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * The `modified_utc` text of a manifest entry: ISO-8601 in UTC to whole seconds, e.g.
 * 2024-05-01T12:00:00Z.
 */
object AttachmentTimestamp {
    fun format(instant: Instant): String = DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS))
}
