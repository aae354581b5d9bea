/*
 * Tests MainActivity's channel handlers under Robolectric by calling them through the Flutter
 * engine's messenger as the Dart side would, then checking both the direct replies and what the
 * bluetoothStream sends. Permissions, the Bluetooth adapter, advertising devices, GATT
 * connections, Wi-Fi scan results and network callbacks are set and driven through Robolectric
 * shadows. The helpers build on one another: bluetoothOn subscribes and enables the adapter,
 * advertise puts a device in range, bluetoothConnect starts a scan that scanOver ends, and accept
 * completes the connection. Work posted to the main looper runs only when a helper idles it.
 */
package com.example.tholz_smart_home

import android.Manifest
import android.bluetooth.*
import android.bluetooth.BluetoothManager as AndroidBluetoothManager
import android.bluetooth.le.*
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import com.espressif.provisioning.*
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.*
import org.greenrobot.eventbus.EventBus
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)!!
    private val connectivity = shadowOf(connectivityManager)
    private val wifiManager = activity.getSystemService(WifiManager::class.java)!!
    private val connectedEvent = mapOf("connected" to true)
    private val events = Recorder()

    /**
     * Keeps the whole stream in one ordered list: events as sent, an error as "error:" and its
     * code, the end as "end".
     */
    class Recorder : EventChannel.EventSink {
        val received = ArrayList<Any?>()
        override fun success(event: Any?) { received.add(event) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { received.add("error:$errorCode") }
        override fun endOfStream() { received.add("end") }
    }

    /**
     * EventBus keeps its default instance in a static field; clearing it drops the subscribers
     * registered during this test, so registerListener in the next test starts with none.
     */
    @After
    fun forgetSubscribers() = ReflectionHelpers.setStaticField(EventBus::class.java, "defaultInstance", null)

    /** The latest answer to a call, also one that comes late. */
    private var reply: Any? = null
    /**
     * Writes to the reply field instead of returning a value, so an answer given after call has
     * returned, from a network callback for example, can still be read.
     */
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error:$errorCode" }
        override fun notImplemented() { reply = "notImplemented" }
    }

    /** Calls a method as the Dart side does; the reply, or "none" while the handler hasn't answered. */
    private fun call(channel: String, method: String, arguments: Map<String, String>? = null, on: BinaryMessenger = messenger): Any? {
        // Set first so that a handler that has not answered yet reads as "none", distinct from one
        // that answers null.
        reply = "none"
        on.invokeMethod("tholz.com.br/$channel", method, arguments, result)
        // Answers and events posted to the main looper arrive only once it runs.
        idle()
        return reply
    }

    private fun bluetooth(method: String, vararg arguments: Pair<String, String>) =
        call("bluetooth", method, if (arguments.isEmpty()) null else mapOf(*arguments))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Moves the clock on by the scan time, so the delayed scanCompleted of the scan in progress
     * runs.
     */
    private fun scanOver() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ESPProvisionManager.SCAN_TIME_MS))

    private fun error(code: String) = mapOf("error" to code)
    private fun status(code: Int) = mapOf("provisionStatus" to code)

    private fun listen() = messenger.listen("tholz.com.br/bluetoothStream", null, events)

    /**
     * Listens first so that the events of every later step are recorded; the permission and the
     * adapter are set before registerListener.
     */
    private fun bluetoothOn() {
        listen()
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        bluetooth("registerListener")
    }

    /** A device in range advertising its name; duringScan, it is seen by the scan that runs. */
    private fun advertise(name: String, rssi: Int, address: String, duringScan: Boolean = false): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // The advertisement holds one structure: a length byte counting the type byte and the
        // name, type 0x09 for the complete local name, then the name; "THOLZ_1" gives 8, 0x09 and
        // 7 bytes.
        val record = ScanRecord.parseFromBytes(byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // A sighting during the scan goes straight to its callback, and single fails unless
        // exactly one scan is running; otherwise the result waits in the scanner's shadow and is
        // seen by a scan that starts later.
        if (duringScan) scanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, record, rssi, 0))
        else scanner.addScanResult(ScanResult(device, record, rssi, 0))
        return device
    }

    /**
     * Each connection attempt opens a new GATT, so the last one is the attempt in progress.
     */
    private fun gatt(device: BluetoothDevice): BluetoothGatt = shadowOf(device).bluetoothGatts.last()

    private fun accept(device: BluetoothDevice) {
        // Reports a successful connection to the GATT callback; the connection event is posted to
        // the main looper, hence the idle.
        shadowOf(gatt(device)).notifyConnection(device.address)
        idle()
    }

    /** Bluetooth on, the one THOLZ device in range connected; the events so far are dropped. */
    private fun connected(): BluetoothDevice {
        bluetoothOn()
        val device = advertise("THOLZ_1", -50, "00:00:00:00:00:01")
        bluetooth("bluetoothConnect")
        scanOver()
        accept(device)
        events.received.clear()
        return device
    }

    /** Bluetooth on, and a search that found nothing. */
    private fun nothingFound() {
        bluetoothOn()
        bluetooth("bluetoothConnect")
        scanOver()
    }

    /**
     * Replaces the phone's Wi-Fi scan list with one network at -40, which is what the device
     * reports in its own scan.
     */
    private fun network(ssid: String, capabilities: String) = (shadowOf(wifiManager) as ShadowWifiManager)
        .setScanResults(listOf(android.net.wifi.ScanResult().apply { SSID = ssid; level = -40; this.capabilities = capabilities }))

    @Test
    fun startServesTheFourChannels() {
        listen()
        assertEquals(true, call("wifi", "disconnectWifi"))
        assertNull(call("systemInfo", "openAppSettings"))
        assertNull(bluetooth("setWifi"))
        assertEquals(listOf(error("SET_WIFI_DATA_FAILED")), events.received)
    }

    @Test
    fun apiNumberIsTheSdkLevel() = assertEquals(Build.VERSION.SDK_INT, call("systemInfo", "APINumber"))

    @Test
    fun bluetoothEnabledAnswersPermissionThenAdapterState() {
        // The permission is checked first: 2 without BLUETOOTH_CONNECT, then 0 or 1 for the
        // adapter off or on.
        assertEquals(2, call("systemInfo", "bluetoothEnabled"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(0, call("systemInfo", "bluetoothEnabled"))
        shadowOf(adapter).setEnabled(true)
        assertEquals(1, call("systemInfo", "bluetoothEnabled"))
    }

    @Test
    fun locationEnabledAnswersPermissionThenGpsState() {
        val location = shadowOf(activity.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Same scheme: 2 without fine location permission, then 0 or 1 for the GPS provider off or
        // on.
        assertEquals(2, call("systemInfo", "locationEnabled"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(0, call("systemInfo", "locationEnabled"))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals(1, call("systemInfo", "locationEnabled"))
    }

    @Test
    fun openAppSettingsStartsTheDetailsScreen() {
        call("systemInfo", "openAppSettings")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.action)
        assertEquals("package:br.com.tholz.casa_inteligente", started.intent.dataString)
        assertEquals(2, started.requestCode)
    }

    @Test
    fun connectWifiAnswersWhenTheSystemDoes() {
        // With Wi-Fi off the answer is 2 at once; with it on, the reply waits for the network
        // request's callback: onUnavailable gives 0, onAvailable gives 1 and binds the process to
        // that network.
        wifiManager.setWifiEnabled(false)
        assertEquals(2, call("wifi", "connectWifi"))
        wifiManager.setWifiEnabled(true)
        assertEquals("none", call("wifi", "connectWifi"))
        val unavailable = connectivity.networkCallbacks.single()
        unavailable.onUnavailable()
        assertEquals(0, reply)
        // This call registers a callback of its own while the first stays registered, so the first
        // is taken out of the list to find the new one.
        call("wifi", "connectWifi")
        (connectivity.networkCallbacks - unavailable).single().onAvailable(ShadowNetwork.newInstance(7))
        assertEquals(1, reply)
        assertEquals(ShadowNetwork.newInstance(7), connectivityManager.boundNetworkForProcess)

        // At API level 28 (P), connectWifi answers 0 as soon as it is called.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        assertEquals(0, call("wifi", "connectWifi"))
    }

    @Test
    fun disconnectWifiReleasesTheRequest() {
        call("wifi", "connectWifi")
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        assertEquals(true, call("wifi", "disconnectWifi"))
        assertTrue(connectivity.networkCallbacks.isEmpty())
        assertNull(connectivityManager.boundNetworkForProcess)
    }

    @Test
    fun unknownCallsAreNotImplemented() {
        assertEquals("notImplemented", call("wifi", "forget"))
        assertEquals("notImplemented", bluetooth("rename"))
    }

    @Test
    fun streamSendsOnlyWhileListenedTo() {
        // Only the call between listen and cancel reaches the recorder; the calls before and after
        // send nothing.
        bluetooth("setWifi")
        assertTrue(events.received.isEmpty())
        listen()
        bluetooth("setWifi")
        messenger.cancel("tholz.com.br/bluetoothStream", null)
        bluetooth("setWifi")
        assertEquals(listOf(error("SET_WIFI_DATA_FAILED")), events.received)
    }

    @Test
    fun registerListenerSubscribesOnce() {
        listen()
        // Posted before any subscriber exists, this event reaches no one; the second
        // registerListener adds no second subscription, so the later post gives exactly one
        // connected event.
        EventBus.getDefault().post(DeviceConnectionEvent(ESPConstants.EVENT_DEVICE_CONNECTED))
        assertNull(bluetooth("registerListener"))
        bluetooth("registerListener")
        EventBus.getDefault().post(DeviceConnectionEvent(ESPConstants.EVENT_DEVICE_CONNECTED))
        idle()
        assertEquals(listOf(connectedEvent), events.received)
    }

    @Test
    fun bluetoothConnectChoosesTheStrongestTholzDeviceByItsFirstSighting() {
        // THOLZ_2 is first seen at -90 before the scan and again at -20 during it, yet its first
        // sighting counts, so THOLZ_3 at -60 wins; LAMP at -10 is not a THOLZ device and is passed
        // over.
        bluetoothOn()
        advertise("THOLZ_2", -90, "00:00:00:00:00:02")
        val strongest = advertise("THOLZ_3", -60, "00:00:00:00:00:03")
        advertise("LAMP", -10, "00:00:00:00:00:04")
        assertNull(bluetooth("bluetoothConnect"))
        advertise("THOLZ_2", -20, "00:00:00:00:00:02", duringScan = true)
        scanOver()
        assertSame(strongest, ESPProvisionManager.getInstance(activity).espDevice.bluetoothDevice)
        accept(strongest)
        assertEquals(listOf(connectedEvent), events.received)
    }

    @Test
    fun bluetoothConnectReportsWhyNoDeviceWasConnected() {
        listen()
        // Three failures in turn: before Bluetooth is on the scan cannot start
        // (START_SCAN_FAILED), a scan that ends with no device gives devices false, and a scan
        // that fails gives SCAN_DEVICE_FAILED.
        bluetooth("bluetoothConnect")
        nothingFound()
        bluetooth("bluetoothConnect")
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        idle()
        assertEquals(listOf(error("START_SCAN_FAILED"), mapOf("devices" to false), error("SCAN_DEVICE_FAILED")), events.received)
    }

    @Test
    fun failedTriesReconnectTwiceThenReportDisconnect() {
        bluetoothOn()
        val device = advertise("THOLZ_1", -50, "00:00:00:00:00:01")
        bluetooth("bluetoothConnect")
        scanOver()
        // The first two failures each open a new connection without any event; the third gives up
        // and reports DISCONNECT, leaving three GATTs.
        repeat(3) {
            assertTrue(events.received.isEmpty())
            gatt(device).let { shadowOf(it).gattCallback.onConnectionStateChange(it, BluetoothGatt.GATT_FAILURE, 0) }
            idle()
        }
        assertEquals(3, shadowOf(device).bluetoothGatts.size)
        assertEquals(listOf(error("DISCONNECT")), events.received)
    }

    @Test
    fun bluetoothConnectUnbondsEarlierTholzDevices() {
        connected()
        // Four bonded devices at 00:00:00:00:01:00 to 01:03; gattConnected is only GATT-connected,
        // bonded and other are only in the bonded set, and nameless is in both.
        val (gattConnected, bonded, other, nameless) = listOf("THOLZ_8", "THOLZ_9", "SPEAKER", null).mapIndexed { i, name ->
            adapter.getRemoteDevice("00:00:00:00:01:0$i").also {
                shadowOf(it).setName(name)
                shadowOf(it).setCreatedBond(true)
                shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
            }
        }
        listOf(gattConnected, nameless).forEach { shadowOf(activity.getSystemService(AndroidBluetoothManager::class.java))
            .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, it) }
        shadowOf(adapter).setBondedDevices(setOf(bonded, other, nameless))
        // Only the THOLZ-named devices lose their bond, whether found GATT-connected or bonded;
        // SPEAKER and the nameless device keep theirs, and nothing is sent on the stream.
        assertNull(bluetooth("bluetoothConnect"))
        assertEquals(listOf(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDED),
            listOf(gattConnected.bondState, bonded.bondState, other.bondState, nameless.bondState))
        assertTrue(events.received.isEmpty())
    }

    @Test
    fun bluetoothDisconnectUnbondsAndReportsDisconnect() {
        val device = connected()
        shadowOf(device).setCreatedBond(true)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        assertNull(bluetooth("bluetoothDisconnect"))
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
        assertEquals(listOf(error("DISCONNECT")), events.received)
    }

    @Test
    fun scanWifiListsTheDevicesNetworks() {
        nothingFound()
        // Without a connected device the scan fails with WIFI_SCAN; once connected, each network
        // is listed with its SSID, RSSI and security code, 3 for WPA2.
        bluetooth("scanWifi")
        assertEquals(listOf(mapOf("devices" to false), error("WIFI_SCAN")), events.received)
        connected()
        network("Casa", "[WPA2-PSK-CCMP]")
        assertNull(bluetooth("scanWifi"))
        assertEquals(listOf(mapOf("listWifi" to listOf(mapOf("SSID" to "Casa", "RSSI" to -40, "AUTH" to 3)))), events.received)
    }

    @Test
    fun setWifiReportsEachProvisionStatus() {
        nothingFound()
        bluetooth("setWifi", "name" to "Casa", "password" to "segredo123")
        assertEquals(listOf(mapOf("devices" to false), status(0)), events.received)
        connected()
        network("Casa", "[WPA2-PSK-CCMP]")
        // A good password gives 1, 3 and 5; "1234" is under the 8 characters a WPA2 network needs,
        // so AUTH_FAILED; "Vizinho" is not in the scan list, so NETWORK_NOT_FOUND; no password at
        // all gives SET_WIFI_DATA_FAILED.
        bluetooth("setWifi", "name" to "Casa", "password" to "segredo123")
        bluetooth("setWifi", "name" to "Casa", "password" to "1234")
        bluetooth("setWifi", "name" to "Vizinho", "password" to "segredo123")
        bluetooth("setWifi", "name" to "Casa")
        // The library's own failure, which gives no reason.
        BluetoothManager(activity, ESPProvisionManager.getInstance(activity)).apply { onListen(null, events) }.onProvisioningFailed(null)
        idle()
        assertEquals(listOf(status(1), status(3), status(5),
            status(1), status(3), mapOf("provisionStatus" to 6, "reason" to "AUTH_FAILED"),
            status(1), status(3), mapOf("provisionStatus" to 6, "reason" to "NETWORK_NOT_FOUND"),
            error("SET_WIFI_DATA_FAILED"), mapOf("provisionStatus" to 6, "reason" to "UNKNOWN")), events.received)
    }

    @Test
    fun sendDataToEndPointRepliesWithoutTheLastCharacter() {
        connected()
        // The device answers the message followed by one extra byte, and the event is "liga", so
        // that byte is dropped; without endPoint the call fails with SEND_DATA_FAILED.
        assertNull(bluetooth("sendDataToEndPoint", "endPoint" to "custom-data", "message" to "liga"))
        bluetooth("sendDataToEndPoint", "message" to "liga")
        assertEquals(listOf("liga", error("SEND_DATA_FAILED")), events.received)
    }

    @Test
    fun pluginServesItsChannelsWhileAttached() {
        val engineMessenger = BinaryMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(engineMessenger)
        val plugin = BluetoothManager(activity, ESPProvisionManager.getInstance(activity))
        // While attached, the plugin handles the bluetooth channel on this messenger; after
        // detaching, the same call finds no handler and reads notImplemented.
        plugin.onAttachedToEngine(binding)
        engineMessenger.listen("tholz.com.br/bluetoothStream", null, events)
        assertNull(call("bluetooth", "setWifi", on = engineMessenger))
        assertEquals(listOf(error("SET_WIFI_DATA_FAILED")), events.received)
        plugin.onDetachedFromEngine(binding)
        assertEquals("notImplemented", call("bluetooth", "setWifi", on = engineMessenger))
    }

    @Test
    fun eventSinkOnMainPostsToTheMainLooper() {
        // The wrapper posts each call to the main looper, so nothing arrives before idle; wrapping
        // it again returns the same wrapper, and a wrapper around null drops what it gets.
        val sink = events.onMain()
        assertSame(sink, sink.onMain())
        sink.success(1)
        sink.error("E", null, null)
        sink.endOfStream()
        assertTrue(events.received.isEmpty())
        EventSinkOnMain(null).success(2)
        idle()
        assertEquals(listOf(1, "error:E", "end"), events.received)
    }
}
