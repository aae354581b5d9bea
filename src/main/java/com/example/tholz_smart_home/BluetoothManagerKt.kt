@file:JvmName("BluetoothManagerKt")

package com.example.tholz_smart_home

import io.flutter.plugin.common.EventChannel

/**
 * Returns the receiver itself when already wrapped, so posts never nest.
 */
fun EventChannel.EventSink.onMain(): EventSinkOnMain =
    if (this is EventSinkOnMain) this else EventSinkOnMain(this)
