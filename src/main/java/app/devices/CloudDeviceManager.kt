/*
 * Keeps an in-memory list of the user's cloud devices and brings it in step with the devices
 * stored locally as associated, through the Nimbus api. checkForNewUpdatedDevices is the sync
 * path. It fetches the cloud list and compares it by serial number with the associated devices,
 * then renames cloud devices whose names differ and creates those missing from the cloud. Each
 * created device then gets three default buttons, and it is deleted again if that fails. Every
 * request is asynchronous with its own callback class: success handlers edit or replace
 * cachedDevices, while failure handlers mostly only log. Delete and update both end by refetching
 * the full list.
 */
package app.devices

import android.util.Log

import api.NimbusApiClient

import com.dortefen.homelink.connect.model.app.AssociatedDeviceItem
import com.dortefen.homelink.connect.model.nimbus.Button
import com.dortefen.homelink.connect.model.nimbus.CloudDevice
import com.dortefen.homelink.connect.model.nimbus.request.CreateButtonRequest
import com.dortefen.homelink.connect.model.nimbus.request.CreateCloudDeviceRequest
import com.dortefen.homelink.connect.model.nimbus.request.UpdateCloudDeviceRequest
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope

import retrofit2.Response

import nimbus.NimbusCall

import resources.DeviceUtils

/**
 * CloudDeviceManager
 * Handles CRUD management of Existing and network calls to update cloud devices
 * utilizes discovered associated devices for new cloud device creation and updates
 */

object CloudDeviceManager {
    val instance get() = this
    private val tag = "ProfileManager"
    /**
     * Shared cache of cloud devices. Fetch and sync replies replace it with a new list, while
     * create, update and delete replies edit it in place.
     */
    private var cachedDevices = mutableListOf<CloudDevice>()
    /**
     * Returns whatever list cachedDevices holds when called. A caller keeping that list sees later
     * in-place edits, but not a later replacement by a fetch.
     */
    val deviceList get() = cachedDevices

    /**
     * Used once per creation request. On success the device's default buttons are requested and
     * the device is added to the cache right away, before those buttons exist. Failures are only
     * logged.
     */
    private class CreateDevicesCallback : NimbusCall.Callback<NimbusResponseEnvelope<CloudDevice>> {
        override fun onNetworkFailure(e: Throwable) {
            Log.e(tag, "createCloudDevices.Network Error: $e")
        }

        override fun onSuccess(
            response: Response<NimbusResponseEnvelope<CloudDevice>>,
            data: NimbusResponseEnvelope<CloudDevice>
        ) {
            addNewDeviceButtons(data.data)
            cachedDevices.add(data.data)
        }

        override fun onError(
            response: Response<NimbusResponseEnvelope<CloudDevice>>,
            errorResponse: NimbusErrorEnvelope
        ) {
            Log.e(tag, "createCloudDevices.Client Error: $errorResponse")
        }

        override fun onServerError(response: Response<*>) {
            Log.e(tag, "createCloudDevices.Server Error: $response")
        }

        override fun onFailure(e: Throwable) {
            Log.e(tag, "createCloudDevices.Unexpected Error: $e")
        }
    }

    /**
     * On success the server's list replaces the whole cache; on any failure the previous cache
     * stays.
     */
    private class FetchDevicesCallback : NimbusCall.Callback<NimbusResponseEnvelope<List<CloudDevice>>> {
        override fun onNetworkFailure(e: Throwable) {
            Log.e(tag, "fetchCloudDevices.Network Error: $e")
        }

        override fun onSuccess(
            response: Response<NimbusResponseEnvelope<List<CloudDevice>>>,
            data: NimbusResponseEnvelope<List<CloudDevice>>
        ) {
            cachedDevices = data.data.toMutableList()
        }

        override fun onError(
            response: Response<NimbusResponseEnvelope<List<CloudDevice>>>,
            errorResponse: NimbusErrorEnvelope
        ) {
            Log.e(tag, "fetchCloudDevices.Client Error: $errorResponse")
        }

        override fun onServerError(response: Response<*>) {
            Log.e(tag, "fetchCloudDevices.Server Error: $response")
        }

        override fun onFailure(e: Throwable) {
            Log.e(tag, "fetchCloudDevices.Unexpected Error: $e")
        }
    }

