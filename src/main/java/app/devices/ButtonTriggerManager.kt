/*
 * Sends a button trigger to the cloud api and, after each failed reply, resends it two seconds
 * later until a reply succeeds, the retries run out or an 18-second timeout reports failure.
 * trigger is the entry point; startTimedTrigger sets the per-button retry count, schedules the
 * timeout and sends the first request. Its TriggerRequestCallback passes all four failure kinds to
 * handleFailure and success straight to the caller. The timeout and retries share one main-thread
 * Handler and use the button id as token, so removing callbacks by that id stops both for that
 * button. The retryCounts map holds the retries left, or -1 once the timeout has fired.
 */
package app.devices

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import api.NimbusApiClient

import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.Button
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope

import retrofit2.Response

import nimbus.NimbusCall

import resources.StringResources

/**
 * Central logic for sending and retrying button trigger requests.
 * Sends the trigger to the cloud api, retries up to 10 times if there's a failure
 * and reports a failure once the overall timeout has passed
 */

object ButtonTriggerManager {
    private val tag = ButtonTriggerManager::class.java.simpleName
    /**
     * Runs the timeout and retries on the main thread. Every post uses the button id as its token,
     * which is what lets removeCallbacksAndMessages(button.id) drop both at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Per button id: the number of retries still allowed, counting down from 10 to 0, or -1 once
     * the timeout has fired. handleFailure and onSuccess read it to decide whether to retry,
     * report or stay silent. A new trigger overwrites the entry, and entries are never removed.
     */
    private var retryCounts = mutableMapOf<String, Int>()

    /**
     * Implemented by the caller. onStarted is called before the first request is sent, and
     * onNotConnected is called instead of sending anything.
     */
    interface TriggerCallbacks {
        fun onStarted(button: Button)
        fun onSuccess(button: Button)
        fun onFailure(button: Button)
        fun onNotConnected(button: Button)
    }

    /**
     * A new instance is created for each send, retries included. It carries the caller's callbacks
     * and button, so every reply, whatever the attempt, is checked against the same retry count.
     */
    private class TriggerRequestCallback(
        val callbacks: TriggerCallbacks,
        val button: Button,
    ) : NimbusCall.Callback<NimbusResponseEnvelope<List<Any>>> {
        /**
         * Client errors, server errors, network failures and unexpected errors all end in
         * handleFailure with a message to show; only onSuccess bypasses it.
         */
        override fun onError(
            response: Response<NimbusResponseEnvelope<List<Any>>>,
            errorResponse: NimbusErrorEnvelope
        ) {
            Log.i(tag, "ClientError")
            handleFailure(button, callbacks, errorResponse.message)
        }

        override fun onServerError(response: Response<*>) {
            Log.i(tag, "ServerError")
            val message = response.message()
            handleFailure(button, callbacks, message)
        }

        override fun onSuccess(
            response: Response<NimbusResponseEnvelope<List<Any>>>,
            data: NimbusResponseEnvelope<List<Any>>
        ) {
            Log.i(tag, "Success")
            // After the timeout has reported the failure, a late success is not reported too.
            if (retryCounts[button.id] == -1) return
            callbacks.onSuccess(button)
            // The timeout and retries were posted with button.id as their token, so this cancels them.
            handler.removeCallbacksAndMessages(button.id)
        }

        override fun onNetworkFailure(e: Throwable) {
            Log.i(tag, "NetworkError")
            handleFailure(button, callbacks, e.message.toString())
        }

        override fun onFailure(e: Throwable) {
            Log.i(tag, "UnexpectedError")
            handleFailure(button, callbacks, e.message.toString())
        }
    }

    /**
     * When the session is not connected, nothing is sent or scheduled and only onNotConnected is
     * called.
     */
    fun trigger(
        button: Button,
        callbacks: TriggerCallbacks,
    ) {
        if (SessionState.isConnected()) {
            startTimedTrigger(button, callbacks)
        } else {
            callbacks.onNotConnected(button)
        }
    }

    /**
     * Decides after each failed attempt, from the button's retry count, whether to resend, stay
     * silent or report. Example: the first failure sees 10, stores 9 and resends 2000 ms later.
     */
    private fun handleFailure(
        button: Button,
        callbacks: TriggerCallbacks,
        message: String,
    ) {
        retryCounts[button.id]?.let {
            if (it >= 1) {
                val left = it - 1
                Log.d(tag, "Retrying button trigger for button ${button.id}. Retries left: $left \n Error: $message")
                retryCounts[button.id] = left
                // The retry is posted with the button id as token, so the timeout, a success or a
                // newer trigger of the same button can remove it before it is sent.
                handler.postAtTime({ sendTriggerRequest(button, callbacks) }, button.id, SystemClock.uptimeMillis() + 2000L)
            } else if (it == -1) {
                Log.d(tag, "Retry cycle for button ${button.id} canceled by timeout.")
                retryCounts[button.id]=0
            } else {
                // Count 0 means no retries are left, so the pending timeout is removed and this
                // failure is reported with the reply's own message.
                Log.d(tag, "No retries left, cancelling timeout.")
                handler.removeCallbacksAndMessages(button.id)
                reportFailure(button,callbacks,message)
            }
        } ?: let {
            // Reached when the map has no entry for this button id; the failure is reported at
            // once, without retrying.
            Log.d(tag, "No retries exist, cancelling timeout.")
            handler.removeCallbacksAndMessages(button.id)
            reportFailure(button,callbacks,message)
        }
    }

    /**
     * Shows the message as a toast through the app instance, then calls the caller's onFailure.
     */
    private fun reportFailure(button: Button, callbacks: TriggerCallbacks, message: String){
        Log.d(tag, "Button ${button.index} trigger failed, reporting...")
        ConnectDialogs.showToastOnUiThread(HomeLinkConnectApp.getInstance(), message)
        callbacks.onFailure(button)
    }

    private fun startTimedTrigger(
        button: Button,
        callbacks: TriggerCallbacks,
    ) {
        // total time budget for retries + final failure
        val timeoutMs = 18000L
        // An earlier trigger of this button still retrying gives way: its timeout and queued retry go.
        handler.removeCallbacksAndMessages(button.id)
        // Ten retries are allowed, so one trigger sends at most eleven requests.
        retryCounts[button.id] = 10
        // The timeout fires 18000 ms after the start unless it is removed by the button id token.
        // Setting -1 first makes later replies be ignored by onSuccess and by handleFailure.
        handler.postAtTime({
            Log.d(tag, "Trigger retry timeout occurred after $timeoutMs ms.")
            retryCounts[button.id] = -1
            // A retry already queued is not sent.
            handler.removeCallbacksAndMessages(button.id)
            reportFailure(button, callbacks, StringResources.getString(R.string.button_trigger_took_too_long))
        }, button.id, SystemClock.uptimeMillis() + timeoutMs)

        // The timeout is already armed when onStarted runs, and the first request goes out right
        // after.
        callbacks.onStarted(button)
        sendTriggerRequest(button, callbacks)
    }


    /**
     * Every attempt, whether first or retry, makes the same api call for the button's device id
     * and button id.
     */
    private fun sendTriggerRequest(
        button: Button,
        callbacks: TriggerCallbacks,
    ) {
        NimbusApiClient.api.triggerButton(button.deviceId, button.id).enqueue(
            TriggerRequestCallback(callbacks, button)
        )
    }
}
