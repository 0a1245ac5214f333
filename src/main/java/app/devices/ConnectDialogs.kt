/*
 * Keeps one long-lived dialog instance per situation (Bluetooth pairing, button training, account
 * and sign-in flows, network and server errors, loading) inside a singleton, plus snackbar and
 * toast helpers that forward to other components. The init block sets each dialog's fixed icon,
 * title, message and button labels once; each public show function then attaches fresh button
 * listeners, and sometimes per-call text, before passing the instance to showDialog. showDialog is
 * the single gate: it refuses a request while the dialog's own isShowing flag is set or while
 * suppressErrorDialogs is raised, and it raises that block itself for the network and server error
 * tags. The three button listener classes lower the block whenever a button on one of those two
 * dialogs is tapped. refreshDialogs clears isShowing flags left set on dialogs no longer attached,
 * and lifts the block when neither error dialog is attached.
 */
package app.devices

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.dialog.ConnectDialog
import app.dialog.PrimaryActionListener
import app.dialog.SecondaryActionListener
import app.dialog.TertiaryActionListener
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import resources.StringResources
import snackbar.SnackbarPresenter
import threading.runOnUiThread

/**
 * A singleton, so every screen shares the same dialog instances, the same isShowing flags and the
 * same suppressErrorDialogs block. A dialog requested from one screen can therefore refuse a
 * request made from another.
 */
@Suppress("TooManyFunctions")
object ConnectDialogs {
    /**
     * Returns the object itself, for callers that expect an instance accessor.
     */
    val instance get() = this

    /**
     * The object's simple class name, used as the logcat tag when showDialog cannot commit a
     * dialog.
     */
    private val logTag: String = javaClass.simpleName

    /**
     * Each field is one reused instance. A show call overwrites the listeners, and for some
     * dialogs the text, left by the previous call, so only the latest caller's actions are wired
     * when a button is tapped.
     */
    private val networkErrorDialog               = ConnectDialog()
    private val serverErrorDialog                = ConnectDialog()
    private val pairingWarningDialog             = ConnectDialog()
    private val bluetoothUnavailableDialog       = ConnectDialog()
    private val locationRequiredDialog           = ConnectDialog()
    private val bluetoothRequiredDialog          = ConnectDialog()
    private val bleScanTimeoutDialog             = ConnectDialog()
    private val failureToConnectDialog           = ConnectDialog()
    private val pairingConfirmationCompleteDialog = ConnectDialog()
    private val unableToConnectDialog            = ConnectDialog()
    private var removeMirrorDialog               = ConnectDialog()
    private var bleConnectionLostDialog          = ConnectDialog()
    private var bleRemoveDeviceDialog            = ConnectDialog()
    private var clearProgrammingDialog           = ConnectDialog()
    private var changeButtonTrainingDialog       = ConnectDialog()
    private var reconfirmButtonIIDialog          = ConnectDialog()
    private var finishConnectedTrainingDialog    = ConnectDialog()
    private var emailAlreadyExistsDialog         = ConnectDialog()
    private var unknownErrorDialog               = ConnectDialog()
    private var resendEmailDialog                = ConnectDialog()
    private var abortAccountCreationDialog       = ConnectDialog()
    private var emailNotVerifiedDialog           = ConnectDialog()
    private val genericDialog                    = ConnectDialog()
    private var emailSentDialog                  = ConnectDialog()
    private var accountDoesNotExistDialog        = ConnectDialog()
    private var signInFailureDialog              = ConnectDialog()
    private var signInSuccessDialog              = ConnectDialog()
    private var passwordUpdatedDialog            = ConnectDialog()
    private var signOutConfirmationDialog        = ConnectDialog()
    private var signedOutConfirmationDialog      = ConnectDialog()
    private var confirmAccountDeletionDialog     = ConnectDialog()
    private var changeNameSuccessDialog          = ConnectDialog()
    private var changeNameFailureDialog          = ConnectDialog()
    private var passwordResetSuccessDialog       = ConnectDialog()
    /**
     * Tag strings kept in fields are passed straight to showDialog. Unlike the network and server
     * error tags, they do not take part in the error block.
     */
    private var passwordResetSuccessTag          = "RESET_PASSWORD_SUCCESS_DIALOG_TAG"
    private var passwordResetFailureDialog       = ConnectDialog()
    private var passwordResetFailureTag          = "RESET_PASSWORD_FAILURE_DIALOG_TAG"
    private var changeEmailSuccessDialog         = ConnectDialog()
    private var changeEmailSuccessTag            = "CHANGE_EMAIL_SUCCESS_DIALOG_TAG"
    private var changeEmailFailureDialog         = ConnectDialog()
    private var changeEmailFailureTag            = "CHANGE_EMAIL_FAILURE_DIALOG_TAG"
    private var loadingDialog                    = ConnectDialog()
    private var loadingTag                       = "LOADING_DIALOG_TAG"

    // Set while a network or server error dialog is shown; blocks every other dialog
    private var suppressErrorDialogs = false

