/*
 * Drives a screen with two smart-home platform sections (the googleHome* and alexaHome* views),
 * each with a header card that expands a hidden panel of website, companion-app, guide and unlink
 * cards. When the view is created it asks NimbusApiClient for the account's platform connections.
 * A successful reply restyles each section as linked or unlinked and records the result in two
 * flags that updatePlatformHeader then reads, while every failure callback routes to an error
 * screen. A false NetworkConnectionLiveData value and an unset AppPreferences.isSmartHomeCompleted
 * on resume route to other screens, and every navigation here first checks that this fragment is
 * still the current destination. The expanded state of both panels is kept in fields so onResume
 * can reapply it to a freshly created view.
 */
package com.dortefen.homelink.connect.view.fragment.smartHome

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import app.devices.AppPreferences
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.app.NetworkConnectionLiveData
import com.dortefen.homelink.connect.model.nimbus.PlatformConnection
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import api.NimbusApiClient
import retrofit2.Response
import nimbus.NimbusCall
import com.dortefen.homelink.connect.R.id as ViewIds
import resources.ColorHelper
import resources.IconHelper
import resources.StringResources

class SmartHomeFragment : Fragment(), View.OnClickListener {

    /**
     * Log tag used only by the failure callbacks in loadPlatformConnections.
     */
    private val tag = SmartHomeFragment::class.java.simpleName
    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * Expanded state of each hidden panel, written by the header-card clicks in onClick and
     * reapplied in onResume. It lives only in this instance (nothing is put in a Bundle), so it
     * survives a view rebuild while the fragment instance is kept, but starts collapsed in a new
     * instance.
     */
    private var googleHomeDetailsVisible = false
    private var alexaHomeDetailsVisible = false

    /**
     * Written only by updateGoogleHomeCards and updateAlexaHomeCards and read by
     * updatePlatformHeader. Both stay false until a connection list arrives, and a failed request
     * leaves them unchanged.
     */
    private var googleHomeLinked = false
    private var alexaHomeLinked = false

