/*
 * Keeps the app's persistent settings in the default SharedPreferences, with each property or
 * setter mapped to one key from Keys. These settings cover tokens, onboarding progress, terms and
 * privacy dates, deprecation state, device addresses and survey markers. Every write goes through
 * apply(), which updates the in-memory map at once and saves to disk in the background, so a read
 * right after a write already sees the new value. restoreFromBundle feeds values back in through
 * the same setters, so restored data lands under the same keys. sharedPrefs is built when the
 * object is first touched, so HomeLinkConnectApp.instance must be ready by then.
 */
package app.devices

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.PreferenceManager
import com.dortefen.homelink.connect.HomeLinkConnectApp
import org.joda.time.DateTime
import java.util.Date
import java.util.UUID

object AppPreferences {
	/**
	 * Returns the object itself, so callers that use instance and callers that use AppPreferences
	 * directly reach the same settings.
	 */
	val instance get() = this

	/** Accessors **/

	var accessToken: String?
		get() = sharedPrefs.getString(Keys.TOKENS, Defaults.accessTokenDefault)
		set(value) { sharedPrefs.edit().putString(Keys.TOKENS, value).apply() }

	/**
	 * Stores the expiry as epoch milliseconds from Date.time. restoreFromBundle reads it back in
	 * that unit with getLong.
	 */
	fun setAccessTokenExpiry(value: Date) {
		sharedPrefs.edit().putLong(Keys.ACCESS_TOKEN_EXPIRY, value.time).apply()
	}

	/** Public Methods **/

	fun getOrCreateAppUuid(): String? {
		// The new random UUID is only the fallback: a stored value wins, and a fresh one is
		// generated on every call even when it is not used.
		val uuid = sharedPrefs.getString(Keys.APP_UUID, UUID.randomUUID().toString())
		// Writing back makes a freshly generated UUID stick, so every later call returns the same
		// string. For an existing value this write just stores the same string again.
		sharedPrefs.edit().putString(Keys.APP_UUID, uuid).apply()
		return uuid
	}

	/* Terms and Privacy */
	val isTermsAccepted: Boolean
		get() { return sharedPrefs.getBoolean(Keys.ACCEPTED_TERMS, false) }

	/** HomeLink Core Functions **/

	var lastCheckedVersion: String?
		get() = sharedPrefs.getString(Keys.LAST_CHECKED_VERSION, Defaults.lastCheckedVersionDefault)
		set(value) { sharedPrefs.edit().putString(Keys.LAST_CHECKED_VERSION, value).apply() }

	/**
	 * Read-only here; the flag is written by setDeprecated, which the compatibility check and
	 * restoreFromBundle call.
	 */
	val isDeprecated: Boolean get() { return sharedPrefs.getBoolean(Keys.IS_DEPRECATED, false) }

	// Set Terms and Policy Acceptance
	fun setTermsAccepted(value: Boolean) {
		sharedPrefs.edit().putBoolean(Keys.ACCEPTED_TERMS, value).apply()
	}

	// Terms and Privacy revision dates
	var termsLastRev: DateTime
		get() = DateTime.parse( sharedPrefs.getString(Keys.TERMS_LAST_REV, "1970-01-01T00:00:00.000Z") )
		set(value) { sharedPrefs.edit().putString(Keys.TERMS_LAST_REV, value.toString()).apply() }

	/**
	 * When unset, this reads as the epoch date in UTC. The setter stores DateTime.toString() as
	 * ISO 8601, which DateTime.parse reads back, so a value written here survives a round trip.
	 */
	var privacyLastRev: DateTime
		get() = DateTime.parse( sharedPrefs.getString(Keys.PRIVACY_LAST_REV, "1970-01-01T00:00:00.000Z") )
		set(value) { sharedPrefs.edit().putString(Keys.PRIVACY_LAST_REV, value.toString()).apply() }

	// Force deprecation checking on the next check
	fun setCheckDeprecated(value: Boolean) {
		// The getter below defaults to true, so a check is requested on first run until something
		// writes false.
		sharedPrefs.edit().putBoolean(Keys.CHECK_IS_DEPRECATED, value).apply()
	}

	// Whether deprecation should be checked
	val checkDeprecation: Boolean get() { return sharedPrefs.getBoolean(Keys.CHECK_IS_DEPRECATED, true) }

	/* In Mirror Device */
	var inMirrorDeviceAddresses: String?
		get() = sharedPrefs.getString(Keys.IN_MIRROR_DEVICE_MAC_ADDRESSES, Defaults.inMirrorAddressesDefault)
		set(addresses) { sharedPrefs.edit().putString(Keys.IN_MIRROR_DEVICE_MAC_ADDRESSES, addresses).apply() }

	// Whether the on-screen device was configured
	var isOnScreenDeviceConfigured: Boolean
		get() { return sharedPrefs.getBoolean(Keys.ON_SCREEN_DEVICE_CONFIGURED, false) }
		set(value) { sharedPrefs.edit().putBoolean(Keys.ON_SCREEN_DEVICE_CONFIGURED, value).apply() }

