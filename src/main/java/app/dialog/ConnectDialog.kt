/*
 * Dialog fragment that shows an optional icon, title, messages, notice, a "do not show again"
 * check box, a loading spinner and up to three action cards. Each public property stores its value
 * and, through its setter, pushes it into the inflated view at once. Before the view exists those
 * lookups find nothing and do nothing, so onViewCreated replays every stored value through
 * updateViews. Properties can therefore be set before or after the dialog is shown, but the click
 * listeners are wired only once the view is created.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import api.NimbusApiClient
import com.dortefen.homelink.connect.R
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.squareup.picasso.Picasso

// Clicking a card passes a bundle (with the check box state when shown) to its listener, then dismisses the dialog
class ConnectDialog : DialogFragment() {

    companion object

    @DrawableRes var iconRes: Int? = null
        set(value) { field = value; updateIcon() }
    private var iconUrl: String? = null
    var title: String? = null
        set(value) { field = value; updateTitle() }
    var message: String? = null
        set(value) { field = value; updateMessage() }
    private var secondaryMessage: SpannableString? = null
    @DrawableRes var secondaryIconRes: Int? = null
        set(value) { field = value; updateSecondaryIcon() }
    /**
     * Controls both the check box visibility and whether card clicks report the check box state in
     * their bundle.
     */
    var showDoNotShowAgain: Boolean = false
        set(value) { field = value; updateDoNotShowVisibility() }
    private var doNotShowAgainText: String? = null
    private var doNotShowAgainChecked: Boolean? = null
    private var notice: String? = null
    var primaryText: String? = null
        set(value) { field = value; updatePrimaryCard() }
    var secondaryText: String? = null
        set(value) { field = value; updateSecondaryCard() }
    var tertiaryText: String? = null
        set(value) { field = value; updateTertiaryCard() }
    /**
     * Backing flag for isShowing.
     */
    private var showing: Boolean = false
    var primaryListener: PrimaryActionListener? = null
    var secondaryListener: SecondaryActionListener? = null
    var tertiaryListener: TertiaryActionListener? = null
    /**
     * Three-state flag, where null and false both hide the spinner and only true shows it.
     */
    private var loading: Boolean? = null

    var isLoading: Boolean?
        get() = loading
        set(value) { loading = value; updateLoading() }

    var secondaryMessageSpannable: SpannableString?
        get() = secondaryMessage
        set(value) { secondaryMessage = value; updateSecondaryMessage() }

    /**
     * Goes through the property setter, so the check box visibility updates at once if the view
     * exists.
     */
    fun shouldShowDoNotShowAgain(show: Boolean) {
        showDoNotShowAgain = show
    }

    /**
     * The icon view is shared with iconUrl. A resource id shows the view, but a null id hides it
     * only when no URL is set either, so a URL-loaded image is not hidden by clearing the
     * resource.
     */
    private fun updateIcon() {
        iconRes?.let { iconRes ->
            view?.findViewById<ImageView>(R.id.iconImageView)?.apply {
                visibility = View.VISIBLE
                setImageResource(iconRes)
            }
        } ?: run {
            if(iconUrl == null) { view?.findViewById<ImageView>(R.id.iconImageView)?.apply { visibility = View.GONE } }
        }
    }

    /**
     * Same pattern as the other text fields: a non-null value shows the view and sets its text,
     * null hides it, and no view means no change.
     */
    private fun updateTitle() {
        title?.let { title ->
            view?.findViewById<TextView>(R.id.titleTextView)?.apply {
                visibility = View.VISIBLE
                text = title
            }
        } ?: view?.findViewById<TextView>(R.id.titleTextView)?.apply { visibility = View.GONE }
    }

    private fun updateMessage() {
        message?.let { message ->
            view?.findViewById<TextView>(R.id.messageTextView)?.apply {
                visibility = View.VISIBLE
                text = message
            }
        } ?: view?.findViewById<TextView>(R.id.messageTextView)?.apply { visibility = View.GONE }
    }

    private fun updateNotice() {
        notice?.let { notice ->
            view?.findViewById<TextView>(R.id.noticeTextView)?.apply {
                visibility = View.VISIBLE
                text = notice
            }
        } ?: view?.findViewById<TextView>(R.id.noticeTextView)?.apply { visibility = View.GONE }
    }

    /**
     * The card is looked up with a null-safe call, so requireView() inside cannot throw here. The
     * divider is optional, but the text view uses !!, so the layout must contain
     * primaryCardViewTextView. Null text hides both divider and card.
     */
    private fun updatePrimaryCard() {
        primaryText?.let { primaryText ->
            view?.findViewById<MaterialCardView>(R.id.primaryCardView)?.let { cardView ->
                requireView().findViewById<View>(R.id.primaryCardViewDivider)?.apply {
                    visibility = View.VISIBLE
                }
                cardView.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.primaryCardViewTextView)!!.apply {
                    text = primaryText
                }
            }
        } ?: run {
            view?.findViewById<View>(R.id.primaryCardViewDivider)?.apply {
                visibility = View.GONE
            }
            view?.findViewById<MaterialCardView>(R.id.primaryCardView)?.apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * Same rules as the primary card, applied to the secondary card's views.
     */
    private fun updateSecondaryCard() {
        secondaryText?.let { secondaryText ->
            view?.findViewById<MaterialCardView>(R.id.secondaryCardView)?.let { cardView ->
                requireView().findViewById<View>(R.id.secondaryCardViewDivider)?.apply {
                    visibility = View.VISIBLE
                }
                cardView.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.secondaryCardViewTextView)!!.apply {
                    text = secondaryText
                }
            }
        } ?: run {
            view?.findViewById<View>(R.id.secondaryCardViewDivider)?.apply {
                visibility = View.GONE
            }
            view?.findViewById<MaterialCardView>(R.id.secondaryCardView)?.apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * Same rules as the primary card, applied to the tertiary card's views.
     */
    private fun updateTertiaryCard() {
        tertiaryText?.let { tertiaryText ->
            view?.findViewById<MaterialCardView>(R.id.tertiaryCardView)?.let { cardView ->
                requireView().findViewById<View>(R.id.tertiaryCardViewDivider)?.apply {
                    visibility = View.VISIBLE
                }
                cardView.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tertiaryCardViewTextView)!!.apply {
                    text = tertiaryText
                }
            }
        } ?: run {
            view?.findViewById<View>(R.id.tertiaryCardViewDivider)?.apply {
                visibility = View.GONE
            }
            view?.findViewById<MaterialCardView>(R.id.tertiaryCardView)?.apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * For example, isLoading = true shows the spinner, while false or null sets it to GONE.
     */
    private fun updateLoading() {
        loading?.let { loading ->
            view?.findViewById<CircularProgressIndicator>(R.id.loadingSpinner)?.apply {
                visibility = if(loading) { View.VISIBLE } else { View.GONE }
            }
        } ?: run { view?.findViewById<CircularProgressIndicator>(R.id.loadingSpinner)?.apply { visibility = View.GONE } }
    }

    private fun updateSecondaryMessage() {
        secondaryMessage?.let { secondaryMessage ->
            view?.findViewById<TextView>(R.id.secondaryMessageTextView)?.apply {
                visibility = View.VISIBLE
                text = secondaryMessage
            }
        } ?: view?.findViewById<TextView>(R.id.secondaryMessageTextView)?.apply { visibility = View.GONE }
    }

    private fun updateSecondaryIcon() {
        secondaryIconRes?.let { iconResId ->
            view?.findViewById<ImageView>(R.id.secondaryIconImageView)?.apply {
                visibility = View.VISIBLE
                setImageResource(iconResId)
            }
        } ?: view?.findViewById<ImageView>(R.id.secondaryIconImageView)?.apply {
            visibility = View.GONE
        }
    }

    /**
     * Showing the check box here does not look at showDoNotShowAgain. Because updateViews calls
     * this after updateDoNotShowVisibility, a non-null text makes the box visible. A null text
     * leaves the box unchanged.
     */
    private fun updateDoNotShowText() {
        doNotShowAgainText?.let { text ->
            view?.findViewById<MaterialCheckBox>(R.id.doNotShowAgainCheckBox)?.apply {
                visibility = View.VISIBLE
                this.text = text
            }
        }
    }

    /**
     * As with the text, a non-null checked state forces the box visible, and null leaves it
     * untouched.
     */
    private fun updateDoNotShowChecked() {
        doNotShowAgainChecked?.let { checked ->
            view?.findViewById<MaterialCheckBox>(R.id.doNotShowAgainCheckBox)?.apply {
                visibility = View.VISIBLE
                isChecked = checked
            }
        }
    }

    private fun updateDoNotShowVisibility() {
        if (showDoNotShowAgain) {
            view?.findViewById<MaterialCheckBox>(R.id.doNotShowAgainCheckBox)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<MaterialCheckBox>(R.id.doNotShowAgainCheckBox)?.visibility = View.GONE
        }
    }

    /**
     * Inflates without attaching, because the dialog attaches the returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_homelink_connect, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        this.showing = false
    }

    /**
     * Stored state is applied first, so the views are already filled in when the click listeners
     * are attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateViews()
        setupClickListeners()
    }

    /**
     * The order matters. The resource icon is set before the URL icon, and the check box
     * visibility comes before its text and checked state, which can make it visible again.
     */
    private fun updateViews() {
        updateLoading()
        updateIcon()
        updateIconFromUrl()
        updateTitle()
        updateMessage()
        updateSecondaryMessage()
        updateSecondaryIcon()
        updateDoNotShowVisibility()
        updateDoNotShowText()
        updateDoNotShowChecked()
        updateNotice()
        updatePrimaryCard()
        updateSecondaryCard()
        updateTertiaryCard()
    }

    /**
     * Each card reads the check box at click time. When showDoNotShowAgain is true and the box is
     * ticked, the listener gets a bundle with CHECK_BOX_SELECTED set to true; otherwise it gets an
     * empty bundle. A missing listener is skipped, but the dialog still dismisses. The layout must
     * contain all three cards, or the !! lookups throw.
     */
    private fun setupClickListeners() {
        var bundle: Bundle? = null
        requireView().findViewById<MaterialCardView>(R.id.primaryCardView)!!.setOnClickListener {
            bundle = if(showDoNotShowAgain) { bundleOf("CHECK_BOX_SELECTED" to
                    requireView()
                        .findViewById<MaterialCheckBox>(R.id.doNotShowAgainCheckBox)
                        !!.isChecked) } else { bundleOf() }
            primaryListener?.onPrimaryAction(this, bundle!!)
            // Runs after the listener returns, so the listener receives this fragment before
            // dismissal begins.
            dismiss()
        }
        requireView().findViewById<MaterialCardView>(R.id.secondaryCardView)!!.setOnClickListener {
            bundle = if(showDoNotShowAgain) { bundleOf("CHECK_BOX_SELECTED" to
                    requireView()
                        .findViewById<MaterialCheckBox>(R.id.doNotShowAgainCheckBox)
                        !!.isChecked) } else { bundleOf() }
            secondaryListener?.onSecondaryAction(this, bundle!!)
            dismiss()
        }
        requireView().findViewById<MaterialCardView>(R.id.tertiaryCardView)!!.setOnClickListener {
            bundle = if(showDoNotShowAgain) { bundleOf("CHECK_BOX_SELECTED" to
                    requireView()
                        .findViewById<MaterialCheckBox>(R.id.doNotShowAgainCheckBox)
                        !!.isChecked) } else { bundleOf() }
            tertiaryListener?.onTertiaryAction(this, bundle!!)
            dismiss()
        }
    }

    /**
     * Removes the title and gives the window a transparent background, so nothing is drawn behind
     * the inflated layout.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        return super.onCreateDialog(savedInstanceState).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    /**
     * The image path is appended to the API client's base URL with a slash. For example, base "B"
     * and iconUrl "icons/x.png" load "B/icons/x.png" asynchronously into the icon view. Like
     * updateIcon, it hides the view only when iconRes is also null.
     */
    private fun updateIconFromUrl() {
        iconUrl?.let { iconUrl ->
            view?.findViewById<ImageView>(R.id.iconImageView)?.apply {
                visibility = View.VISIBLE
                Picasso.get().load("${NimbusApiClient.instance.buildBaseUrl()}/$iconUrl").into(this)
            }
        } ?: run {
            if(iconRes == null) { view?.findViewById<ImageView>(R.id.iconImageView)?.apply { visibility = View.GONE } }
        }
    }

    /**
     * Set when a show request passes ConnectDialogs' gate; onDismiss sets this back to false. It
     * reads true only between that request and the next dismissal.
     */
    var isShowing: Boolean
        get() = showing
        set(value) { showing = value }
}