    private class CheckUpdatesCallback : NimbusCall.Callback<NimbusResponseEnvelope<List<CloudDevice>>> {
        override fun onNetworkFailure(e: Throwable) {
            Log.e(tag, "checkForNewUpdatedDevices.Network Error: $e")
        }

        override
        fun onSuccess(
            response: Response<NimbusResponseEnvelope<List<CloudDevice>>>,
            data: NimbusResponseEnvelope<List<CloudDevice>>
        ) {
            val missingDevices = ArrayList<AssociatedDeviceItem>()
            cachedDevices = data.data.toMutableList()
            val associatedDevices = DeviceUtils.loadAssociatedDevices()
            // When no associated devices are stored, the method stops here with the cache already
            // replaced, so nothing is created or renamed.
            val devices = associatedDevices?.associatedDevices ?: return
            // With an empty cloud list, every associated device is created in one batch.
            if (cachedDevices.isEmpty()) {
                if (devices.isNotEmpty()) {
                    createCloudDevices(devices)
                }
            } else {
                // Matching uses the serial number alone, and find takes the first cloud device
                // with that serial. Example: the cloud holds A named Garage, and B; local holds A
                // named Gate, and C. A is renamed to Gate, C is created, and B stays, since
                // unmatched cloud devices are never removed here.
                for (device in devices) {
                    val match = cachedDevices.find { it.serialNumber == device.serialNumber }
                    if (match != null) {
                        if (match.name != device.name) {
                            updateCloudDevice(match, device.name)
                        }
                    } else {
                        missingDevices.add(device)
                    }
                }
                // Missing devices are created only after the loop, so the renames above are
                // already enqueued by then.
                if (missingDevices.isNotEmpty()) {
                    createCloudDevices(missingDevices)
                }
            }
        }

        override fun onError(
            response: Response<NimbusResponseEnvelope<List<CloudDevice>>>,
            errorResponse: NimbusErrorEnvelope
        ) {
            Log.e(tag, "checkForNewUpdatedDevices.Client Error: $errorResponse")
        }

        override fun onServerError(response: Response<*>) {
            Log.e(tag, "checkForNewUpdatedDevices.Server Error: $response")
        }

        override fun onFailure(e: Throwable) {
            Log.e(tag, "checkForNewUpdatedDevices.Unexpected Error $e")
        }
    }

    /**
     * A device whose buttons could not be made is deleted again, so that the next sync check finds
     * it missing and creates it with its buttons.
     */
    private class AddButtonsCallback(val device: CloudDevice) : NimbusCall.Callback<NimbusResponseEnvelope<List<Button>>> {
        override fun onError(
            response: Response<NimbusResponseEnvelope<List<Button>>>,
            errorResponse: NimbusErrorEnvelope
        ) {
            Log.e(tag, "addNewDeviceButtons.Client Error: $errorResponse")
            deleteCloudDevice(device)
        }

        override fun onServerError(response: Response<*>) {
            Log.e(tag, "addNewDeviceButtons.Server Error: $response")
            deleteCloudDevice(device)
        }

        override fun onFailure(e: Throwable) {
            Log.e(tag, "addNewDeviceButtons.Unexpected Error: $e")
            deleteCloudDevice(device)
        }

        override fun onNetworkFailure(e: Throwable) {
            Log.e(tag, "addNewDeviceButtons.Network Error: $e")
            deleteCloudDevice(device)
        }

        /**
         * The returned buttons are not stored, and the cached device stays as it was when it was
         * created.
         */
        override fun onSuccess(
            response: Response<NimbusResponseEnvelope<List<Button>>>,
            data: NimbusResponseEnvelope<List<Button>>
        ) {
            Log.i(tag, "created buttons")
        }
    }

    /**
     * On success the returned device is removed from the cache, matched by CloudDevice equality,
     * and the full list is fetched again, which later replaces the cache. Failures leave the cache
     * as it is.
     */
    private class DeleteDeviceCallback() : NimbusCall.Callback<NimbusResponseEnvelope<CloudDevice>> {
        override fun onNetworkFailure(e: Throwable) {
            Log.e(tag, "deleteCloudDevice.Network Error: $e")
        }

        override fun onSuccess(
            response: Response<NimbusResponseEnvelope<CloudDevice>>,
            data: NimbusResponseEnvelope<CloudDevice>
        ) {
            cachedDevices.remove(data.data)
            fetchCloudDevices()
        }