	/* Last Connected Mirror Device Address */
	var lastConnectedMirrorDeviceAddress: String?
		set(address) {
			// For this and the other nullable string setters, putString with null removes the key,
			// and the getter then returns its null default.
			sharedPrefs.edit().putString(Keys.LAST_CONNECTED_MIRROR_DEVICE_ADDRESS, address).apply()
		}

		get() {
			val LAST_CONNECTED_MIRROR_DEVICE_ADDRESS_DEFAULT: String? = null
			return sharedPrefs.getString(Keys.LAST_CONNECTED_MIRROR_DEVICE_ADDRESS, LAST_CONNECTED_MIRROR_DEVICE_ADDRESS_DEFAULT)
		}

	/** HomeLink Account Functions **/

	/* Authentication */
	var refreshToken: String?
		get() = sharedPrefs.getString(Keys.REFRESH_TOKEN, Defaults.refreshTokenDefault)
		set(value) { sharedPrefs.edit().putString(Keys.REFRESH_TOKEN, value).apply() }

	/**
	 * Write-only in this object; restoreFromBundle is the other caller shown.
	 */
	fun setCurrentProfile(value: String?) {
		sharedPrefs.edit().putString(Keys.CURRENT_PROFILE, value).apply()
	}

	// Whether the HomeLink update should be shown
	val showHomelinkUpdate : Boolean get() { return sharedPrefs.getBoolean(Keys.SHOW_HOMELINK_UPDATE, false) }
	/**
	 * Until this is first set, showHomelinkUpdate reads false.
	 */
	fun setShowHomelinkUpdate(value: Boolean) {
		sharedPrefs.edit().putBoolean(Keys.SHOW_HOMELINK_UPDATE, value).apply()
	}

	/* Onboarding */
	var isAccountCreationCompleted: Boolean
		get() = sharedPrefs.getBoolean(Keys.COMPLETED_ACCOUNT, false)
		set(value) { sharedPrefs.edit().putBoolean(Keys.COMPLETED_ACCOUNT, value).apply() }

	/**
	 * Like the other onboarding flags, this reads false until set and is cleared by
	 * resetOnboarding.
	 */
	var isSmartHomeCompleted: Boolean
		get() = sharedPrefs.getBoolean(Keys.COMPLETED_SMART_HOME, false)
		set(value) { sharedPrefs.edit().putBoolean(Keys.COMPLETED_SMART_HOME, value).apply() }

	var isOnScreenCompleted: Boolean
		get() = sharedPrefs.getBoolean(Keys.COMPLETED_ON_SCREEN, false)
		set(value) { sharedPrefs.edit().putBoolean(Keys.COMPLETED_ON_SCREEN, value).apply() }

	/**
	 * Clears the three onboarding steps. Each assignment is a separate apply(), so the three
	 * writes are not one atomic edit.
	 */
	fun resetOnboarding() {
		isAccountCreationCompleted = false
		isSmartHomeCompleted = false
		isOnScreenCompleted = false
	}

	/**
	 * When the last survey was requested, in epoch seconds. Reads 0 until a value has been set.
	 */
	var lastSurveyTime: Long
		get() = sharedPrefs.getLong(Keys.TIME_SINCE_LAST_SURVEY, 0)
		set(value) { sharedPrefs.edit().putLong(Keys.TIME_SINCE_LAST_SURVEY, value).apply() }

	/**
	 * The key is the prefix plus the code, so each survey is tracked on its own: the code "A1"
	 * uses "SURVEY_REQUEST_SHOWN_A1". An unseen code reads false.
	 */
	fun isSurveyRequestShown(code: String): Boolean {
		return sharedPrefs.getBoolean(Keys.SURVEY_REQUEST_SHOWN + code, false)
	}

	/**
	 * Builds the same per-code key as isSurveyRequestShown, so the two must keep the same prefix
	 * and concatenation.
	 */
	fun setSurveyRequestShown(code: String, value: Boolean) {
		sharedPrefs.edit().putBoolean(Keys.SURVEY_REQUEST_SHOWN + code, value).apply()
	}

	/** Backup / Restore Methods **/

