/*
 * Wraps an EventChannel sink so that each success, error and end-of-stream call is posted to the
 * main looper; when the inner sink is null, every posted call does nothing.
 */
package com.example.tholz_smart_home

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

class EventSinkOnMain(private val result: EventChannel.EventSink?) : EventChannel.EventSink {
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    override fun success(res: Any?) {
        handler.post {
            result?.success(res)
        }
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        handler.post {
            result?.error(errorCode, errorMessage, errorDetails)
        }
    }

    override fun endOfStream() {
        handler.post {
            result?.endOfStream()
        }
    }
}
