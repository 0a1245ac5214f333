/*
 * Shows the one-touch onboarding card as front and back fragments inside the host's frame layout.
 * The host adds the front face when first created, the front face's link flips to the back face
 * with a replace kept on the back stack, and the back face's close icon pops it to flip back. Both
 * faces have a create-account button whose navigateNextStep chooses a navigation action from the
 * NavController's current destination, so the button works under onBoardingFragment or
 * onBoardingOneTouchSmartHomeLearnMoreFragment. The back face also opens a URL from a string
 * resource in a custom tab. Views are found through per-fragment caches emptied when each view is
 * destroyed.
 */
package app.onboarding

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import resources.ColorHelper
import resources.StringResources
import com.dortefen.homelink.connect.R.id as ViewIds

class OnboardingOneTouchFragment : Fragment() {

    private val viewCache = mutableMapOf<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This add is not put on the back stack, so closing the back card pops only the flip and
        // lands on this front card.
        // A recreated fragment finds its card restored by the manager, so it adds none.
        if (savedInstanceState == null) parentFragmentManager.beginTransaction()
            .add(R.id.onboardingOneTouchFrameLayout, OneTouchFrontCardFragment())
            .commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_onboarding_one_touch, container, false)

    /**
     * Back face of the card, reached through the front face's flip. It offers the create-account
     * step, a close icon and a learn-more link.
     */
    class OneTouchBackCardFragment : Fragment() {

        private val viewCache = mutableMapOf<Int, View>()

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View =
            inflater.inflate(R.layout.fragment_onboarding_one_touch_card_back, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val scale = resources.displayMetrics.density
            (findCachedView(ViewIds.onboardingOneTouchBackCardView) as MaterialCardView).apply {
                // Camera distance is in pixels, so it is scaled by density to keep the flip
                // looking alike across screens; density 2.5 gives 20000 px.
                cameraDistance = 8000 * scale
                // The card view itself is disabled, but its child button and text views keep their
                // own click listeners.
                isEnabled = false
            }

            (findCachedView(ViewIds.onboardingOneTouchBackCreateAccountButton) as MaterialButton).setOnClickListener {
                navigateNextStep(it)
            }

            (findCachedView(ViewIds.onboardingOneTouchBackCloseImageView) as ImageView).setOnClickListener {
                // Go back to the front card.
                parentFragmentManager.popBackStack()
            }

            (findCachedView(ViewIds.homelinkConnectLearnMoreTextView) as TextView).setOnClickListener {
                openLearnMore(it)
            }
        }

        private fun openLearnMore(view: View) {
            openConnectUrl()
        }

        // Opens the connect page in a custom tab.
        private fun openConnectUrl() {
            // The address comes from a string resource and is read again on each click.
            val url = StringResources.getString(
                R.string.connect_homelink_url
            )
            val uri = Uri.parse(url).buildUpon().build()
            val customTabsIntent: CustomTabsIntent = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(ColorHelper.getColor(R.color.primary))
                        .setSecondaryToolbarColor(ColorHelper.getColor(R.color.primary_dark))
                        .build()
                )
                .build()
            // launchUrl gets the application context below rather than an activity, which is why
            // the intent needs FLAG_ACTIVITY_NEW_TASK to start.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.launchUrl(
                HomeLinkConnectApp.getAppContext(), uri
            )
        }

        override fun onDestroyView() {
            super.onDestroyView()
            clearViews()
        }

        fun clearViews() {
            viewCache.clear()
        }

        // Looks a view up by id in this fragment's view, caching the hits.
        fun findCachedView(id: Int): View? {
            var view = viewCache[id]
            if (view == null) {
                // This returns null without caching when the view is absent or lacks the id.
                view = getView()?.findViewById(id) ?: return null
                viewCache[id] = view
            }
            return view
        }

        // The create-account action depends on where the onboarding card is shown.
        private fun navigateNextStep(view: View) {
            // An action id belongs to the destination it starts from, and NavController.navigate
            // throws IllegalArgumentException for an action the current destination cannot reach,
            // so the action is chosen by where the controller is now.
            val navController = findNavController()
            // For example, under onBoardingFragment the button goes to the new_create_account
            // graph, and under onBoardingOneTouchSmartHomeLearnMoreFragment it goes to the
            // create_account graph. Any other destination, or a null one, reaches the empty else
            // and the click does nothing.
            when (navController.currentDestination?.id) {
                R.id.onBoardingFragment -> navController.navigate(R.id.action_onBoardingFragment_to_new_create_account_nav_graph)
                R.id.onBoardingOneTouchSmartHomeLearnMoreFragment -> navController.navigate(R.id.action_onBoardingOneTouchSmartHomeLearnMoreFragment_to_create_account_nav_graph)
                else -> {
                }
            }
        }
    }

    class OneTouchFrontCardFragment : Fragment() {

        private val viewCache = mutableMapOf<Int, View>()

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View =
            inflater.inflate(R.layout.fragment_onboarding_one_touch_card_front, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val scale = resources.displayMetrics.density
            (findCachedView(ViewIds.onboardingOneTouchFrontCardView) as MaterialCardView).apply {
                // This is the same scaled distance as the back face, so the two halves of the flip
                // share one perspective.
                cameraDistance = 8000 * scale
                isEnabled = false
            }

            (findCachedView(ViewIds.onboardingOneTouchFrontCreateAccountButton) as MaterialButton).setOnClickListener {
                navigateNextStep(it)
            }

            (findCachedView(ViewIds.onboardingOneTouchFrontLinkTextView) as TextView).setOnClickListener {
                flipToBackCard()
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // After the flip this fragment stays on the back stack without a view. Clearing here
            // means the view rebuilt on pop is looked up afresh.
            clearViews()
        }

        fun clearViews() {
            viewCache.clear()
        }

        // Looks a view up by id in this fragment's view, caching the hits.
        fun findCachedView(id: Int): View? {
            var view = viewCache[id]
            if (view == null) {
                view = getView()?.findViewById(id) ?: return null
                viewCache[id] = view
            }
            return view
        }

        // Replaces this card with the back card using a flip animation.
        private fun flipToBackCard() {
            // Enter and exit use the right-flip animators. The pop pair, used when the back card's
            // close icon pops this entry, uses the left-flip ones.
            parentFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                    R.animator.card_flip_left_in, R.animator.card_flip_left_out
                )
                .replace(R.id.onboardingOneTouchFrameLayout, OneTouchBackCardFragment())
                .addToBackStack(null)
                .commit()
        }

        // The create-account action depends on where the onboarding card is shown.
        private fun navigateNextStep(view: View) {
            val navController = findNavController()
            // This is the same destination check as the back face's, so the button leads to the
            // same place from either side.
            when (navController.currentDestination?.id) {
                R.id.onBoardingFragment -> navController.navigate(R.id.action_onBoardingFragment_to_new_create_account_nav_graph)
                R.id.onBoardingOneTouchSmartHomeLearnMoreFragment -> navController.navigate(R.id.action_onBoardingOneTouchSmartHomeLearnMoreFragment_to_create_account_nav_graph)
                else -> {
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    fun clearViews() {
        viewCache.clear()
    }
}