    /**
     * Runs once, on first access of the object. Everything set here stays fixed afterwards unless
     * a show function overwrites that property on the shared instance.
     */
    init {
        networkErrorDialog.iconRes = R.drawable.error_modal_icon
        networkErrorDialog.title = StringResources.getString(R.string.network_connection_error_modal_title)
        networkErrorDialog.message = StringResources.getString(R.string.network_connection_error_modal_text_1)
        // A second paragraph given as a spannable, in addition to the plain message above.
        networkErrorDialog.secondaryMessageSpannable = StringResources.getSpannable(R.string.network_connection_error_modal_text_2)
        networkErrorDialog.shouldShowDoNotShowAgain(false)

        serverErrorDialog.iconRes = R.drawable.error_modal_icon
        serverErrorDialog.title = StringResources.getString(R.string.server_connection_error_modal_title)
        serverErrorDialog.message = StringResources.getString(R.string.server_connection_error_modal_text)
        serverErrorDialog.shouldShowDoNotShowAgain(false)

        pairingWarningDialog.iconRes = R.drawable.warning_icon
        pairingWarningDialog.title = StringResources.getString(R.string.safety_first)
        pairingWarningDialog.message = StringResources.getString(R.string.do_not_attempt_to_setup)
        pairingWarningDialog.primaryText = StringResources.getString(R.string.ok)
        pairingWarningDialog.shouldShowDoNotShowAgain(false)

        bluetoothUnavailableDialog.iconRes = R.drawable.warning_icon
        // A title and one OK button with no message. The only listener is attached by
        // showBleUnavailableDialog.
        bluetoothUnavailableDialog.title = StringResources.getString(R.string.bluetooth_is_not_available_on)
        bluetoothUnavailableDialog.primaryText = StringResources.getString(R.string.ok)
        bluetoothUnavailableDialog.shouldShowDoNotShowAgain(false)

        locationRequiredDialog.iconRes = R.drawable.warning_icon
        locationRequiredDialog.title = StringResources.getString(R.string.location_required)
        locationRequiredDialog.message = StringResources.getString(R.string.to_scan_for_devices_your)
        locationRequiredDialog.primaryText = StringResources.getString(R.string.turn_on_location)
        locationRequiredDialog.secondaryText = StringResources.getString(R.string.exit_pairing)
        locationRequiredDialog.shouldShowDoNotShowAgain(false)

        // No message or secondary label is set here; showBleEnableDialog supplies both on every
        // call.
        bluetoothRequiredDialog.iconRes = R.drawable.warning_icon
        bluetoothRequiredDialog.title = StringResources.getString(R.string.bluetooth_required)
        bluetoothRequiredDialog.primaryText = StringResources.getString(R.string.turn_on_bluetooth)
        bluetoothRequiredDialog.shouldShowDoNotShowAgain(false)

        bleScanTimeoutDialog.iconRes = R.drawable.warning_icon
        bleScanTimeoutDialog.title = StringResources.getString(R.string.no_mirror_detected)
        bleScanTimeoutDialog.message = StringResources.getString(R.string.search_has_timed_out_without)
        bleScanTimeoutDialog.primaryText = StringResources.getString(R.string.try_again)
        bleScanTimeoutDialog.secondaryText = StringResources.getString(R.string.exit_pairing)
        bleScanTimeoutDialog.shouldShowDoNotShowAgain(false)

        failureToConnectDialog.iconRes = R.drawable.warning_icon
        failureToConnectDialog.title = StringResources.getString(R.string.failure_to_connect)
        failureToConnectDialog.message = StringResources.getString(R.string.error_has_been_detected_you)
        failureToConnectDialog.primaryText = StringResources.getString(R.string.try_again)
        failureToConnectDialog.secondaryText = StringResources.getString(R.string.exit_pairing)
        failureToConnectDialog.shouldShowDoNotShowAgain(false)

        // The secondaryText set here is the visible Done label.
        // showPairingConfirmationCompleteDialog changes only the listeners, never this text.
        pairingConfirmationCompleteDialog.iconRes = R.drawable.connected_icon
        pairingConfirmationCompleteDialog.title = StringResources.getString(R.string.successfully_paired)
        pairingConfirmationCompleteDialog.message = StringResources.getString(R.string.you_can_now_program_this)
        pairingConfirmationCompleteDialog.primaryText = StringResources.getString(R.string.garage_door_programming)
        pairingConfirmationCompleteDialog.secondaryText = StringResources.getString(R.string.done)
        pairingConfirmationCompleteDialog.shouldShowDoNotShowAgain(false)

        unableToConnectDialog.iconRes = R.drawable.warning_icon
        unableToConnectDialog.title = StringResources.getString(R.string.unable_to_connect)
        unableToConnectDialog.message = StringResources.getString(R.string.make_sure_you_are_in)
        unableToConnectDialog.primaryText = StringResources.getString(R.string.ok)
        unableToConnectDialog.shouldShowDoNotShowAgain(false)

        // The field is used with apply from here on: apply runs the block against the instance and
        // changes nothing about which instance the field holds.
        removeMirrorDialog.apply {
            iconRes = R.drawable.warning_icon
            title = StringResources.getString(R.string.remove_this_mirror)
            message = StringResources.getString(R.string.remove_mirror_dialog_text)
            primaryText = StringResources.getString(R.string.ok)
            secondaryText = StringResources.getString(R.string.cancel)
            shouldShowDoNotShowAgain(false)
        }

        bleConnectionLostDialog.apply {
            iconRes = R.drawable.warning_icon
            title = StringResources.getString(R.string.connection_lost)
            message = StringResources.getString(R.string.exit_and_check_your_bluetooth)
            primaryText = StringResources.getString(R.string.exit_programming)
            shouldShowDoNotShowAgain(false)
        }

        bleRemoveDeviceDialog.apply {
            iconRes = R.drawable.warning_icon
            title = StringResources.getString(R.string.bluetooth_cleanup)
            message = StringResources.getString(R.string.remove_from_settings_dialog_text)
            primaryText = StringResources.getString(R.string.go_to_settings)
            secondaryText = StringResources.getString(R.string.later)
            shouldShowDoNotShowAgain(false)
        }

        // This dialog has a title and two buttons but no message.
        clearProgrammingDialog.apply {
            iconRes = R.drawable.warning_icon
            title = StringResources.getString(R.string.rf_info_clear_programming_dialog_title)
            primaryText = StringResources.getString(R.string.proceed)
            secondaryText = StringResources.getString(R.string.cancel)
            shouldShowDoNotShowAgain(false)
        }

        changeButtonTrainingDialog.apply {
            iconRes = R.drawable.warning_icon
            title = StringResources.getString(R.string.incorrect_button)
            message = StringResources.getString(R.string.you_selected_a_different_button)
            // The same format resource is filled with 1, 2 and 3 for the primary, secondary and
            // tertiary labels. showChangeButtonTrainingDialog wires its three actions in that same
            // order, so the first action belongs to the button labelled with 1.
            primaryText = StringResources.getString(R.string.program_button_parameter, 1)
            secondaryText = StringResources.getString(R.string.program_button_parameter, 2)
            tertiaryText = StringResources.getString(R.string.program_button_parameter, 3)
            shouldShowDoNotShowAgain(false)
        }

        // Only the exit label is fixed here. Icon, title and primary listener come from each
        // showReconfirmButtonIIDialog call.
        reconfirmButtonIIDialog.apply {
            primaryText = StringResources.getString(R.string.exit_programming)
            shouldShowDoNotShowAgain(false)
        }

        // A loading-style dialog with no text or buttons. No listener is ever attached, so it only
        // closes through dismissFinishConnectedTrainingDialog.
        finishConnectedTrainingDialog.apply {
            isLoading = true
            shouldShowDoNotShowAgain(false)
        }

        emailAlreadyExistsDialog.apply {
            iconRes = R.drawable.warning_icon
            title = StringResources.getString(R.string.account_already_exists)
            message = StringResources.getString(R.string.this_email_has_already_been)
            primaryText = StringResources.getString(R.string.try_again)
            secondaryText = StringResources.getString(R.string.sign_in)
            shouldShowDoNotShowAgain(false)
        }

        unknownErrorDialog.apply {
            iconRes = R.drawable.warning_icon
            title = StringResources.getString(R.string.unknown_error)
            message = StringResources.getString(R.string.your_account_could_not_be)
            primaryText = StringResources.getString(R.string.start_over)
            secondaryText = StringResources.getString(R.string.abort)
            shouldShowDoNotShowAgain(false)
        }

        // No message is set here, because showResendEmailDialog puts the email address in the
        // message slot on every call. This block also makes no shouldShowDoNotShowAgain call, so
        // that setting keeps ConnectDialog's own starting value.
        resendEmailDialog.apply {
            iconRes = R.drawable.mail
            title = StringResources.getString(R.string.verification_sent)
            primaryText = StringResources.getString(R.string.ok)
        }

        // Like the resend-email block, this and several of the account blocks below leave
        // shouldShowDoNotShowAgain at ConnectDialog's starting value.
        abortAccountCreationDialog.apply {
            iconRes = R.drawable.warning_icon
            title = StringResources.getString(R.string.abort_account_creation)
            message = StringResources.getString(R.string.any_data_entered_during_account)
            primaryText = StringResources.getString(R.string.proceed)
            secondaryText = StringResources.getString(R.string.cancel)
        }

        emailNotVerifiedDialog.apply {
            iconRes = R.drawable.warning_icon
            title = StringResources.getString(R.string.email_not_verified)
            message = StringResources.getString(R.string.verify_by_clicking_on_the)
            primaryText = StringResources.getString(R.string.ok)
        }

        emailSentDialog.apply {
            title = StringResources.getString(R.string.email_sent)
            message = StringResources.getString(R.string.check_your_email_for_a)
            primaryText = StringResources.getString(R.string.ok)
            shouldShowDoNotShowAgain(false)
        }

        accountDoesNotExistDialog.apply {
            title = StringResources.getString(R.string.account_does_not_exist)
            message = StringResources.getString(R.string.there_is_no_account_associated)
            primaryText = StringResources.getString(R.string.create_an_account)
            secondaryText = StringResources.getString(R.string.try_again)
            shouldShowDoNotShowAgain(false)
        }

        signInFailureDialog.apply {
            title = StringResources.getString(R.string.sign_in_failure)
            message = StringResources.getString(R.string.wrong_email_or_password_please)
            primaryText = StringResources.getString(R.string.reset_password)
            secondaryText = StringResources.getString(R.string.try_again)
            shouldShowDoNotShowAgain(false)
        }

        signInSuccessDialog.apply {
            iconRes = R.drawable.connected_icon
            title = StringResources.getString(R.string.signed_in)
            message = StringResources.getString(R.string.you_are_now_signed_in)
            primaryText = StringResources.getString(R.string.ok)
            shouldShowDoNotShowAgain(false)
        }

        passwordUpdatedDialog.apply {
            title = StringResources.getString(R.string.password_updated)
            primaryText = StringResources.getString(R.string.ok)
        }

        signOutConfirmationDialog.apply {
            title = StringResources.getString(R.string.sign_out_now)
            message = StringResources.getString(R.string.you_must_be_signed_in)
            primaryText = StringResources.getString(R.string.yes_sign_out)
            secondaryText = StringResources.getString(R.string.cancel)
        }

        signedOutConfirmationDialog.apply {
            title = StringResources.getString(R.string.you_have_been_signed_out)
            primaryText = StringResources.getString(R.string.ok)
        }

        confirmAccountDeletionDialog.apply {
            title = StringResources.getString(R.string.confirm_account_deletion)
            primaryText = StringResources.getString(R.string.delete_account)
            secondaryText = StringResources.getString(R.string.cancel)
        }

        // Both name-change dialogs are reused for every attempt. Their listeners are reset on each
        // show call, but their text is fixed here.
        changeNameSuccessDialog.apply {
            iconRes = R.drawable.connected_icon
            title = StringResources.getString(R.string.success)
            message = StringResources.getString(R.string.your_name_has_been_updated)
            primaryText = StringResources.getString(R.string.ok)
            shouldShowDoNotShowAgain(false)
        }

        changeNameFailureDialog.apply {
            iconRes = R.drawable.warning_icon
            title = StringResources.getString(R.string.updated_failed)
            message = StringResources.getString(R.string.your_name_was_unabled_to_be_updated)
            primaryText = StringResources.getString(R.string.retry)
            secondaryText = StringResources.getString(R.string.discard_changes)
            shouldShowDoNotShowAgain(false)
        }

        passwordResetSuccessDialog.apply {
            iconRes = R.drawable.connected_icon
            title = StringResources.getString(R.string.password_reset)
            message = StringResources.getString(R.string.your_password_has_been_reset)
            primaryText = StringResources.getString(R.string.ok)
            shouldShowDoNotShowAgain(false)
        }

        passwordResetFailureDialog.apply {
            iconRes = R.drawable.warning_icon
            title = StringResources.getString(R.string.password_reset_failed)
            message = StringResources.getString(R.string.your_password_has_not_been_reset)
            primaryText = StringResources.getString(R.string.retry)
            secondaryText = StringResources.getString(R.string.discard_changes)
            shouldShowDoNotShowAgain(false)
        }

        changeEmailSuccessDialog.apply {
            iconRes = R.drawable.connected_icon
            title = StringResources.getString(R.string.email_changed)
            message = StringResources.getString(R.string.your_email_has_been_changed)
            primaryText = StringResources.getString(R.string.ok)
            shouldShowDoNotShowAgain(false)
        }

        // The Retry primary button is wired inside showChangeEmailFailureDialog to close this
        // dialog, so callers supply only the discard action.
        changeEmailFailureDialog.apply {
            iconRes = R.drawable.warning_icon
            title = StringResources.getString(R.string.incorrect_code)
            message = StringResources.getString(R.string.your_email_has_not_been_changed)
            primaryText = StringResources.getString(R.string.retry)
            secondaryText = StringResources.getString(R.string.discard_changes)
        }
        // Set loading_modal dialog here
        loadingDialog.apply {
            // Shown and closed only through showLoadingDialog and dismissLoadingDialog, under
            // loadingTag.
            isLoading = true
            title = StringResources.getString(R.string.loading)
            message = StringResources.getString(R.string.empty_string)
            shouldShowDoNotShowAgain(false)
        }
    }

