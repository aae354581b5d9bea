/*
 * Bridges a Flutter front end to Android services through four platform channels registered when
 * the engine is configured. Wi-Fi channel calls join or leave a device network whose SSID starts
 * with a fixed prefix. System-info calls report Bluetooth, location and API level states as small
 * integer codes, or open the settings screen. Bluetooth method calls and event streams both go to
 * one BluetoothManager built with the ESP provisioning manager. The Wi-Fi network callback is kept
 * in a field from a connect call until a later disconnect call releases it.
 */
package com.example.tholz_smart_home

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher
import android.provider.Settings

import androidx.core.app.ActivityCompat

import com.espressif.provisioning.ESPProvisionManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    private val CHANNEL_WIFI = "tholz.com.br/wifi"
    private val CHANNEL_SYSTEM_INFO = "tholz.com.br/systemInfo"

    private val CHANNEL_BLUETOOTH_STREAM = "tholz.com.br/bluetoothStream"
    private val CHANNEL_BLUETOOTH = "tholz.com.br/bluetooth"
    /**
     * Set only when a requested Wi-Fi network becomes available and cleared by disconnectWifi;
     * while it is non-null, the process stays bound to that network.
     */
    var currentNetworkCallback: ConnectivityManager.NetworkCallback?= null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val espProvisionManager = ESPProvisionManager.getInstance(applicationContext)

        // One object serves as both stream handler and method call handler, so both Bluetooth
        // channels share its state.
        val bluetoothManager = BluetoothManager(this, espProvisionManager)
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_BLUETOOTH_STREAM).setStreamHandler(bluetoothManager)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_BLUETOOTH).setMethodCallHandler(bluetoothManager)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_WIFI).setMethodCallHandler {
            call, result ->
            when (call.method) {
                "connectWifi" -> {
                    // Replies 0, 1 or 2 as set in connectWifi; the reply may come up to 90 seconds
                    // later from the network callback.
                    connectWifi { value ->
                        result.success(value)
                    }
                }
                "disconnectWifi" -> {
                    // Always replies true.
                    disconnectWifi { success ->
                        result.success(success)
                    }
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_SYSTEM_INFO).setMethodCallHandler {
            call, result ->
            if (call.method == "bluetoothEnabled") {

                // Replies 0 when the adapter is off, 1 when it is on, and 2 when the Bluetooth
                // permission for this API level is not granted.
                verifyEnableBluetooth { value ->
                    result.success(value)
                }

            } else if( call.method == "locationEnabled") {

                // Replies 0 when the GPS provider is off, 1 when it is on, and 2 when fine
                // location permission is not granted.
                verifyEnableLocation { value ->
                    result.success(value)
                }

            }else if( call.method == "APINumber") {

                // Raw API level, for example 29 on Android 10, which lets Dart tell whether
                // connectWifi can work.
                result.success(Build.VERSION.SDK_INT);

            }else if( call.method == "openAppSettings") {

                openAppSettings()
                // Replies at once, before the user returns from the settings screen.
                result.success(null)

            }else{
                result.notImplemented()
            }
        }
    }

    private fun connectWifi(callback: (value: Int) -> Unit) {

        // WifiNetworkSpecifier needs API 29, so older releases get 0 without any request being
        // made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            callback(0);//Android 9 or lower not implemented

        } else {
            val wifiMgr = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

            if (wifiMgr.isWifiEnabled) {

                // A prefix pattern matches any SSID that begins with this text, so any such access
                // point can satisfy the request.
                val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
                    .setSsidPattern(
                        PatternMatcher(
                            "TholzCasaInteligente_",
                            PatternMatcher.PATTERN_PREFIX
                        )
                    )
                    .build()

                // Removing the internet capability lets a local access point that has no internet
                // access satisfy the request.
                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build()

                val handler = Handler(Looper.getMainLooper())
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // With the 90000 ms timeout, the system calls onUnavailable if no match is joined
                // within 90 seconds; the callbacks run on the main thread through the handler.
                connectivityManager.requestNetwork(
                    request,
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            // Routes every socket of this process through the device network, even
                            // without internet, until disconnectWifi unbinds it.
                            connectivityManager.bindProcessToNetwork(network)
                            // Stored so that disconnectWifi can unregister this callback, which
                            // also releases the network request.
                            currentNetworkCallback = this

                            // An exception thrown while replying is caught and printed so that it
                            // does not escape the system callback.
                            try {
                                callback(1);//Wifi Connected
                            } catch (e: Exception) {
                                System.out.println("onAvailable ERROR")
                            }
                        }

                        override fun onUnavailable() {
                            try {
                                callback(0);//Failed to connect to Wifi
                            } catch (e: Exception) {
                                System.out.println("onUnavailable ERROR")
                            }
                        }

                    }, handler, 90000
                )
            }else{
                callback(2);//Wifi is not enabled
            }
        }
    }

    private fun disconnectWifi(callback: (value: Boolean) -> Unit) {

        // When no callback is stored, nothing is released, yet the reply is still true.
        this.currentNetworkCallback?.let { networkCallback ->
            val conManager = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            conManager.unregisterNetworkCallback(networkCallback)
            currentNetworkCallback = null
            conManager.bindProcessToNetwork(null)
        }

        callback(true);
    }

    private fun verifyEnableLocation(callback: (value: Int) -> Unit) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Only the GPS provider is checked, so a device with network-based location alone
            // still gets 0.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                callback(0);//Location is disabled
            } else {
                callback(1);//Location is enabled
            }
        }else{
            callback(2);//Location permission is disabled
        }
    }

    private fun verifyEnableBluetooth(callback: (value: Int) -> Unit) {
        val bluetoothManager = context.getSystemService(BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager
        val bluetoothAdapter: BluetoothAdapter = bluetoothManager.getAdapter()

        // verifyBluetoothPermission returns true when the permission is missing, so the adapter is
        // checked only when the permission is granted.
        if (!verifyBluetoothPermission()) {
            if (!bluetoothAdapter.isEnabled) {
                callback(0);//Bluetooth is disabled
            } else {
                callback(1);//Bluetooth is enabled
            }
        } else {
            callback(2);//Bluetooth permission is disabled
        }
    }

    /**
     * Returns true when the permission is not granted: BLUETOOTH_CONNECT on API 31 and later, and
     * the legacy BLUETOOTH permission below that.
     */
    private fun verifyBluetoothPermission(): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        else
            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The URI names a fixed package string rather than this app's package name read at run
        // time.
        intent.setData(Uri.parse("package:br.com.tholz.casa_inteligente"))
        // Request code 2; this class does not handle the result.
        startActivityForResult(intent,2)
    }
}
