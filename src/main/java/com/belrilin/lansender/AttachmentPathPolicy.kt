/*
 * Validates attachment names and relative paths and keeps running size totals, throwing
 * AttachmentPreparationException with a short reason code on any violation. segment checks one
 * name; relative appends a checked segment to a parent path and enforces the byte and depth
 * limits; validateRelativePath rebuilds a whole path through relative. uniqueRoot records its
 * chosen name in a caller-owned occupied set, so repeated calls sharing that set never return
 * case-insensitive duplicates.
 */
package com.belrilin.lansender

import java.text.Normalizer
import java.util.Locale

object AttachmentPathPolicy {
  const val MAX_PATH_BYTES = 1024
  const val MAX_DEPTH = 32
  const val MAX_ENTRIES = 4096
  /**
   * 8 shifted left by 30 bits is 8 × 1073741824 = 8589934592 bytes (8 GiB).
   */
  const val MAX_BATCH_BYTES = 8L shl 30

  fun segment(raw: String): String {
    // NFC makes composed and decomposed spellings of the same name equal before any check runs.
    val name = Normalizer.normalize(raw, Normalizer.Form.NFC)
    // The UTF-8 round trip rejects names that don't survive encoding, such as unpaired surrogates;
    // each segment is capped at 255 encoded bytes.
    if (
      name.isBlank() ||
      name == "." ||
      name == ".." ||
      name.endsWith(' ') ||
      name.endsWith('.') ||
      name.any { it.code < 0x20 || it.code == 0x7f || it in "" } ||
      reserved.matches(name.substringBefore('.').trimEnd()) ||
      name.toByteArray(Charsets.UTF_8).size > 255 ||
      String(name.toByteArray(Charsets.UTF_8), Charsets.UTF_8) != name
    ) {
      throw AttachmentPreparationException("attachment_name")
    }
    return name
  }

  fun relative(parent: String, rawName: String): String {
    val value = segment(rawName).let { if (parent.isEmpty()) it else "$parent/$it" }
    if (
      value.toByteArray(Charsets.UTF_8).size > MAX_PATH_BYTES ||
      value.split(*charArrayOf()).size > MAX_DEPTH
    ) {
      throw AttachmentPreparationException("attachment_depth")
    }
    return value
  }

  fun validateRelativePath(raw: String): String {
    // Leading or trailing slashes and "//" would yield empty segments, so they are rejected before
    // splitting.
    if (raw.isEmpty() || raw.startsWith('/') || raw.endsWith('/') || raw.contains("//")) {
      throw AttachmentPreparationException("attachment_name")
    }
    // Each part goes through relative, so every segment is checked and the byte and depth limits
    // apply to the growing path.
    return raw.split(*charArrayOf()).fold("") { acc, part -> relative(acc, part) }
  }

  /**
   * Locale.ROOT keeps keys independent of the device locale, for example the Turkish dotless i.
   */
  fun collisionKey(raw: String): String = validateRelativePath(raw).lowercase(Locale.ROOT)

  fun uniqueRoot(rawName: String, directory: Boolean, occupied: MutableSet<String>): String {
    val name = segment(rawName)
    // A name with no dot or only a leading dot gets no extension: "a.tar.gz" splits into stem
    // "a.tar" and ".gz", while ".profile" stays whole.
    val extension = if (directory || name.lastIndexOf('.') <= 0) "" else name.substring(name.lastIndexOf('.'))
    val stem = name.dropLast(extension.length)
    // Try the plain name first, then numbered variants "stem (2).ext", "stem (3).ext", ...
    var candidate = name
    for (i in 2..(MAX_ENTRIES + 1)) {
      // add returns false when the lowercased candidate is already taken, and on success it claims
      // that name for later calls.
      if (occupied.add(candidate.lowercase(Locale.ROOT))) return candidate
      // The suffix can push the name past 255 bytes, so each variant is revalidated.
      candidate = segment("$stem ($i)$extension")
    }
    throw AttachmentPreparationException("attachment_count")
  }

  fun checkedSize(current: Long, increment: Long, budget: Long): Long {
    if (
      increment < 0 ||
      current < 0 ||
      budget < 0 ||
      increment > budget - current ||
      current > MAX_BATCH_BYTES ||
      increment > MAX_BATCH_BYTES - current
    ) {
      throw AttachmentPreparationException("attachment_space")
    }
    return current + increment
  }

  private val reserved = Regex("", RegexOption.IGNORE_CASE)
}