        override fun onError(
            response: Response<NimbusResponseEnvelope<CloudDevice>>,
            errorResponse: NimbusErrorEnvelope
        ) {
            Log.e(tag, "deleteCloudDevice.Client Error: $errorResponse")
        }

        override fun onServerError(response: Response<*>) {
            Log.e(tag, "deleteCloudDevice.Server Error: $response")
        }

        override fun onFailure(e: Throwable) {
            Log.e(tag, "deleteCloudDevice.Unexpected Error: $e")
        }
    }

    /**
     * Holds the device as it was before the rename, so its cached copy can be swapped for the
     * server's updated one.
     */
    private class UpdateDeviceCallback(val device: CloudDevice) :
        NimbusCall.Callback<NimbusResponseEnvelope<CloudDevice>> {

        override fun onNetworkFailure(e: Throwable) {
            Log.e(tag, "updateCloudDevice.Network Error: $e")
        }

        override fun onSuccess(
            response: Response<NimbusResponseEnvelope<CloudDevice>>,
            data: NimbusResponseEnvelope<CloudDevice>
        ) {
            cachedDevices.remove(device)
            cachedDevices.add(data.data)
            // The refetch replaces the whole cache when it returns, so the swap above only lasts
            // until then.
            fetchCloudDevices()
        }

        override fun onError(
            response: Response<NimbusResponseEnvelope<CloudDevice>>,
            errorResponse: NimbusErrorEnvelope
        ) {
            Log.e(tag, "updateCloudDevice.Client Error: $errorResponse")
        }

        override fun onServerError(response: Response<*>) {
            Log.e(tag, "updateCloudDevice.Server Error: $response")
        }

        override fun onFailure(e: Throwable) {
            Log.e(tag, "updateCloudDevice.Unexpected Error: $e")
        }
    }

    /**
     * Requests three HomeLink buttons, Button 1 to Button 3 at indices 0 to 2, for a device the
     * cloud has just created. AddButtonsCallback handles the reply.
     */
    fun addNewDeviceButtons(device: CloudDevice) {
        val request = listOf(
            CreateButtonRequest("Button 1", Button.Type.HomeLink, 0),
            CreateButtonRequest("Button 2", Button.Type.HomeLink, 1),
            CreateButtonRequest("Button 3", Button.Type.HomeLink, 2)
        )
        NimbusApiClient.api.createButtons(device.id, request).enqueue(AddButtonsCallback(device))
    }

    /**
     * Does nothing when the session is not connected. Otherwise the comparison runs in
     * CheckUpdatesCallback when the device list arrives.
     */
    fun checkForNewUpdatedDevices() {
        if (SessionState.isConnected()) {
            NimbusApiClient.api.listDevices().enqueue(CheckUpdatesCallback())
        }
    }

    /**
     * Only clears the selection kept by DeviceSelection; the cache is not touched.
     */
    fun clearSelectedDevice() {
        DeviceSelection.setSelectedDevice(null)
    }

    /**
     * Sends one create request per item without checking the cache for duplicates, and an empty
     * list sends nothing. Each reply is handled on its own, so devices may enter the cache in any
     * order.
     */
    fun createCloudDevices(
        devices: ArrayList<AssociatedDeviceItem>
    ) {
        for (i in devices) {
            val request =
                CreateCloudDeviceRequest(i.name, i.serialNumber, i.deviceModel)
            NimbusApiClient.api.createDevice(request).enqueue(CreateDevicesCallback())
        }
    }

    fun deleteCloudDevice(
        cloudDevice: CloudDevice
    ) {
        // The cache changes only when the delete succeeds, in DeleteDeviceCallback.
        NimbusApiClient.api.deleteDevice(cloudDevice.id).enqueue(DeleteDeviceCallback())
    }

    /**
     * Send get devices network call to the server
     */
    fun fetchCloudDevices() {
        // Each call enqueues a new request. If several are in flight, the last success to arrive
        // decides the cache contents.
        NimbusApiClient.api.listDevices().enqueue(FetchDevicesCallback())
    }

    /**
     * Updated the mapped device
     */

    fun updateCloudDevice(cloudDevice: CloudDevice, newName: String) {
        // Only the new name is sent, and the id addresses the cloud device.
        val request = UpdateCloudDeviceRequest(newName)
        NimbusApiClient.api.updateDevice(cloudDevice.id, request).enqueue(UpdateDeviceCallback(cloudDevice))
    }
}
