package events

import com.dortefen.homelink.connect.model.nimbus.Reason

// Account events, posted on HomeLinkConnectApp.instance.accountEventBus.

/** The cloud answered a request with an error of this reason. */
class ErrorEvent(val reason: Reason?)

/** The user was signed out. */
class LogoutEvent
