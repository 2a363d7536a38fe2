/*
 * Names the phases the network side can be in, including failure.
 */
package com.belrilin.lansender

enum class NetworkState { STOPPED, STARTING, DISCOVERING, PERMISSION_REQUIRED, FAILED }
