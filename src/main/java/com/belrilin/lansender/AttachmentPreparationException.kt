/*
 * IOException whose message is the short reason code passed in.
 */
package com.belrilin.lansender

import java.io.IOException

class AttachmentPreparationException(val reason: String) : IOException(reason)