	fun restoreFromBundle(bundle: Bundle) {

		// Each block runs only when the bundle holds a non-null value for its key. Keys that are
		// missing from the bundle leave the stored value unchanged.
		if (bundle.get(Keys.LAST_CHECKED_VERSION) != null) {
			lastCheckedVersion = bundle.getString(Keys.LAST_CHECKED_VERSION)
		}

		// One accepted-terms date from the bundle sets both the terms and the privacy revision to
		// the same instant.
		if (bundle.get(Keys.HOMELINK_TERMS_ACCEPTED_DATE) != null) {
			termsLastRev = DateTime.parse( bundle.getString(Keys.HOMELINK_TERMS_ACCEPTED_DATE) )
			privacyLastRev = DateTime.parse( bundle.getString(Keys.HOMELINK_TERMS_ACCEPTED_DATE) )
		}

		if (bundle.get(Keys.IS_DEPRECATED) != null) {
			setDeprecated(bundle.getBoolean(Keys.IS_DEPRECATED))
		}

		if (bundle.get(Keys.CHECK_IS_DEPRECATED) != null) {
			setCheckDeprecated(bundle.getBoolean(Keys.CHECK_IS_DEPRECATED))
		}

		if (bundle.get(Keys.ACCEPTED_TERMS) != null) {
			setTermsAccepted(bundle.getBoolean(Keys.ACCEPTED_TERMS))
		}

		if (bundle.get(Keys.ON_SCREEN_DEVICE_CONFIGURED) != null) {
			isOnScreenDeviceConfigured = bundle.getBoolean(Keys.ON_SCREEN_DEVICE_CONFIGURED)
		}

		if (bundle.get(Keys.TOKENS) != null) {
			accessToken = bundle.getString(Keys.TOKENS)
		}

		// The bundle value is taken as epoch milliseconds, the same unit setAccessTokenExpiry
		// stores.
		if (bundle.get(Keys.ACCESS_TOKEN_EXPIRY) != null) {
			setAccessTokenExpiry(Date(bundle.getLong(Keys.ACCESS_TOKEN_EXPIRY)))
		}

		if (bundle.get(Keys.REFRESH_TOKEN) != null) {
			refreshToken = bundle.getString(Keys.REFRESH_TOKEN)
		}

		if (bundle.get(Keys.CURRENT_PROFILE) != null) {
			setCurrentProfile(bundle.getString(Keys.CURRENT_PROFILE))
		}

		if (bundle.get(Keys.COMPLETED_ACCOUNT) != null) {
			isAccountCreationCompleted = bundle.getBoolean(Keys.COMPLETED_ACCOUNT)
		}

		if (bundle.get(Keys.COMPLETED_SMART_HOME) != null) {
			isSmartHomeCompleted = bundle.getBoolean(Keys.COMPLETED_SMART_HOME)
		}

		if (bundle.get(Keys.COMPLETED_ON_SCREEN) != null) {
			isOnScreenCompleted = bundle.getBoolean(Keys.COMPLETED_ON_SCREEN)
		}
	}

	/**
	 * Paired with isDeprecated; the compatibility check writes the server's answer here.
	 */
	fun setDeprecated(value: Boolean) {
		sharedPrefs.edit().putBoolean(Keys.IS_DEPRECATED, value).apply()
	}

	/** Keys & Defaults **/

	private val sharedPrefs: SharedPreferences =
			PreferenceManager.getDefaultSharedPreferences( HomeLinkConnectApp.instance )

	/**
	 * These strings are the actual stored key names. Renaming one makes values already saved under
	 * the old name unreachable, and the bundle restore looks up the same names.
	 */
	private object Keys {
		val ACCEPTED_TERMS = "ACCEPTED_DORTEFEN_TERMS_AND_POLICY"
		val ACCESS_TOKEN_EXPIRY = "ACCESS_TOKEN_EXPIRY"
		val APP_UUID = "APP_UUID"
		val CHECK_IS_DEPRECATED = "CHECK_IS_DEPRECATED"
		val COMPLETED_ACCOUNT = "COMPLETED_OB_ACCOUNT_CREATION"
		val COMPLETED_ON_SCREEN = "COMPLETED_OB_ON_SCREEN"
		val COMPLETED_SMART_HOME = "COMPLETED_OB_SMART_HOME"
		val CURRENT_PROFILE = "CURRENT_PROFILE"
		val HOMELINK_TERMS_ACCEPTED_DATE = "HOMELINK_TERMS_ACCEPTED_DATE"
		val IN_MIRROR_DEVICE_MAC_ADDRESSES = "IN_MIRROR_DEVICE_ADDRESSES"
		val IS_DEPRECATED = "IS_DEPRECATED"
		val LAST_CHECKED_VERSION = "LAST_CHECKED_VERSION"
		val LAST_CONNECTED_MIRROR_DEVICE_ADDRESS = "LAST_CONNECTED_IN_MIRROR_DEVICE_ADDRESS"
		val ON_SCREEN_DEVICE_CONFIGURED = "ON_SCREEN_DEVICE_CONFIGURED"
		val TOKENS = "TOKENS"
		val TERMS_LAST_REV = "TERMS_LAST_REV"
		val PRIVACY_LAST_REV = "PRIVACY_LAST_REV"
		val REFRESH_TOKEN = "REFRESH_TOKEN"
		val SHOW_HOMELINK_UPDATE = "SHOW_HOMELINK_UPDATE"
		val TIME_SINCE_LAST_SURVEY = "TIME_SINCE_LAST_SURVEY"
		val SURVEY_REQUEST_SHOWN = "SURVEY_REQUEST_SHOWN_"
	}

	/**
	 * All the nullable string defaults are null, so a missing key reads as null rather than as
	 * some placeholder value.
	 */
	private object Defaults {
		val lastCheckedVersionDefault : String? = null
		val inMirrorAddressesDefault : String? = null
		val accessTokenDefault : String? = null
		val refreshTokenDefault : String? = null
	}

}
