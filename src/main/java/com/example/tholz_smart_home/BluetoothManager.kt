/*
 * Bridges a Flutter app to the Espressif provisioning library for BLE devices whose names start
 * with THOLZ. Method-channel calls from Dart start a scan and connection, list or set Wi-Fi, or
 * send data to a custom endpoint. Each call returns at once, and its outcome arrives later as an
 * event pushed through the event channel. Library callbacks and EventBus connection events all end
 * in eventSinkMain, which posts them onto the main thread. registerListener must run before
 * connecting for onEvent to receive connection events, and bluetoothConnect must run before the
 * Wi-Fi and endpoint calls, which use the device it creates.
 */
package com.example.tholz_smart_home

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import com.espressif.provisioning.DeviceConnectionEvent
import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.WiFiAccessPoint
import com.espressif.provisioning.listeners.BleScanListener
import com.espressif.provisioning.listeners.ProvisionListener
import com.espressif.provisioning.listeners.ResponseListener
import com.espressif.provisioning.listeners.WiFiScanListener
import com.example.ble.models.BleDevice
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BluetoothManager(
    private val context: Context,
    var provisionManager: ESPProvisionManager
) :
    FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, BleScanListener, ResponseListener,
    WiFiScanListener,
    ProvisionListener {
    private lateinit var channel: MethodChannel
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Starts out wrapping the still-null sink, so events sent before onListen are dropped;
     * onListen replaces it with a wrapper around the live sink.
     */
    private var eventSinkMain: EventSinkOnMain = EventSinkOnMain(eventSink)

    private var messageChannel: EventChannel? = null

    /**
     * deviceList and bluetoothDevices are filled together by onPeripheralFound: the list holds
     * each found device with its RSSI, and the map gives its service UUID for connectBLEDevice and
     * also serves as the duplicate check.
     */
    private var deviceList = ArrayList<BleDevice>()
    private var bluetoothDevices: HashMap<BluetoothDevice, String> = HashMap<BluetoothDevice, String>()
    /**
     * Stays true until a connection succeeds; only while it is true do failures and drops trigger
     * a reconnect to the chosen device.
     */
    private var firstConnection: Boolean = true
    /**
     * Counts reconnect attempts since the last scan or successful connection; once it reaches 2,
     * further failures report DISCONNECT instead of retrying.
     */
    private var counterFailed: Int = 0

    /**
     * True until scanCompleted runs, so onEvent ignores disconnect events in that window, such as
     * the ones caused by bluetoothConnect tearing down an earlier link.
     */
    private var alredyConnected = true

    // BLUETOOTH
    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
        this.eventSink = eventSink
        // Wrapped so that callbacks arriving on library threads reach Flutter on the main thread,
        // where the event sink must be used.
        eventSinkMain = EventSinkOnMain(eventSink!!)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        messageChannel = null
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "tholz.com.br/bluetooth")
        channel.setMethodCallHandler(this)
        messageChannel = EventChannel(flutterPluginBinding.binaryMessenger, "tholz.com.br/bluetoothStream")
            .also { it.setStreamHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Balances the registration done by the registerListener call.
        EventBus.getDefault().unregister(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "scanWifi" -> {
                // The results arrive in onWifiListReceived or onWiFiScanFailed.
                provisionManager.espDevice.scanNetworks(this)
            }
            "setWifi" -> {
                // A missing argument throws at !! and is reported as SET_WIFI_DATA_FAILED;
                // otherwise the outcome arrives through the provisionStatus callbacks.
                try {
                    val name = call.argument<String>("name")!!
                    val password = call.argument<String>("password")!!
                    provisionManager.espDevice.provision(name, password, this)
                } catch (e: Exception) {
                    eventSinkMain.success(mapOf("error" to "SET_WIFI_DATA_FAILED"))
                }
            }
            "sendDataToEndPoint" -> {
                try {
                    // The message is sent as its bytes in the platform default charset, and the
                    // device's reply arrives in onSuccess.
                    val dataInBytes: ByteArray = call.argument<String>("message")!!.toByteArray()
                    val endpoint = call.argument<String>("endPoint")!!
                    provisionManager.espDevice.sendDataToCustomEndPoint(endpoint, dataInBytes, this)
                } catch (e: Exception) {
                    eventSinkMain.success(mapOf("error" to "SEND_DATA_FAILED"))
                }
            }
            "bluetoothConnect" -> {
                // Fresh collections, so that scanCompleted cannot choose a device found by an
                // earlier scan.
                deviceList = ArrayList<BleDevice>()
                bluetoothDevices = HashMap<BluetoothDevice, String>()


                // Android's own BluetoothManager is fully qualified because this class shares its
                // name.
                val bluetoothManager =
                    context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager
                val devices =
                    bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
                // Any THOLZ device still connected over GATT is unbonded and disconnected before
                // scanning, so the new scan starts with no link.
                if (devices.isNotEmpty()) {
                    for (device in devices) {
                        val deviceName = device.name
                        if (deviceName?.startsWith("THOLZ") == true) {
                            // Set first so that the reflective removeBond call below acts on this
                            // device.
                            provisionManager.espDevice.bluetoothDevice = device

                            try {
                                // removeBond is not in the public BluetoothDevice API, so it is
                                // looked up by reflection; any failure is only logged.
                                val m = provisionManager.espDevice.bluetoothDevice.javaClass.getMethod("removeBond")
                                m.invoke(provisionManager.espDevice.bluetoothDevice)
                            } catch (e: Exception) {
                                println("Removing bond has been failed. ${e.message}")
                            }
                            provisionManager.espDevice.disconnectDevice()
                            alredyConnected = true
                        }
                    }
                }

                val pairedDevices = bluetoothManager.getAdapter().getBondedDevices()
                if (pairedDevices.isNotEmpty()) {
                    for (device in pairedDevices) {
                        // Remove the bond of every paired THOLZ device
                        val deviceName = device.name
                        if (deviceName?.startsWith("THOLZ") == true) {
                            try {
                                val m = device.javaClass.getMethod("removeBond")
                                m.invoke(device)
                            } catch (e: Exception) {
                                println("Removing bond has been failed. ${e.message}")
                            }
                        }
                    }
                }

                // The device is recreated before the scan, so scanCompleted and the later Wi-Fi
                // calls use the new object with BLE transport and Security 1.
                provisionManager.createESPDevice(
                    ESPConstants.TransportType.TRANSPORT_BLE,
                    ESPConstants.SecurityType.SECURITY_1
                )
                // Only advertisers matching THOLZ are reported to onPeripheralFound, and
                // scanCompleted follows.
                provisionManager.searchBleEspDevices("THOLZ", this)

                // Reset here so that the connection attempts the scan leads to start with a full
                // retry budget.
                firstConnection = true
                counterFailed = 0
            }
            "bluetoothDisconnect" -> {
                try {
                    // Drops the bond before disconnecting, in the same way bluetoothConnect does.
                    val m = provisionManager.espDevice.bluetoothDevice.javaClass.getMethod("removeBond")
                    m.invoke(provisionManager.espDevice.bluetoothDevice)
                } catch (e: Exception) {
                    println("Removing bond has been failed. ${e.message}")
                }
                provisionManager.espDevice.disconnectDevice()
            }
            "registerListener" -> {
                // EventBus rejects a second registration of the same subscriber, so the check
                // comes first; without registration onEvent receives no connection events.
                if (!EventBus.getDefault().isRegistered(this)) {
                    try {
                        EventBus.getDefault().register(this)
                    } catch (e: Exception) {
                        println(e)
                    }
                }
            }
            else -> {
                // Returning here skips the shared success reply below, so an unknown method is
                // answered only once.
                result.notImplemented()
                return
            }
        }
        // Each handled call is answered once its request is handed on; outcomes come as events.
        result.success(null)
    }

    override fun scanStartFailed() {
        eventSinkMain.success(mapOf("error" to "START_SCAN_FAILED"))
    }

    override fun onPeripheralFound(device: BluetoothDevice, scanResult: ScanResult) {
        var serviceUUID = ""
        // Assumes a scan record is present, and keeps the first advertised service UUID, if there
        // is one, for connecting later.
        val scanRecord = scanResult.scanRecord!!
        if (scanRecord.serviceUuids != null) {
            if (scanRecord.serviceUuids.size > 0) {
                serviceUUID = scanRecord.serviceUuids[0].toString()
            }
        }

        val txPowerLevel = scanRecord.txPowerLevel

        // A device reported again during the same scan keeps the name, RSSI and UUID it was first
        // seen with.
        if (!bluetoothDevices.containsKey(device)) {
            val bleDevice = BleDevice()
            bleDevice.name = scanRecord.deviceName
            bleDevice.bluetoothDevice = device
            bleDevice.rssi = scanResult.rssi
            bluetoothDevices[device] = serviceUUID
            deviceList.add(bleDevice)
        }
    }

    override fun scanCompleted() {
        alredyConnected = false
        if (deviceList.isNotEmpty()) {
            // The ascending sort puts the strongest signal last: RSSIs -80, -60 and -70 sort to
            // -80, -70, -60, so the -60 device is connected.
            deviceList.sortBy { device -> device.rssi }
            val device = deviceList[deviceList.lastIndex]
            val serviceUuid = bluetoothDevices[device.bluetoothDevice]
            provisionManager.espDevice.connectBLEDevice(device.bluetoothDevice, serviceUuid)
            // Also stored on espDevice, so bluetoothDisconnect can unbond this device later.
            provisionManager.espDevice.bluetoothDevice = device.bluetoothDevice
            provisionManager.espDevice.proofOfPossession = "YOUR_PROOF_OF_POSSESSION"
        } else {
            // No THOLZ device was found, so Flutter gets devices=false and no connection is tried.
            eventSinkMain.success(mapOf("devices" to false))
        }
    }

    /**
     * Serves both BleScanListener and ResponseListener, which declare the same signature, so a
     * failed scan and a failed endpoint send both report SCAN_DEVICE_FAILED.
     */
    override fun onFailure(e: java.lang.Exception?) {
        eventSinkMain.success(mapOf("error" to "SCAN_DEVICE_FAILED"))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeviceConnectionEvent) {
        // A success clears the retry state, so later failures no longer reconnect.
        if (event.eventType == ESPConstants.EVENT_DEVICE_CONNECTED) {
            println("CONNECT")
            firstConnection = false
            counterFailed = 0
            eventSinkMain.success(mapOf("connected" to true))
        } else if (event.eventType == ESPConstants.EVENT_DEVICE_CONNECTION_FAILED) {
            println("FALHOU")
            // With a budget of two, the first and second failures reconnect and raise
            // counterFailed to 1 and then 2; the third finds 2 and reports DISCONNECT. After a
            // success, failures only count up without reconnecting.
            if (counterFailed < 2) {
                counterFailed++
                if (firstConnection) {
                    // Reuses the device picked by scanCompleted, which holds the strongest signal
                    // after its sort.
                    val device = deviceList[deviceList.lastIndex]
                    val serviceUuid = bluetoothDevices[device.bluetoothDevice]
                    provisionManager.espDevice.connectBLEDevice(device.bluetoothDevice, serviceUuid)
                    provisionManager.espDevice.bluetoothDevice = device.bluetoothDevice
                    provisionManager.espDevice.proofOfPossession = "YOUR_PROOF_OF_POSSESSION"
                }
            } else {
                eventSinkMain.success(mapOf("error" to "DISCONNECT"))
            }
        } else if (event.eventType == ESPConstants.EVENT_DEVICE_DISCONNECTED) {
            println("DISCONNECT")
            // Drops before scanCompleted are ignored. Before any success, a drop reconnects like a
            // failure does; after a success it reports DISCONNECT, for at most two drops until a
            // connect or a scan resets counterFailed.
            if (!alredyConnected) {
                if (counterFailed < 2) {
                    counterFailed++
                    if (firstConnection) {
                        val device = deviceList[deviceList.lastIndex]
                        val serviceUuid = bluetoothDevices[device.bluetoothDevice]
                        provisionManager.espDevice.connectBLEDevice(device.bluetoothDevice, serviceUuid)
                        provisionManager.espDevice.bluetoothDevice = device.bluetoothDevice
                        provisionManager.espDevice.proofOfPossession = "YOUR_PROOF_OF_POSSESSION"
                    } else {
                        println("DISCONNECT 1234")
                        eventSinkMain.success(mapOf("error" to "DISCONNECT"))
                        println("DISCONNECT 5678")
                    }
                }
            }
        }
    }

    //wifi provisioning
    override fun onWifiListReceived(wifiList: java.util.ArrayList<WiFiAccessPoint>?) {
        // Each access point becomes a map with SSID, RSSI and AUTH keys, and the whole list is
        // sent as one listWifi event.
        val mapList = ArrayList<Map<String, Any>>()
        wifiList!!.forEach {
            mapList.add(mapOf(
                "SSID" to it.wifiName,
                "RSSI" to it.rssi,
                "AUTH" to it.security))
        }
        eventSinkMain.success(mapOf("listWifi" to mapList))
    }

    override fun onWiFiScanFailed(e: java.lang.Exception?) {
        eventSinkMain.success(mapOf("error" to "WIFI_SCAN"))
    }

    /**
     * provisionStatus codes sent to Flutter: 0 session failed, 1 sent, 2 send failed, 3 applied, 4
     * apply failed, 5 success, 6 failure with reason (UNKNOWN when the library gives none).
     */
    override fun createSessionFailed(e: java.lang.Exception?) {
        eventSinkMain.success(mapOf("provisionStatus" to 0))
    }

    override fun wifiConfigSent() {
        eventSinkMain.success(mapOf("provisionStatus" to 1))
    }

    override fun wifiConfigFailed(e: java.lang.Exception?) {
        eventSinkMain.success(mapOf("provisionStatus" to 2))
    }

    override fun wifiConfigApplied() {
        eventSinkMain.success(mapOf("provisionStatus" to 3))
    }

    override fun wifiConfigApplyFailed(e: java.lang.Exception?) {
        eventSinkMain.success(mapOf("provisionStatus" to 4))
    }

    override fun provisioningFailedFromDevice(failureReason: ESPConstants.ProvisionFailureReason?) {
        eventSinkMain.success(mapOf("provisionStatus" to 6, "reason" to failureReason.toString()))
    }

    override fun deviceProvisioningSuccess() {
        eventSinkMain.success(mapOf("provisionStatus" to 5))
    }

    override fun onProvisioningFailed(e: java.lang.Exception?) {
        println("DEU ERRADO final")
        eventSinkMain.success(mapOf("provisionStatus" to 6, "reason" to ESPConstants.ProvisionFailureReason.UNKNOWN.toString()))
    }

    override fun onSuccess(returnData: ByteArray?) {
        // Decoded with the platform default charset, and the last character is dropped; the text
        // is sent as a bare string rather than a map, so a 6-character reply reaches Flutter as
        // its first 5.
        val returnString = String(returnData!!)
        println("-----------------------------")
        val newString = returnString.removeRange(returnString.length - 1, returnString.length)
        println(newString)
        println("-----------------------------")
        eventSinkMain.success(newString)
    }
}

/**
 * Wraps a sink for main-thread delivery unless it is already wrapped, which avoids posting every
 * event twice.
 */
fun EventChannel.EventSink.onMain(): EventSinkOnMain =
    if (this is EventSinkOnMain) this else EventSinkOnMain(this)
