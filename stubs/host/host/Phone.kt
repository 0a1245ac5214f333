/*
 * The phone around the app on the host (Robolectric): its Bluetooth radio, location, the runtime
 * permissions its user grants, and what Android does that Robolectric only records: it starts the
 * app's services (startService/startForegroundService/stopService; stopSelf ends one), and it
 * broadcasts ACTION_STATE_CHANGED when the radio is turned on or off.
 */
package host

import android.Manifest
import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

object Phone {
    /** What the app asks its user for. */
    val permissions = listOf(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS
    )

    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val services = HashMap<String, ServiceController<Service>>()
    private var startId = 0
    private var radio = BluetoothAdapter.STATE_OFF

    /** Call before App.start(): Bluetooth on or off, location on, every permission granted but [denied]. */
    fun setUp(bluetoothOn: Boolean = true, vararg denied: String) {
        shadowOf(adapter).setState(if (bluetoothOn) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
        radio = adapter.state
        shadowOf(app).grantPermissions(*permissions.filter { it !in denied }.toTypedArray())
        if (denied.isNotEmpty()) shadowOf(app).denyPermissions(*denied)
        shadowOf(app.getSystemService(LocationManager::class.java)!!).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        Looper.getMainLooper().queue.addIdleHandler { act(); true }
        // Frames follow the clock: unpaused, Robolectric advances the clock for each frame itself,
        // so a screen with an endless animation (the mirror search) never lets the looper idle.
        ShadowChoreographer.setPaused(true)
    }

    /**
     * The user answers the permission dialog the app opened over [activity]: the activity is paused
     * under the dialog, gets the answer, and resumes.
     */
    fun answerPermissions(activity: Activity, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: throw AssertionError("No permission was asked for")
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(activity)
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions) else shadowOf(app).denyPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, activity, "performResume",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false), ReflectionHelpers.ClassParameter.from(String::class.java, "permission answered"))
    }

    /** Runs on the main looper whenever it falls idle. */
    private fun act() {
        val state = adapter.state
        if (state != radio) {
            val previous = radio
            radio = state
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
        val recorded = shadowOf(app)
        while (true) start(recorded.nextStartedService ?: break)
        while (true) services.remove(recorded.nextStoppedService?.component?.className ?: break)?.destroy()
    }

    private fun start(intent: Intent) {
        val name = intent.component?.className ?: return
        val running = services[name]
        val service = if (running != null) {
            running.get().apply { onStartCommand(intent, 0, ++startId) }
        } else {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<Service>
            Robolectric.buildService(type, intent).create().startCommand(0, ++startId).also { services[name] = it }.get()
        }
        if (shadowOf(service).isStoppedBySelf) services.remove(name)?.destroy()
    }
}
