// The Dart side of the app, played from a session file (README: "Start the app"). MainActivity runs
// as Android starts it, under Robolectric; the lines of Android's own part go through its shadows.
package com.example.tholz_smart_home

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import com.espressif.provisioning.ESPProvisionManager
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiManager
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DartSide {
    /**
     * Plays the session file line by line: each line either changes Android's state through the
     * shadows or calls a channel method, and the replies, events and started activities are
     * printed under the line that caused them.
     */
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val wifiManager = activity.getSystemService(WifiManager::class.java)!!
        val networks = ArrayList<android.net.wifi.ScanResult>()
        var advertised = 0
        // Subscribes to the event stream before any line runs, so no event sent by a later line is
        // lost.
        messenger.listen("tholz.com.br/bluetoothStream", null, object : EventChannel.EventSink {
            override fun success(event: Any?) = println("  event: $event")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("  event error: $errorCode")
            override fun endOfStream() = println("  event: end")
        })
        val reply = object : MethodChannel.Result {
            override fun success(result: Any?) = println("  reply: $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("  error: $errorCode $errorMessage")
            override fun notImplemented() = println("  notImplemented")
        }
        // The first word names the channel, the second the method (empty when absent), and the
        // rest become key=value arguments, or null when there are none; a word without '=' maps to
        // itself as both key and value.
        fun call(words: List<String>) = messenger.invokeMethod("tholz.com.br/${words[0]}", words.getOrElse(1) { "" },
            words.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }.ifEmpty { null }, reply)

        File(System.getProperty("session") ?: "example/session.txt").forEachLine { line ->
            val words = line.substringBefore('#').trim().split(Regex("\\s+"))
            // Text after '#' is dropped, and a blank line splits into one empty word, so it is
            // skipped.
            if (words[0].isEmpty()) return@forEachLine
            println("> ${words.joinToString(" ")}")
            // grant, location, advertise, network, accept, refuse, available, unavailable, and
            // bluetooth or wifi followed by on or off act on the system's shadows; bluetooth or
            // wifi with any other word, and every other first word, become channel calls.
            when (words[0]) {
                "grant" -> shadowOf(activity.application).grantPermissions(words[1])
                "bluetooth" -> if (words[1] == "on" || words[1] == "off") shadowOf(adapter).setEnabled(words[1] == "on")
                    else call(words)
                "location" -> shadowOf(activity.getSystemService(LocationManager::class.java))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, words[1] == "on")
                "wifi" -> if (words[1] == "on" || words[1] == "off") wifiManager.setWifiEnabled(words[1] == "on")
                    else call(words)
                "advertise" -> {
                    // Each advertised device gets the next address: the first ends in 01, the
                    // tenth in 0A, as the counter is printed in hex.
                    val device = adapter.getRemoteDevice("00:00:00:00:00:%02X".format(++advertised))
                    val name = words[1].toByteArray()
                    // One advertising structure: the length byte counts the type byte and the
                    // name, so "THOLZ_1" (7 bytes) gives 8, then type 0x09, the complete local
                    // name.
                    val record = ScanRecord.parseFromBytes(byteArrayOf((name.size + 1).toByte(), 0x09) + name)
                    shadowOf(device).setName(words[1])
                    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, words[2].toInt(), 0))
                }
                "network" -> {
                    // Networks accumulate: each line adds one and sets the whole list again, so
                    // every network announced so far stays in the scan results.
                    networks.add(android.net.wifi.ScanResult().apply { SSID = words[1]; level = words[2].toInt(); capabilities = words[3] })
                    (shadowOf(wifiManager) as ShadowWifiManager).setScanResults(networks)
                }
                "accept", "refuse" -> {
                    // The last GATT connection opened to the provisioning manager's device; accept
                    // reports it connected, refuse reports a failed disconnection.
                    val gatt = ESPProvisionManager.getInstance(activity).espDevice?.bluetoothDevice?.let { shadowOf(it).bluetoothGatts.lastOrNull() }
                    println("  device: ${gatt?.device?.name}")
                    if (words[0] == "accept") shadowOf(gatt).notifyConnection(gatt!!.device.address)
                    else shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
                }
                "available", "unavailable" -> shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
                    if (words[0] == "available") it.onAvailable(ShadowNetwork.newInstance(1)) else it.onUnavailable()
                }
                else -> call(words)
            }
            // After each line the main looper runs for a full scan time plus a second, so a scan
            // started by this line has completed and its posted events are printed before the next
            // line.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ESPProvisionManager.SCAN_TIME_MS + 1000))
            shadowOf(activity).nextStartedActivityForResult?.let { println("  started: ${it.intent.action} ${it.intent.dataString} requestCode=${it.requestCode}") }
        }
    }
}