    /**
     * An open subclass of the Material Snackbar callback, so callers can override its callbacks.
     * Both snackbar helpers pass it through to SnackbarPresenter unchanged.
     */
    open class SnackbarCallback : com.google.android.material.snackbar.Snackbar.Callback()

    /**
     * callback receives the Bundle that the dialog hands to the button listener. Within this
     * object, name is read only by showNetworkErrorDialog and showServerErrorDialog, which use it
     * as the button label. The cancel-named defaults on other show functions therefore change no
     * label.
     */
    class DialogAction(val callback: (Bundle) -> Unit, val name: String? = null) {
        /**
         * Same result as the primary constructor with name left null.
         */
        constructor(callback: (Bundle) -> Unit) : this(callback, null)
    }

    /**
     * The default secondary action does nothing, so Cancel only closes the dialog, in whatever way
     * ConnectDialog handles a button tap. Its name is unused because the Cancel label was set in
     * init.
     */
    fun showClearProgrammingDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction = DialogAction({ }, StringResources.getString(R.string.cancel))) {
        // Assigning new listeners on each call replaces the previous caller's actions on this
        // shared instance.
        clearProgrammingDialog.primaryListener = PositiveButtonListener(primaryAction)
        clearProgrammingDialog.secondaryListener = NegativeButtonListener(secondaryAction)
        showDialog(clearProgrammingDialog, "CLEAR_PROGRAMMING_DIALOG_TAG")
    }

    /**
     * Both actions are required here; there is no default for the Later button.
     */
    fun showBleRemoveDeviceDialog(
         primaryAction: DialogAction,
         secondaryAction: DialogAction) {
        bleRemoveDeviceDialog.primaryListener = PositiveButtonListener(primaryAction)
        bleRemoveDeviceDialog.secondaryListener = NegativeButtonListener(secondaryAction)

        showDialog(bleRemoveDeviceDialog, "BLE_REMOVE_DEVICE_DIALOG_TAG")
    }

    fun showChangeNameSuccessDialog(primaryAction: DialogAction) {
        changeNameSuccessDialog.primaryListener = PositiveButtonListener(primaryAction)

        showDialog(changeNameSuccessDialog, "CHANGE_NAME_SUCCESS_DIALOG_TAG")
    }

    /**
     * The trailing comma in the parameter list is accepted Kotlin syntax and changes nothing.
     */
    fun showChangeNameFailureDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction,) {
        changeNameFailureDialog.primaryListener = PositiveButtonListener(primaryAction)
        changeNameFailureDialog.secondaryListener = NegativeButtonListener(secondaryAction)

        showDialog(changeNameFailureDialog, "CHANGE_NAME_FAILURE_DIALOG_TAG")
    }

    fun showPasswordResetSuccessDialog(primaryAction: DialogAction) {
        passwordResetSuccessDialog.primaryListener = PositiveButtonListener(primaryAction)

        showDialog(passwordResetSuccessDialog, passwordResetSuccessTag)
    }

    /**
     * Retry is wired internally to close this dialog. dismissDialog acts because showDialog set
     * isShowing when the request passed its gate. The caller controls only the discard button.
     */
    fun showPasswordResetFailureDialog(
        secondaryAction: DialogAction) {
        passwordResetFailureDialog.primaryListener = PositiveButtonListener(DialogAction({ dismissDialog(passwordResetFailureDialog) }))
        passwordResetFailureDialog.secondaryListener = NegativeButtonListener(secondaryAction)

        showDialog(passwordResetFailureDialog, passwordResetFailureTag)
    }

    fun showChangeEmailSuccessDialog(
        primaryAction: DialogAction) {
        changeEmailSuccessDialog.primaryListener = PositiveButtonListener(primaryAction)

        showDialog(changeEmailSuccessDialog, changeEmailSuccessTag)
    }

    /**
     * Same pattern as the password-reset failure dialog: Retry closes the dialog, and only discard
     * runs caller code.
     */
    fun showChangeEmailFailureDialog(
        secondaryAction: DialogAction) {
        changeEmailFailureDialog.primaryListener = PositiveButtonListener(DialogAction({ dismissDialog(changeEmailFailureDialog) }))
        changeEmailFailureDialog.secondaryListener = NegativeButtonListener(secondaryAction)

        showDialog(changeEmailFailureDialog, changeEmailFailureTag)
    }

    /**
     * Every show request passes through this gate. Nothing is shown while suppressErrorDialogs is
     * set. A dialog instance whose isShowing is already true is also refused, so a second
     * request for the same dialog is ignored until isShowing goes back to false. When the app
     * has no current FragmentActivity, the request is dropped without a log.
     */
    private fun showDialog(dialog: ConnectDialog, tag: String) {
        if (!suppressErrorDialogs && !dialog.isShowing) {
            // The current activity is looked up on every request, so the dialog attaches to
            // whichever FragmentActivity is current at that moment, not to the caller's screen.
            val fragmentActivity: FragmentActivity? = HomeLinkConnectApp.getInstance().currentActivity
            fragmentActivity?.let {
                // isShowing is set before the fragment transaction so that a repeat call
                // arriving meanwhile is refused. dismissDialog also depends on this flag being
                // true before it will act.
                dialog.isShowing = true
                // The block is keyed on these two literal tag strings. The show functions and all
                // three button listeners must use exactly the same literals, or the block is
                // raised and never lowered.
                if (tag == "NETWORK_ERROR_DIALOG_TAG" || tag == "SERVER_ERROR_DIALOG_TAG") {
                    suppressErrorDialogs = true
                }
                try {
                    // Committing a fragment after the activity has saved its state throws
                    // IllegalStateException. That is the only exception caught here; any other
                    // exception propagates with isShowing already set.
                    dialog.show(it.supportFragmentManager, tag)
                } catch (ex: IllegalStateException) {
                    // isShowing goes back to false so the same dialog can be requested again
                    // later. suppressErrorDialogs, raised above for this dialog, goes back to false
                    // too: no button of a dialog never shown can lower it.
                    dialog.isShowing = false
                    suppressErrorDialogs = false
                    Log.e(logTag, "Dialog can't be shown due to potential state loss: $ex.")
                    // The failure is recorded twice: once in logcat and once as a telemetry event
                    // carrying an error report built from the exception.
                    Telemetry.logEvent("DialogShowFailureLog", Telemetry.buildErrorReport(ex))
                }
            }
        }
    }

    /**
     * Lowers the error block before running the callback. If the callback itself requests another
     * dialog, the block is already down and the request is not refused.
     */
    class PositiveButtonListener(private val action: DialogAction) : PrimaryActionListener {
        override fun onPrimaryAction(modal: DialogFragment, bundle: Bundle) {
            if (modal.tag == "NETWORK_ERROR_DIALOG_TAG" || modal.tag == "SERVER_ERROR_DIALOG_TAG") {
                suppressErrorDialogs = false
            }

            // The Bundle comes from the dialog and is handed to the caller's callback unchanged.
            action.callback(bundle)
        }
    }

    /**
     * action may be null. The block is still lowered in that case, and the tap then runs no caller
     * code.
     */
    class NegativeButtonListener(private val action: DialogAction?) : SecondaryActionListener {
        override fun onSecondaryAction(modal: DialogFragment, bundle: Bundle) {
            if (modal.tag == "NETWORK_ERROR_DIALOG_TAG" || modal.tag == "SERVER_ERROR_DIALOG_TAG") {
                suppressErrorDialogs = false
            }
            action?.callback(bundle)
        }
    }

    /**
     * Same pattern for the third button, which only the change-button training dialog wires.
     */
    class TertiaryButtonListener(private val action: DialogAction?) : TertiaryActionListener {
        override fun onTertiaryAction(modal: DialogFragment, bundle: Bundle) {
            if (modal.tag == "NETWORK_ERROR_DIALOG_TAG" || modal.tag == "SERVER_ERROR_DIALOG_TAG") {
                suppressErrorDialogs = false
            }
            action?.callback(bundle)
        }
    }

    /**
     * view may be null here, unlike showNormalSnackbar. The duration argument, 5000, is twice the
     * 2500 used for normal snackbars.
     */
    @Suppress("MagicNumber")
    fun showErrorSnackbar(view: View?, message: String, action: DialogAction? = null, callback: SnackbarCallback? = null) {
        SnackbarPresenter.show(view, message, SnackbarPresenter.Style.Error, 5000, action, callback)
    }

    @Suppress("MagicNumber")
    fun showNormalSnackbar(view: View, message: String, action: DialogAction? = null, callback: SnackbarCallback? = null) {
        SnackbarPresenter.show(view, message, SnackbarPresenter.Style.Normal, 2500, action, callback)
    }

    fun showPairingWarningDialog(primaryAction: DialogAction) {
        pairingWarningDialog.primaryListener = PositiveButtonListener(primaryAction)
        showDialog(pairingWarningDialog, "PAIRING_WARNING_DIALOG_TAG")
    }

    fun showBleUnavailableDialog(primaryAction: DialogAction) {
        bluetoothUnavailableDialog.primaryListener = PositiveButtonListener(primaryAction)
        showDialog(bluetoothUnavailableDialog, "BLE_UNAVAILABLE_DIALOG_TAG")
    }

    /**
     * The message and secondary label are set from the arguments on every call, overwriting the
     * previous call's text. The default action's cancel name is ignored, because the label comes
     * from secondaryButtonLabel.
     */
    fun showBleEnableDialog(message: String,
                            primaryAction: DialogAction,
                            secondaryButtonLabel: String,
                            secondaryAction: DialogAction = DialogAction({ }, StringResources.getString(R.string.cancel))) {
        bluetoothRequiredDialog.apply {
            this.message = message
            primaryListener = PositiveButtonListener(primaryAction)
            secondaryText = secondaryButtonLabel
            secondaryListener = NegativeButtonListener(secondaryAction)
        }.also { showDialog(bluetoothRequiredDialog, "BLE_ENABLE_DIALOG_TAG") }
    }

    /**
     * A null secondaryAction still yields a listener object; tapping Exit then runs no caller
     * code.
     */
    fun showBleScanTimeoutDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction?) {
        bleScanTimeoutDialog.primaryListener = PositiveButtonListener(primaryAction)
        bleScanTimeoutDialog.secondaryListener = NegativeButtonListener(secondaryAction)

        showDialog(bleScanTimeoutDialog, "BLE_SCANNING_TIMEOUT_DIALOG_TAG")
    }

    fun showFailureToConnectDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction?) {
        failureToConnectDialog.primaryListener = PositiveButtonListener(primaryAction)
        failureToConnectDialog.secondaryListener = NegativeButtonListener(secondaryAction)

        showDialog(failureToConnectDialog, "FAILURE_TO_CONNECT_DIALOG_TAG")
    }

    fun showLocationRequiredDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction) {
        locationRequiredDialog.primaryListener = PositiveButtonListener(primaryAction)
        locationRequiredDialog.secondaryListener = NegativeButtonListener(secondaryAction)

        showDialog(locationRequiredDialog, "LOCATION_REQUIRED_DIALOG_TAG")
    }

    fun showBleUnableToConnectDialog(primaryAction: DialogAction) {
        unableToConnectDialog.primaryListener = PositiveButtonListener(primaryAction)
        showDialog(unableToConnectDialog, "BLE_UNABLE_TO_CONNECT_DIALOG_TAG")
    }

    fun showPairingConfirmationCompleteDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction) {
        pairingConfirmationCompleteDialog.primaryListener = PositiveButtonListener(primaryAction)
        pairingConfirmationCompleteDialog.secondaryListener = NegativeButtonListener(secondaryAction)

        showDialog(pairingConfirmationCompleteDialog, "PAIRING_CONFIRMATION_COMPLETE_DIALOG_TAG")
    }

    /**
     * Button labels come from the actions' names. An action built with the one-argument
     * constructor passes null as its label. Passing this dialog to showDialog raises the error
     * block until one of its buttons is tapped or refreshDialogs finds it detached.
     */
    fun showNetworkErrorDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction = DialogAction( { }, StringResources.getString(R.string.cancel))) {
        networkErrorDialog.apply {
            primaryText = primaryAction.name
            secondaryText = secondaryAction.name
            primaryListener = PositiveButtonListener(primaryAction)
            secondaryListener = NegativeButtonListener(secondaryAction)
        }.also { showDialog(networkErrorDialog, "NETWORK_ERROR_DIALOG_TAG") }
    }

    /**
     * Mirrors showNetworkErrorDialog: labels come from the action names, and showing it raises the
     * same shared block.
     */
    fun showServerErrorDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction = DialogAction( { }, StringResources.getString(R.string.cancel))) {

        serverErrorDialog.apply {
            primaryText = primaryAction.name
            secondaryText = secondaryAction.name
            primaryListener = PositiveButtonListener(primaryAction)
            secondaryListener = NegativeButtonListener(secondaryAction)
        }.also {showDialog(serverErrorDialog, "SERVER_ERROR_DIALOG_TAG")}
    }

    /**
     * A null secondaryAction leaves Cancel with a listener that runs no caller code.
     */
    fun showBleRemoveMirrorDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction?) {
        removeMirrorDialog.primaryListener = PositiveButtonListener(primaryAction)
        removeMirrorDialog.secondaryListener = NegativeButtonListener(secondaryAction)
        showDialog(removeMirrorDialog, "BLE_REMOVE_MIRROR_DIALOG_TAG")
    }

    fun showBleConnectionLostDialog(primaryAction: DialogAction) {
        bleConnectionLostDialog.primaryListener = PositiveButtonListener(primaryAction)

        showDialog(bleConnectionLostDialog, "BLE_CONNECTION_LOST_DIALOG_TAG")
    }

    /**
     * The three actions map to the buttons labelled 1, 2 and 3 in init, in that order.
     */
    fun showChangeButtonTrainingDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction,
        tertiaryAction: DialogAction) {

        changeButtonTrainingDialog.primaryListener = PositiveButtonListener(primaryAction)
        changeButtonTrainingDialog.secondaryListener = NegativeButtonListener(secondaryAction)
        changeButtonTrainingDialog.tertiaryListener = TertiaryButtonListener(tertiaryAction)

        showDialog(changeButtonTrainingDialog, "CHANGE_BUTTON_IN_TRAINING_DIALOG_TAG")
    }

    /**
     * resId becomes the icon resource and title replaces the previous call's title. The fixed exit
     * label from init is kept.
     */
    fun showReconfirmButtonIIDialog(primaryAction: DialogAction, resId: Int, title: String) {
        reconfirmButtonIIDialog.apply {
            iconRes = resId
            this.title = title
            primaryListener = PositiveButtonListener(primaryAction)
        }.also { showDialog(reconfirmButtonIIDialog, "RECONFIRM_BUTTON_II_TRAINING_DIALOG_TAG") }
    }

    /**
     * No listeners are attached. The caller must later call dismissFinishConnectedTrainingDialog
     * to close it.
     */
    fun showFinishConnectedTrainingDialog() {
        showDialog(finishConnectedTrainingDialog, "FINISH_CONNECTED_TRAINING_DIALOG_TAG")
    }

    /**
     * Text is fixed from init; only the Try again and Sign in actions change per call.
     */
    fun showEmailAlreadyExistsDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction) {
        emailAlreadyExistsDialog.apply {
            primaryListener = PositiveButtonListener(primaryAction)
            secondaryListener = NegativeButtonListener(secondaryAction)
        }.also { showDialog(emailAlreadyExistsDialog, "EMAIL_ALREADY_EXISTS_ERROR_ACCOUNT_CREATION_DIALOG_TAG") }
    }

    fun showUnknownErrorAccountCreationDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction) {
        unknownErrorDialog.primaryListener = PositiveButtonListener(primaryAction)
        unknownErrorDialog.secondaryListener = NegativeButtonListener(secondaryAction)
        showDialog(unknownErrorDialog, "UNKNOWN_ERROR_ACCOUNT_CREATION_DIALOG_TAG")
    }

    /**
     * The email string is put into the message slot, replacing the previous call's address.
     */
    fun showResendEmailDialog(
        primaryAction: DialogAction,
        email: String) {
        resendEmailDialog.primaryListener = PositiveButtonListener(primaryAction)
        resendEmailDialog.message = email
        showDialog(resendEmailDialog, "RESEND_EMAIL_DIALOG_TAG")
    }

    /**
     * With the default, Cancel runs nothing.
     */
    fun showAbortAccountCreationDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction = DialogAction({ }, StringResources.getString(R.string.cancel))) {
        abortAccountCreationDialog.primaryListener = PositiveButtonListener(primaryAction)
        abortAccountCreationDialog.secondaryListener = NegativeButtonListener(secondaryAction)

        showDialog(abortAccountCreationDialog, "ABORT_ACCOUNT_CREATION_DIALOG_TAG")
    }

    /**
     * Only the OK action is supplied; the dialog's text comes from init.
     */
    fun showEmailNotVerifiedDialog(primaryAction: DialogAction) {
        emailNotVerifiedDialog.primaryListener = PositiveButtonListener(primaryAction)

        showDialog(emailNotVerifiedDialog, "ALREADY_VERIFIED_EMAIL_DIALOG_TAG")
    }

    /**
     * Every property of the shared generic instance is overwritten on each call, so nothing from
     * an earlier call carries over. For example, showGenericDialog("T", "M") gives an OK primary
     * label, a null secondary label, no primary listener, and a NegativeButtonListener holding
     * null.
     */
    fun showGenericDialog(
        title: String,
        message: String,
        primaryButtonText: String? = null,
        secondaryButtonText: String? = null,
        primaryAction: DialogAction? = null,
        secondaryAction: DialogAction? = null) {
        genericDialog.apply {
            iconRes = R.drawable.warning_icon
            this.title = title
            this.message = message

            // Falls back to the OK string when no primary text is given. The secondary label has
            // no fallback and stays null.
            this.primaryText = primaryButtonText ?: StringResources.getString(R.string.ok)
            this.secondaryText = secondaryButtonText

            // A null action leaves its button with no action, so an earlier call's action on this
            // shared instance does not run.
            primaryListener = primaryAction?.let { PositiveButtonListener(it) }
            // Unlike the primary, a listener object is always created here, even when
            // secondaryAction is null. It still lowers the error block for error tags, although
            // this dialog's tag is not one of them.
            secondaryListener = NegativeButtonListener(secondaryAction)
        }.also { showDialog(genericDialog, "GENERIC_DIALOG_TAG") }
    }

    // A titled error dialog with one button, under the names the account screens use.
    fun showErrorDialog(title: String, message: String, closeButtonText: String, closeAction: DialogAction) =
        showGenericDialog(title, message, closeButtonText, primaryAction = closeAction)

    /**
     * Takes the same single-button path as showErrorDialog. No secondary text is passed, so the
     * generic dialog's secondary label is null and its listener holds no action.
     */
    fun showRetryDialog(title: String, message: String, negativeButtonText: String, retryAction: DialogAction) =
        showGenericDialog(title, message, negativeButtonText, primaryAction = retryAction)

    /**
     * Only the OK action varies per call.
     */
    fun showEmailSentDialog(primaryAction: DialogAction) {
        emailSentDialog.primaryListener = PositiveButtonListener(primaryAction)
        showDialog(emailSentDialog, "EMAIL_SENT_DIALOG_TAG")
    }

    /**
     * Only the primary listener is assigned. The Cancel button configured in init keeps whatever
     * secondaryListener the instance already holds.
     */
    fun showSignOutConfirmationDialog(primaryAction: DialogAction) {
        signOutConfirmationDialog.primaryListener = PositiveButtonListener(primaryAction)
        showDialog(signOutConfirmationDialog, "SIGN_OUT_CONFIRMATION_DIALOG_TAG")
    }

    fun showSignInSuccessDialog(primaryAction: DialogAction) {
        signInSuccessDialog.primaryListener = PositiveButtonListener(primaryAction)
        showDialog(signInSuccessDialog, "SIGN_IN_SUCCESS_DIALOG_TAG")
    }

    /**
     * The title and OK label come from init; there is no message.
     */
    fun showPasswordUpdatedDialog(primaryAction: DialogAction) {
        passwordUpdatedDialog.primaryListener = PositiveButtonListener(primaryAction)
        showDialog(passwordUpdatedDialog, "PASSWORD_UPDATED_DIALOG_TAG")
    }

    fun showSignedOutConfirmationDialog(primaryAction: DialogAction) {
        signedOutConfirmationDialog.primaryListener = PositiveButtonListener(primaryAction)
        showDialog(signedOutConfirmationDialog, "SIGNED_OUT_CONFIRMATION_DIALOG_TAG")
    }

    /**
     * Both the delete and the cancel actions are supplied by the caller on every call.
     */
    fun showConfirmAccountDeletionDialog(
        primaryAction: DialogAction,
        secondaryAction: DialogAction) {
        confirmAccountDeletionDialog.primaryListener = PositiveButtonListener(primaryAction)
        confirmAccountDeletionDialog.secondaryListener = NegativeButtonListener(secondaryAction)
        showDialog(confirmAccountDeletionDialog, "CONFIRM_ACCOUNT_DELETION_DIALOG_TAG")
    }

    /**
     * The toast is built and shown inside the block passed to runOnUiThread, using the long toast
     * duration. context is captured by that block until it runs.
     */
    fun showToastOnUiThread(context: Context, message: String) {
        runOnUiThread {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Goes through the same gate as every other dialog. A second call while it is showing is
     * ignored, and a raised error block also keeps the loading dialog from appearing.
     */
    fun showLoadingDialog() = showDialog(loadingDialog, loadingTag)

    /**
     * Closes the loading dialog only if its show request passed the gate. If the block refused it,
     * this call does nothing.
     */
    fun dismissLoadingDialog() = dismissDialog(loadingDialog)

    /**
     * This is the only way to close the finish-training dialog, since it has no buttons or
     * listeners.
     */
    fun dismissFinishConnectedTrainingDialog() = dismissDialog(finishConnectedTrainingDialog)

    /**
     * Closes the reconfirm dialog through the same isShowing check, independent of its exit
     * button.
     */
    fun dismissReconfirmButtonIIDialog() = dismissDialog(reconfirmButtonIIDialog)

    /**
     * This acts only when isShowing is true, which showDialog sets once a request has passed its
     * gate. Calling it before any show is a no-op. It does not reset isShowing itself.
     */
    private fun dismissDialog(dialog: ConnectDialog) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * A dialog whose fragment is no longer added (its activity went away without onDismiss) keeps
     * isShowing set, and showDialog would refuse it for good. This clears that flag for every
     * dialog not on screen, and lifts the error block when neither error dialog is on screen.
     */
    fun refreshDialogs() {
        // The list holds all the dialog fields. A dialog left out of it would never have a stale
        // isShowing cleared here. For example, if the network error dialog is showing when its
        // activity is destroyed without a tap, it has isShowing true and isAdded false, so its
        // flag is cleared.
        listOf(networkErrorDialog, serverErrorDialog, pairingWarningDialog, bluetoothUnavailableDialog,
            locationRequiredDialog, bluetoothRequiredDialog, bleScanTimeoutDialog, failureToConnectDialog,
            pairingConfirmationCompleteDialog, unableToConnectDialog, removeMirrorDialog, bleConnectionLostDialog,
            bleRemoveDeviceDialog, clearProgrammingDialog, changeButtonTrainingDialog, reconfirmButtonIIDialog,
            finishConnectedTrainingDialog, emailAlreadyExistsDialog, unknownErrorDialog, resendEmailDialog,
            abortAccountCreationDialog, emailNotVerifiedDialog, genericDialog, emailSentDialog,
            accountDoesNotExistDialog, signInFailureDialog, signInSuccessDialog, passwordUpdatedDialog,
            signOutConfirmationDialog, signedOutConfirmationDialog, confirmAccountDeletionDialog,
            changeNameSuccessDialog, changeNameFailureDialog, passwordResetSuccessDialog, passwordResetFailureDialog,
            changeEmailSuccessDialog, changeEmailFailureDialog, loadingDialog
        ).filter { it.isShowing && !it.isAdded }.forEach { it.isShowing = false }
        // Checks isAdded rather than isShowing. The block is lifted only when neither error dialog
        // is attached to any fragment manager, whatever its flags say.
        if (!networkErrorDialog.isAdded && !serverErrorDialog.isAdded) {
            suppressErrorDialogs = false
        }
    }

    /**
     * isVisible is the Fragment's own state, not the isShowing flag. It reads false in the gap
     * between a passed show request and the fragment being attached and shown.
     */
    fun isFinishConnectedTrainingDialogVisible(): Boolean {
        return finishConnectedTrainingDialog.isVisible
    }

    /**
     * Same Fragment visibility check, applied to the pairing warning dialog.
     */
    fun isPairingWarningDialogVisible(): Boolean {
        return pairingWarningDialog.isVisible
    }

    /**
     * Same check for the Bluetooth-required dialog that showBleEnableDialog shows.
     */
    fun isBluetoothRequiredDialogVisible(): Boolean {
        return bluetoothRequiredDialog.isVisible
    }

    /**
     * Same check for the location-required dialog.
     */
    fun isLocationRequiredDialogVisible(): Boolean {
        return locationRequiredDialog.isVisible
    }
}
