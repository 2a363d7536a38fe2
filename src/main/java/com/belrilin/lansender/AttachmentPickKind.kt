/*
 * Lists the three kinds of pick: photos, files or one folder.
 */
package com.belrilin.lansender

enum class AttachmentPickKind { PHOTOS, FILES, FOLDER }
