/*
 * Shows the result of a test transmission in connected training and routes the user by their
 * answer. onViewCreated wires the toolbar to the NavController with a close icon. It shows the
 * D-mode text only when the "dModeTestTxActive" argument is true. The Yes and No buttons navigate
 * onward, passing this fragment's arguments along unchanged. Views come from a cache that
 * onDestroyView empties, so lookups after the view is recreated reach the new hierarchy.
 */
package com.dortefen.homelink.connect.view.fragment.training.connectedTraining

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import training.ui.BaseTrainingFragment

class BleTrainingTestTxResultsFragment : BaseTrainingFragment() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private var dModeActive = false

    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Only non-null results are stored. The early return leaves getOrPut before it inserts, so a
     * lookup made before the view exists, or for a missing id, is tried again on the next call.
     */
    private fun findViewCached(id: Int): View? {
        return viewCache.getOrPut(id) { view?.findViewById<View>(id) ?: return null }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ble_training_test_tx_results, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, and clearing them here keeps a later
        // onViewCreated from reusing them.
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        val navController = findNavController()
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                // Up navigation is not handled beyond the graph
                false
            }
            .build()

        (findViewCached(R.id.trainingConnectedTxTestResultsToolbar) as MaterialToolbar).setupWithNavController(navController, appBarConfiguration)
        (findViewCached(R.id.trainingConnectedTxTestResultsToolbar) as MaterialToolbar).setNavigationIcon(R.drawable.ic_close)
        (findViewCached(R.id.trainingConnectedTxTestResultsToolbar) as MaterialToolbar).setNavigationOnClickListener {
            // This listener is set after setupWithNavController, so it replaces the up-navigation
            // handler. The toolbar icon leaves the training graph instead of navigating up.
            exitTrainingGraph()
        }

        // Missing arguments or a missing key both give false, so the D-mode text starts hidden.
        dModeActive = arguments?.getBoolean("dModeTestTxActive") == true
        (findViewCached(R.id.trainingConnectedTxTestResultsDModeTextView) as TextView).visibility = if (dModeActive) View.VISIBLE else View.GONE

        (findViewCached(R.id.trainingConnectedTxTestResultsYesButton) as MaterialButton).setOnClickListener {
            // Navigating only while this screen is current stops a quick second tap from running
            // the action from the next destination, where the action id is not found and navigate
            // throws.
            if (navController.currentDestination?.id == R.id.bleTrainingTestTxResultsFragment) {
                navController.navigate(R.id.action_bleTrainingTestTxResultsFragment_to_bleTrainingSuccessFragment, arguments)
            }
        }

        (findViewCached(R.id.trainingConnectedTxTestResultsNoButton) as MaterialButton).setOnClickListener {
            if (navController.currentDestination?.id == R.id.bleTrainingTestTxResultsFragment) {
                // Help is chosen in three cases: D-mode is active, the code type is anything but
                // "rollingCode" (missing arguments count, since null differs), or a rolling-code
                // test was already active. For example, codeType "rollingCode" with both flags
                // false goes to the garage learn screen instead.
                if (dModeActive || arguments?.getString("codeType") != "rollingCode" || arguments?.getBoolean("rollingCodeTestTxActive") == true) {
                    navController.navigate(R.id.action_bleTrainingTestTxResultsFragment_to_bleTrainingHelpFragment, arguments)
                } else {
                    navController.navigate(R.id.action_bleTrainingTestTxResultsFragment_to_bleTrainingGarageLearnFragment, arguments)
                }
            }
        }
    }

    override fun onOptionSelected(option: Int) {}

    fun clearViewCache() {
        viewCache.clear()
    }

    companion object
}
