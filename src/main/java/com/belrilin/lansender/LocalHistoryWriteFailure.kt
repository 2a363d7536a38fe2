package com.belrilin.lansender

/**
 * Raised when a state change could not be written to local history.
 */
class LocalHistoryWriteFailure : Exception("history write failed")
