/*
 * Shows a two-sided onboarding card. The host fragment adds a front card fragment to its frame
 * layout once, and the front card's learn-more link replaces it with the back card through a flip
 * animation recorded on the back stack. The back card's close icon pops that entry, which plays
 * the reverse flip and restores the front card. Both faces disable their card view, scale its
 * camera distance by screen density for the 3D rotation, and send a pair button to the add-mirror
 * navigation action. Each fragment keeps a view cache that findCachedView fills and onDestroyView
 * empties.
 */
package app.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.dortefen.homelink.connect.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.dortefen.homelink.connect.R.id as ViewIds

/**
 * The card fragments run on the same fragment manager that holds this host, and their transactions
 * target onboardingConnectedExperienceFrameLayout.
 */
class OnboardingConnectedFragment : Fragment() {

    private val viewCache = mutableMapOf<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This add is not put on the back stack, so popping the flip returns to the front card
        // instead of emptying the frame.
        // A recreated fragment finds its card restored by the manager, so it adds none.
        if (savedInstanceState == null) parentFragmentManager.beginTransaction()
            .add(R.id.onboardingConnectedExperienceFrameLayout, ConnectedFrontCardFragment())
            .commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_onboarding_connected_experience, container, false)

    /**
     * Back face of the card. The front card's replace transaction puts it in place, so its close
     * icon only has to pop the back stack to flip back.
     */
    class ConnectedBackCardFragment : Fragment() {

        private val viewCache = mutableMapOf<Int, View>()

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View =
            inflater.inflate(R.layout.fragment_onboarding_connected_experience_card_back, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val scale = resources.displayMetrics.density
            (findCachedView(ViewIds.onboardingConnectedExperienceBackCardView) as MaterialCardView).apply {
                // cameraDistance is measured in pixels, so scaling by density keeps the flip's
                // perspective alike across screens: at density 2.0 this is 16000 px, and at 3.0 it
                // is 24000 px.
                cameraDistance = 8000 * scale
                // Disabling the card view does not disable its children, so the buttons inside
                // still receive clicks.
                isEnabled = false
            }

            (findCachedView(ViewIds.onboardingConnectedExperienceBackPairMirrorButton) as MaterialButton).setOnClickListener {
                navigateToAddMirror(it)
            }

            (findCachedView(ViewIds.onboardingConnectedExperienceBackCloseImageView) as ImageView).setOnClickListener {
                // Go back to the front card.
                parentFragmentManager.popBackStack()
            }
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
                // If there is no root view yet or the id is not in it, the method returns null and
                // caches nothing, so a later call searches again.
                view = getView()?.findViewById(id) ?: return null
                viewCache[id] = view
            }
            return view
        }

        private fun navigateToAddMirror(view: View) {
            // Navigation.findNavController walks up from the clicked view to the NavController
            // that owns the surrounding screen.
            Navigation.findNavController(view).navigate(R.id.action_onBoardingFragment_to_inMirrorAddNewMirrorFragment)
        }
    }

    class ConnectedFrontCardFragment : Fragment() {

        private val viewCache = mutableMapOf<Int, View>()

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View =
            inflater.inflate(R.layout.fragment_onboarding_connected_experience_card_front, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val scale = resources.displayMetrics.density
            (findCachedView(ViewIds.onboardingConnectedExperienceFrontCardView) as MaterialCardView).apply {
                // This uses the same density-scaled distance as the back face, so both halves of
                // the flip rotate with one perspective.
                cameraDistance = 8000 * scale
                isEnabled = false
            }

            (findCachedView(ViewIds.onboardingConnectedExperienceFrontPairMirrorButton) as MaterialButton).setOnClickListener {
                navigateToAddMirror(it)
            }

            (findCachedView(ViewIds.onboardingConnectedExperienceFrontLearnMoreLinkTextView) as TextView).setOnClickListener {
                flipToBackCard()
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // When the flip replaces this card, the back stack keeps the fragment but destroys its
            // view. Popping back builds a new view, and stale cache entries would point at the old
            // hierarchy.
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

        private fun navigateToAddMirror(view: View) {
            Navigation.findNavController(view).navigate(R.id.action_onBoardingFragment_to_inMirrorAddNewMirrorFragment)
        }

        // Replaces this card with the back card using a flip animation.
        private fun flipToBackCard() {
            // The animation arguments are enter, exit, pop enter and pop exit. The right-flip pair
            // plays now, and the left-flip pair plays when popBackStack undoes this replace.
            parentFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                    R.animator.card_flip_left_in, R.animator.card_flip_left_out
                )
                .replace(R.id.onboardingConnectedExperienceFrameLayout, ConnectedBackCardFragment())
                .addToBackStack(null)
                .commit()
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
