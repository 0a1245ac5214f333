/*
 * Shows the get-started onboarding card as two fragment faces in the host's frame layout. The host
 * adds the front face when first created, and the front face's learn-more link flips to the back
 * face with a replace kept on the back stack. Either face's start-programming button shows a
 * BleMirrorDialog built with that fragment as its BleMirrorButtonListener, whose onYesClicked and
 * onNoClicked lead to the add-new-mirror destination or the training graph. The back face also
 * opens a web page in a custom tab, and its close icon pops the flip. Views are found through
 * per-fragment caches that are emptied whenever that fragment's view is destroyed.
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
import ui.dialog.BleMirrorButtonListener
import ui.dialog.BleMirrorDialog
import resources.ColorHelper
import resources.StringResources
import com.dortefen.homelink.connect.R.id as ViewIds

class OnboardingGetStartedFragment : Fragment() {

    private val viewCache = mutableMapOf<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This add is not put on the back stack, so the back card's close control pops only the
        // flip and lands on this front card.
        // A recreated fragment finds its card restored by the manager, so it adds none.
        if (savedInstanceState == null) parentFragmentManager.beginTransaction()
            .add(R.id.onboardingGetStartedFrameLayout, GetStartedFrontCardFragment())
            .commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_onboarding_get_started, container, false)

    /**
     * Front face of the card. Its start-programming button shows a BleMirrorDialog, and this
     * fragment serves as that dialog's BleMirrorButtonListener.
     */
    class GetStartedFrontCardFragment : Fragment(), BleMirrorButtonListener {

        // This is null until onViewCreated runs, and it is replaced with a new dialog each time
        // the view is created.
        private var bleMirrorDialog: BleMirrorDialog? = null

        private val viewCache = mutableMapOf<Int, View>()

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View =
            inflater.inflate(R.layout.fragment_onboarding_get_started_card_front, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            (findCachedView(ViewIds.onboardingGetStartedFrontCardView) as MaterialCardView).apply {
                isEnabled = false
            }

            // This second lookup of the same card id is answered from the cache filled just above.
            // The density scaling keeps the flip's perspective alike across screens; for example,
            // at density 3.0 the distance is 24000 px.
            val scale = resources.displayMetrics.density
            (findCachedView(ViewIds.onboardingGetStartedFrontCardView) as MaterialCardView).cameraDistance = 8000 * scale

            // Passing this fragment as the listener ties the dialog to onYesClicked and
            // onNoClicked below.
            bleMirrorDialog = BleMirrorDialog(requireContext(), parentFragmentManager, this)

            (findCachedView(
                ViewIds.onboardingGetStartedFrontStartProgrammingButton
            ) as MaterialButton).setOnClickListener {
                showProgrammingDialog()
            }

            (findCachedView(ViewIds.onboardingGetStartedFrontLearnMoreLinkTextView) as TextView).setOnClickListener {
                flipToBackCard()
            }
        }

        private fun showProgrammingDialog() {
            // Does nothing until onViewCreated has built the dialog.
            bleMirrorDialog?.show()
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
                // The safe call covers lookups made before the view exists or after it is
                // destroyed. A miss returns null and leaves the cache unchanged.
                view = getView()?.findViewById(id) ?: return null
                viewCache[id] = view
            }
            return view
        }

        // Replaces this card with the back card using a flip animation.
        private fun flipToBackCard() {
            // The right-flip animations play as the back card enters. The left-flip pair is kept
            // for the pop that the back card's close icon triggers, and addToBackStack is what
            // makes that pop possible.
            parentFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                    R.animator.card_flip_left_in, R.animator.card_flip_left_out
                )
                .replace(R.id.onboardingGetStartedFrameLayout, GetStartedBackCardFragment())
                .addToBackStack(null)
                .commit()
        }

        override fun onYesClicked(view: View) {
            // A yes answer leads to the add-new-mirror destination.
            findNavController().navigate(R.id.action_onBoardingFragment_to_inMirrorAddNewMirrorFragment)
        }

        override fun onNoClicked(view: View) {
            // A no answer leads to the training navigation graph instead.
            findNavController().navigate(R.id.action_onBoardingFragment_to_homelink_training_nav_graph)
        }

    }

    /**
     * Back face of the card, with its own start-programming button, a learn-more link to a web
     * page and a close icon that reverses the flip.
     */
    class GetStartedBackCardFragment : Fragment(), BleMirrorButtonListener {

        private var bleMirrorDialog: BleMirrorDialog? = null

        private val viewCache = mutableMapOf<Int, View>()

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View =
            inflater.inflate(R.layout.fragment_onboarding_get_started_card_back, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val scale = resources.displayMetrics.density
            (findCachedView(ViewIds.onboardingGetStartedBackCardView) as MaterialCardView).apply {
                // This uses the same density-scaled camera distance as the front face, so the
                // reverse flip has the same perspective.
                cameraDistance = 8000 * scale
                isEnabled = false
            }

            // The back card builds its own dialog, so answers given here reach this fragment's
            // callbacks and not the front card's.
            bleMirrorDialog = BleMirrorDialog(requireContext(), parentFragmentManager, this)

            (findCachedView(ViewIds.onboardingGetStartedBackLearnMoreTextView) as TextView).setOnClickListener {
                openLearnMore(it)
            }

            (findCachedView(ViewIds.onboardingGetStartedBackStartProgrammingButton) as MaterialButton).setOnClickListener {
                showProgrammingDialog()
            }

            (findCachedView(ViewIds.onboardingGetStartedBackCloseImageView) as ImageView).setOnClickListener {
                // Go back to the front card.
                parentFragmentManager.popBackStack()
            }
        }

        private fun showProgrammingDialog() {
            bleMirrorDialog?.show()
        }

        // Opens the welcome page in a custom tab.
        private fun openLearnMore(view: View) {
            // The custom tab's toolbar takes the primary color and its secondary toolbar the
            // primary_dark color, both read through ColorHelper.
            val customTabsIntent: CustomTabsIntent = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(ColorHelper.getColor(R.color.primary))
                        .setSecondaryToolbarColor(ColorHelper.getColor(R.color.primary_dark))
                        .build()
                )
                .build()
            // The tab is launched from the application context, not from this fragment's activity,
            // and starting an activity from a non-activity context requires
            // FLAG_ACTIVITY_NEW_TASK.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.launchUrl(
                HomeLinkConnectApp.getAppContext(), Uri.parse(
                    StringResources.getString(R.string.https_homelink_com_home_welcome)
                )
            )
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // Clearing here drops the references to views of the hierarchy being destroyed.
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

        /**
         * These are the same destinations as the front card's callbacks, so a dialog answer leads
         * to the same place from either face.
         */
        override fun onYesClicked(view: View) {
            findNavController().navigate(R.id.action_onBoardingFragment_to_inMirrorAddNewMirrorFragment)
        }

        override fun onNoClicked(view: View) {
            findNavController().navigate(R.id.action_onBoardingFragment_to_homelink_training_nav_graph)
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