    /**
     * Shared tab used by the two website cards, which launch it with the fragment's own context so
     * no extra task flag is needed. The toolbar colours are resolved once, when the fragment
     * instance is constructed.
     */
    private val customTabsIntent = CustomTabsIntent.Builder().setDefaultColorSchemeParams(
        CustomTabColorSchemeParams.Builder()
            .setToolbarColor(ColorHelper.getColor(R.color.primary))
            .setSecondaryToolbarColor(ColorHelper.getColor(R.color.primary_dark))
            .build()
    ).build()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_smart_home, container, false)
        // Observed with viewLifecycleOwner, so the observer is dropped with the view and a fresh
        // one is registered on each onCreateView; with no context nothing is observed.
        context?.let { ctx ->
            NetworkConnectionLiveData(ctx).observe(viewLifecycleOwner) {
                onNetworkStateChanged(it)
            }
        }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The onboarding redirect comes before the panel restore, and the lines below still run
        // because the view exists until the navigation takes effect.
        if (!AppPreferences.isSmartHomeCompleted) {
            navigateToOnBoarding()
        }

        // Restores the panel from the remembered flag instead of the layout's default, e.g. an
        // expanded panel stays open after returning from a guide screen.
        requireView().findViewById<ConstraintLayout>(ViewIds.googleHomeHiddenViewConstraintLayout).visibility =
            if (googleHomeDetailsVisible) {
                View.VISIBLE
            } else {
                View.GONE
            }

        requireView().findViewById<ConstraintLayout>(ViewIds.alexaHomeHiddenViewConstraintLayout).visibility =
            if (alexaHomeDetailsVisible) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Enqueued asynchronously, so the cards keep their layout defaults until a reply arrives;
        // because this runs on every onViewCreated, coming back to this screen reloads the
        // connection list.
        loadPlatformConnections()

        val navController = this.findNavController()
        val navGraph = navController.graph
        // Builder(navGraph) treats the graph's start destination as top-level, and the fallback
        // listener returns false so an up action the controller cannot handle is reported as not
        // handled.
        appBarConfiguration = AppBarConfiguration.Builder(navGraph).setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                false
            }.build()

        requireView().findViewById<MaterialToolbar>(ViewIds.connectSmartHomeScreenToolbar)
            .setupWithNavController(navController, appBarConfiguration)

        // Every clickable view is routed to this fragment's onClick, which dispatches on the view
        // id; a view added to the layout needs both a registration here and a branch there.
        requireView().findViewById<MaterialCardView>(ViewIds.googleHomeFixedCardView)
            .setOnClickListener(this)

        requireView().findViewById<TextView>(ViewIds.learnMoreAboutSmartHomeTextView)
            .setOnClickListener(this)

        requireView().findViewById<MaterialCardView>(ViewIds.googleHomeWebsiteCardView)
            .setOnClickListener(this)

        requireView().findViewById<MaterialCardView>(ViewIds.googleHomeAppCardView)
            .setOnClickListener(this)

        requireView().findViewById<MaterialCardView>(ViewIds.googleHomeGuideCardView)
            .setOnClickListener(this)

        requireView().findViewById<MaterialCardView>(ViewIds.googleHomeUnlinkCardView)
            .setOnClickListener(this)


        requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeFixedCardView)
            .setOnClickListener(this)

        requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeGuideCardView)
            .setOnClickListener(this)

        requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeAppCardView)
            .setOnClickListener(this)

        requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeWebsiteCardView)
            .setOnClickListener(this)

        requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeUnlinkCardView)
            .setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Flips the panel between VISIBLE and GONE; anything not VISIBLE (including INVISIBLE)
            // counts as hidden, so it becomes VISIBLE.
            R.id.googleHomeFixedCardView -> {

                if (requireView().findViewById<ConstraintLayout>(ViewIds.googleHomeHiddenViewConstraintLayout).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(ViewIds.googleHomeHiddenViewConstraintLayout).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<ConstraintLayout>(ViewIds.googleHomeHiddenViewConstraintLayout).visibility =
                        View.VISIBLE
                }

                // The flag is read back from the view after the flip, e.g. GONE becomes VISIBLE
                // and the flag becomes true, so onResume reapplies the same state.
                googleHomeDetailsVisible =
                    requireView().findViewById<ConstraintLayout>(ViewIds.googleHomeHiddenViewConstraintLayout).visibility == View.VISIBLE
            }

            R.id.alexaHomeFixedCardView -> {

                if (requireView().findViewById<ConstraintLayout>(ViewIds.alexaHomeHiddenViewConstraintLayout).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(ViewIds.alexaHomeHiddenViewConstraintLayout).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<ConstraintLayout>(ViewIds.alexaHomeHiddenViewConstraintLayout).visibility =
                        View.VISIBLE
                }

                alexaHomeDetailsVisible =
                    requireView().findViewById<ConstraintLayout>(ViewIds.alexaHomeHiddenViewConstraintLayout).visibility == View.VISIBLE
            }

            R.id.learnMoreAboutSmartHomeTextView -> {
                navigateToOnBoarding()
            }

            R.id.googleHomeWebsiteCardView -> {
                // Opens the fixed platform website in the shared custom tab.
                customTabsIntent.launchUrl(
                    requireContext(),
                    Uri.parse("https://home.google.com/welcome/").buildUpon().build()
                )
            }

            // Builds its own tab because it launches from the application instance rather than the
            // fragment's context; the target address comes from a string resource.
            R.id.googleHomeUnlinkCardView -> {
                CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(
                        CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(ColorHelper.getColor(R.color.primary))
                            .setSecondaryToolbarColor(ColorHelper.getColor(R.color.primary_dark))
                            .build()
                    )
                    .build().apply {
                        // Starting an activity from a non-Activity context requires
                        // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }.launchUrl(
                        HomeLinkConnectApp.getInstance(),
                        Uri.parse(StringResources.getString(R.string.unlink_google_home_link))
                            .buildUpon().build()
                    )
            }

            R.id.googleHomeGuideCardView -> {
                this.findNavController().apply {
                    // Navigating only while this fragment is current keeps a quick double tap from
                    // firing the action a second time from the guide screen, where the action id
                    // is not defined and navigate would throw.
                    if (currentDestination?.id == R.id.smartHomeFragment) {
                        this.navigate(R.id.action_smartHomeFragment_to_smartHomeGoogleGuideFragment)
                    }
                }
            }

            // Tries to open a named activity in the companion app directly, and falls back to that
            // package's store page when it cannot.
            R.id.googleHomeAppCardView -> {
                val chromecastAppPackage = "com.google.android.apps.chromecast.app"
                val chromecastAppActivity =
                    "com.google.android.apps.chromecast.app.DiscoveryActivity"

                try {
                    var chromecastAppIntent = Intent().apply {
                        this.setClassName(
                            chromecastAppPackage, chromecastAppActivity
                        )
                    }

                    // resolveActivity returns null when no installed component matches the
                    // explicit class name, which is how a missing app is detected here.
                    val resolveInfo =
                        chromecastAppIntent.resolveActivity(requireContext().packageManager)

                    // For example, with the app absent resolveInfo is null and the intent is
                    // replaced by an ACTION_VIEW for the store page built from the same package
                    // name.
                    chromecastAppIntent = if (resolveInfo != null) {
                        chromecastAppIntent
                    } else {
                        Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/details?id=$chromecastAppPackage".toUri()
                        )
                    }

                    // Both the direct launch and the store fallback are started in a new task.
                    chromecastAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(chromecastAppIntent)

                } catch (exp: Exception) {
                    // Reached when starting the explicit activity throws (for example
                    // ActivityNotFoundException or SecurityException); the user is sent to the
                    // store page instead.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/details?id=$chromecastAppPackage".toUri()
                        ).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    )
                }
            }

            // Same flow as the other website card, with its own fixed address.
            R.id.alexaHomeWebsiteCardView -> {
                customTabsIntent.launchUrl(
                    requireContext(), Uri.parse("https://alexa.com/welcome/").buildUpon().build()
                )
            }

            R.id.alexaHomeGuideCardView -> {
                this.findNavController().apply {
                    if (currentDestination?.id == R.id.smartHomeFragment) {
                        this.navigate(R.id.action_smartHomeFragment_to_smartHomeAlexaGuideFragment)
                    }
                }
            }

            // Mirrors the other unlink branch, including the separate tab and the new-task flag
            // needed for the application context.
            R.id.alexaHomeUnlinkCardView -> {
                CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(
                        CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(ColorHelper.getColor(R.color.primary))
                            .setSecondaryToolbarColor(ColorHelper.getColor(R.color.primary_dark))
                            .build()
                    )
                    .build().apply {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }.launchUrl(
                        HomeLinkConnectApp.getInstance(),
                        Uri.parse(StringResources.getString(R.string.unlink_alexa_home_link))
                            .buildUpon().build()
                    )
            }

            // Mirrors the companion-app branch above with a different package and launcher
            // activity, including the same store-page fallbacks.
            R.id.alexaHomeAppCardView -> {
                val alexaAppPackage = "com.amazon.dee.app"
                val alexaAppActivity = "com.amazon.dee.app.Launcher"

                try {
                    var alexaAppIntent = Intent().apply {
                        this.setClassName(alexaAppPackage, alexaAppActivity)
                    }

                    val resolveInfo =
                        alexaAppIntent.resolveActivity(requireContext().packageManager)

                    alexaAppIntent = if (resolveInfo != null) {
                        alexaAppIntent
                    } else {
                        Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/details?id=$alexaAppPackage".toUri()
                        )
                    }

                    alexaAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(alexaAppIntent)

                } catch (exception: Exception) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/details?id=$alexaAppPackage".toUri()
                        ).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    )
                }
            }
        }
    }

    /**
     * Requests the account's platform connections and turns the reply into card styling. All four
     * non-success callbacks log and route to the error screen, so after a failure the cards keep
     * whatever styling they had.
     */
    private fun loadPlatformConnections() {
        NimbusApiClient.api.listConnections()
            .enqueue(object :
                NimbusCall.Callback<NimbusResponseEnvelope<List<PlatformConnection>>> {
                override fun onSuccess(
                    response: Response<NimbusResponseEnvelope<List<PlatformConnection>>>,
                    data: NimbusResponseEnvelope<List<PlatformConnection>>
                ) {
                    // The reply may land after the view is gone (onResume sent the user to onboarding).
                    if (view == null) return

                    // Both sections are reset to unlinked first, so a platform missing from the
                    // reply never keeps linked styling from an earlier load.
                    updateAlexaHomeCards(false)

                    updateGoogleHomeCards(false)

                    // For example, a reply of [Alexa, Other] leaves the Alexa section linked, the
                    // Google section unlinked, and the header in its linked wording; an empty list
                    // leaves both unlinked.
                    data.data.forEach {

                        // Names are matched exactly and case-sensitively; any other name is
                        // ignored, and a repeated name just reapplies linked styling.
                        when (it.name) {
                            "Google" -> {
                                updateGoogleHomeCards(true)
                            }

                            "Alexa" -> {
                                updateAlexaHomeCards(true)
                            }
                        }
                    }

                    // Must run after the loop because it reads the linked flags the card updates
                    // have just set.
                    updatePlatformHeader()
                }

                // Client error with a parsed error envelope.
                override fun onError(
                    response: Response<NimbusResponseEnvelope<List<PlatformConnection>>>,
                    errorResponse: NimbusErrorEnvelope
                ) {
                    Log.e(tag, "Client Error: $errorResponse")
                    navigateToSmartHomeError()
                }

                override fun onServerError(
                    response: Response<*>
                ) {
                    Log.e(tag, "Server Error: $response")
                    navigateToSmartHomeError()
                }

                override fun onFailure(throwable: Throwable) {
                    Log.e(tag, "Unexpected Error: $throwable")
                    navigateToSmartHomeError()
                }

                override fun onNetworkFailure(throwable: Throwable) {
                    Log.e(tag, "Network Error: $throwable")
                    navigateToSmartHomeError()
                }
            })
    }

    /**
     * Chooses the header wording from the two linked flags: linked text with an inline icon when
     * at least one platform is linked, otherwise the add-a-platform text.
     */
    private fun updatePlatformHeader() {
        if (alexaHomeLinked || googleHomeLinked) {
            requireView().findViewById<TextView>(ViewIds.addSmartHomePlatformTitleTextView).text =
                StringResources.getString(R.string.verify_connection)

            // linked-platform icon, drawn inline in the hint text
            val drawable = IconHelper.getDrawable(R.drawable.ic_link)
            // A drawable starts with empty bounds, and ImageSpan draws it at those bounds, so
            // without this the icon would have zero size.
            drawable.bounds = Rect(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            val imageSpan = ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)
            val spannableString =
                SpannableString(StringResources.getString(R.string.look_for_link))
            // Covers character indices 13 to 17 (the end index is exclusive), which are drawn as
            // the icon instead of as text; the resource string must be at least 18 characters long
            // or setSpan throws IndexOutOfBoundsException.
            spannableString.setSpan(imageSpan, 13, 18, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            requireView().findViewById<TextView>(ViewIds.addSmartHomeBodyTextView).text =
                spannableString
        } else {
            // With nothing linked the body gets plain text, which also clears any icon span from
            // an earlier linked state.
            requireView().findViewById<TextView>(ViewIds.addSmartHomePlatformTitleTextView).text =
                StringResources.getString(R.string.add_smart_home_platform)

            requireView().findViewById<TextView>(ViewIds.addSmartHomeBodyTextView).text =
                StringResources.getString(R.string.below_is_the_list_of_platforms)
        }
    }

    /**
     * Stores the linked state and restyles the whole Google section to match: unlink card
     * visibility, card and panel colours, both link icons, status text and colour, and body text.
     * The app card is not recoloured in either branch.
     */
    private fun updateGoogleHomeCards(isLinked: Boolean) {

        googleHomeLinked = isLinked

        if (isLinked) {
            // The unlink card is shown only for a linked platform.
            requireView().findViewById<MaterialCardView>(ViewIds.googleHomeUnlinkCardView).visibility =
                View.VISIBLE

            requireView().findViewById<MaterialCardView>(ViewIds.googleHomeFixedCardView)
                .setCardBackgroundColor(
                    ColorHelper.getColor(R.color.blue_light)
                )
            requireView().findViewById<MaterialCardView>(ViewIds.googleHomeFixedCardView)
                .setStrokeColor(
                    ColorHelper.getColor(R.color.white_25_alpha)
                )

            requireView().findViewById<ConstraintLayout>(ViewIds.googleHomeHiddenViewConstraintLayout)
                .setBackgroundColor(
                    ColorHelper.getColor(R.color.blue_light_accent)
                )

            requireView().findViewById<MaterialCardView>(ViewIds.googleHomeWebsiteCardView)
                .setBackgroundColor(
                    ColorHelper.getColor(R.color.blue_light_accent)
                )

            requireView().findViewById<MaterialCardView>(ViewIds.googleHomeGuideCardView)
                .setBackgroundColor(
                    ColorHelper.getColor(R.color.blue_light_accent)
                )

            // The connection image and the status image always show the same drawable: ic_link
            // when linked, ic_link_off otherwise.
            requireView().findViewById<ImageView>(ViewIds.googleHomeConnectionImageView)
                .setImageResource(R.drawable.ic_link)

            requireView().findViewById<ImageView>(ViewIds.googleHomeConnectionStatusImageView)
                .setImageResource(R.drawable.ic_link)

            requireView().findViewById<TextView>(ViewIds.completeInGoogleHomeTextView).text =
                StringResources.getString(R.string.connected_to_google_home)

            requireView().findViewById<TextView>(ViewIds.completeInGoogleHomeTextView)
                .setTextColor(
                    ColorHelper.getColor(R.color.white_60_alpha)
                )

            // Body text changes with the state as well, so both branches must set every view to
            // keep the section consistent when the state flips.
            requireView().findViewById<TextView>(ViewIds.googleHomeBodyTextView).text =
                StringResources.getString(R.string.add_google_home_functions)
        } else {
            // The unlinked branch resets every view the linked branch changed, so repeated reloads
            // can move a section back and forth in either direction.
            requireView().findViewById<MaterialCardView>(ViewIds.googleHomeUnlinkCardView).visibility =
                View.GONE

            requireView().findViewById<MaterialCardView>(ViewIds.googleHomeFixedCardView)
                .setCardBackgroundColor(
                    ColorHelper.getColor(R.color.card_background)
                )

            requireView().findViewById<MaterialCardView>(ViewIds.googleHomeFixedCardView)
                .setStrokeColor(
                    ColorHelper.getColor(R.color.white_15_alpha)
                )

            requireView().findViewById<ConstraintLayout>(ViewIds.googleHomeHiddenViewConstraintLayout)
                .setBackgroundColor(
                    ColorHelper.getColor(R.color.card_background_secondary)
                )

            requireView().findViewById<MaterialCardView>(ViewIds.googleHomeWebsiteCardView)
                .setBackgroundColor(
                    ColorHelper.getColor(R.color.card_background_secondary)
                )

            requireView().findViewById<MaterialCardView>(ViewIds.googleHomeGuideCardView)
                .setBackgroundColor(
                    ColorHelper.getColor(R.color.card_background_secondary)
                )

            requireView().findViewById<ImageView>(ViewIds.googleHomeConnectionImageView)
                .setImageResource(R.drawable.ic_link_off)

            requireView().findViewById<ImageView>(ViewIds.googleHomeConnectionStatusImageView)
                .setImageResource(R.drawable.ic_link_off)

            requireView().findViewById<TextView>(ViewIds.completeInGoogleHomeTextView).text =
                StringResources.getString(R.string.complete_in_google_home_app)

            // An unlinked section shows its status line in the text_yellow colour, against
            // white_60_alpha when linked.
            requireView().findViewById<TextView>(ViewIds.completeInGoogleHomeTextView)
                .setTextColor(
                    ColorHelper.getColor(R.color.text_yellow)
                )

            requireView().findViewById<TextView>(ViewIds.googleHomeBodyTextView).text =
                StringResources.getString(R.string.connect_your_homelink_accout_to_google_home)
        }
    }

    /**
     * Same restyling as updateGoogleHomeCards applied to the alexaHome* views; a change to one
     * section's styling normally needs the matching change here.
     */
    private fun updateAlexaHomeCards(isLinked: Boolean) {

        alexaHomeLinked = isLinked

        if (isLinked) {
            requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeUnlinkCardView).visibility =
                View.VISIBLE

            requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeFixedCardView)
                .setCardBackgroundColor(
                    ColorHelper.getColor(R.color.blue_light)
                )

            requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeFixedCardView)
                .setStrokeColor(
                    ColorHelper.getColor(R.color.white_25_alpha)
                )

            requireView().findViewById<ConstraintLayout>(ViewIds.alexaHomeHiddenViewConstraintLayout)
                .setBackgroundColor(
                    ColorHelper.getColor(R.color.blue_light_accent)
                )

            requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeWebsiteCardView)
                .setBackgroundColor(
                    ColorHelper.getColor(R.color.blue_light_accent)
                )

            requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeGuideCardView)
                .setBackgroundColor(
                    ColorHelper.getColor(R.color.blue_light_accent)
                )

            requireView().findViewById<ImageView>(ViewIds.alexaHomeConnectionImageView)
                .setImageResource(R.drawable.ic_link)

            requireView().findViewById<ImageView>(ViewIds.alexaHomeConnectionStatusImageView)
                .setImageResource(R.drawable.ic_link)

            requireView().findViewById<TextView>(ViewIds.completeInAlexaHomeTextView).text =
                StringResources.getString(R.string.connected_to_alexa_home)

            requireView().findViewById<TextView>(ViewIds.completeInAlexaHomeTextView)
                .setTextColor(
                    ColorHelper.getColor(R.color.white_60_alpha)
                )

            requireView().findViewById<TextView>(ViewIds.alexaHomeBodyTextView).text =
                StringResources.getString(R.string.add_alexa_home_functions)
        } else {
            requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeUnlinkCardView).visibility =
                View.GONE

            requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeFixedCardView)
                .setCardBackgroundColor(
                    ColorHelper.getColor(R.color.card_background)
                )

            requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeFixedCardView)
                .setStrokeColor(
                    ColorHelper.getColor(R.color.white_15_alpha)
                )

            requireView().findViewById<ConstraintLayout>(ViewIds.alexaHomeHiddenViewConstraintLayout)
                .setBackgroundColor(
                    ColorHelper.getColor(R.color.card_background_secondary)
                )

            requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeWebsiteCardView)
                .setBackgroundColor(
                    ColorHelper.getColor(R.color.card_background_secondary)
                )

            requireView().findViewById<MaterialCardView>(ViewIds.alexaHomeGuideCardView)
                .setBackgroundColor(
                    ColorHelper.getColor(R.color.card_background_secondary)
                )

            requireView().findViewById<ImageView>(ViewIds.alexaHomeConnectionImageView)
                .setImageResource(R.drawable.ic_link_off)

            requireView().findViewById<ImageView>(ViewIds.alexaHomeConnectionStatusImageView)
                .setImageResource(R.drawable.ic_link_off)

            requireView().findViewById<TextView>(ViewIds.completeInAlexaHomeTextView).text =
                StringResources.getString(R.string.complete_in_alexa_home_app)

            requireView().findViewById<TextView>(ViewIds.completeInAlexaHomeTextView)
                .setTextColor(
                    ColorHelper.getColor(R.color.text_yellow)
                )

            requireView().findViewById<TextView>(ViewIds.alexaHomeBodyTextView).text =
                StringResources.getString(R.string.connect_your_homelink_accout_to_alexa_home)
        }
    }

    /**
     * A null value is treated as unknown and ignored, and only an explicit false leaves for the
     * no-network screen; a return to true does nothing here.
     */
    private fun onNetworkStateChanged(isConnected: Boolean?) {
        if (isConnected != null && !isConnected) {
            navigateToNoNetwork()
        }
    }

    /**
     * Called from onResume and from the learn-more link; the destination check keeps a second call
     * during the transition from navigating twice.
     */
    private fun navigateToOnBoarding() {
        this.findNavController().apply {
            if (currentDestination?.id == R.id.smartHomeFragment) {
                this.navigate(R.id.action_smartHomeFragment_to_onBoardingSmartHomeFragment)
            }
        }
    }

    /**
     * Same destination guard as the other navigations, since network changes can arrive while
     * another screen is already showing.
     */
    private fun navigateToNoNetwork() {
        this.findNavController().apply {
            if (currentDestination?.id == R.id.smartHomeFragment) {
                this.navigate(R.id.action_smartHomeFragment_to_smartHomeNoNetworkFragment)
            }
        }
    }

    private fun navigateToSmartHomeError() {
        // A screen already left (e.g. for the no-network screen) has no nav controller to ask.
        if (!isAdded) return
        this.findNavController().apply {
            // Also keeps several failure callbacks in a row from stacking more than one error
            // screen.
            if (currentDestination?.id == R.id.smartHomeFragment) {
                this.navigate(R.id.action_smartHomeFragment_to_smartHomeErrorFragment)
            }
        }
    }
}
