package jobs

import android.widget.ImageButton
import app.devices.ButtonTriggerManager
import app.homelink.HomelinkStatus.DoorStatus
import com.dortefen.homelink.connect.model.nimbus.Button
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.NimbusServer

/**
 * With a smart-home platform linked, a press of a synced mirror's button triggers that button in the cloud,
 * whether it was programmed by hand or by connected training (a 2160-02 mirror: Back on the press-button screen
 * steps back to the prep screen, still in connected programming; Back there, closing training or its Done return to
 * the mirror's screen, with the mirror out of connected programming).
 */
@RunWith(RobolectricTestRunner::class)
class ButtonTriggerJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    private fun trainButtonA(mirror: Mirror) {
        App.tap(App.activity.getString(R.string.program_opener))
        App.tap(R.id.trainingPrepOkButton)
        assertTrue(mirror.connectedProgramming)
        mirror.press(0)
        App.settle(3.0)
        assertEquals("bleTrainingRemoteFragment", App.screen)
    }

    @Test fun pressReachesTheCloud() {
        Phone.setUp()
        val mirror = Mirror().install(bonded = true)
        mirror.learn(1)
        App.paired(mirror, "Garage")
        App.signedIn("lee@example.com")
        App.returning()
        App.start()
        val device = NimbusServer.devicesOf("lee@example.com").single()["id"]
        NimbusServer.linkPlatform("lee@example.com", "Alexa")
        App.tap("Garage")
        App.settle(2.0)
        mirror.press(1)
        App.settle(2.0)
        assertEquals(listOf(device to 1), NimbusServer.triggers().map { it.deviceId to it.buttonIndex })

        App.tap(App.activity.getString(R.string.program_opener))
        App.tap(R.id.trainingPrepOkButton)
        @Suppress("DEPRECATION") App.activity.onBackPressed()
        App.settle()
        assertEquals("bleTrainingPrepFragment", App.screen)
        assertTrue(mirror.connectedProgramming)
        @Suppress("DEPRECATION") App.activity.onBackPressed()
        App.settle()
        assertEquals("inMirrorSetupFragment", App.screen)
        assertFalse(mirror.connectedProgramming)
        mirror.press(1)
        App.settle(2.0)
        assertEquals(listOf(device to 1, device to 1), NimbusServer.triggers().map { it.deviceId to it.buttonIndex })

        trainButtonA(mirror)
        val toolbar = App.find<MaterialToolbar>(R.id.trainingConnectedProgramRemoteToolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        App.settle()
        assertEquals("inMirrorSetupFragment", App.screen)
        assertFalse(mirror.connectedProgramming)

        trainButtonA(mirror)
        assertTrue(mirror.remote())
        App.settle(3.0)
        App.tap(R.id.trainingGarageOkGarageIsStoppedButton)
        App.tap(R.id.trainingConnectedTxTestButton)
        mirror.door(0, DoorStatus.OPENING)
        App.settle(8.0)
        assertEquals("bleTrainingSuccessFragment", App.screen)
        App.tap(R.id.trainingConnectedSuccessCompleteProgrammingButton)
        App.settle(3.0)
        assertEquals("inMirrorSetupFragment", App.screen)
        assertFalse(mirror.connectedProgramming)
        assertEquals(2, App.texts().count { it == App.activity.getString(R.string.opener_programmed) })
        mirror.press(0)
        App.settle(2.0)
        assertEquals(listOf(device to 1, device to 1, device to 0), NimbusServer.triggers().map { it.deviceId to it.buttonIndex })

        // While the cloud refuses triggers, a trigger started again 9 s in fails once, at its own 18 s; a retry queued
        // then is not sent when the cloud is back.
        val b = NimbusServer.buttonsOf(device as String).first { it["index"] == 1 }
        val button = Button(b["id"] as String, Button.Type.HomeLink, 1, true, b["name"] as String, "garage", device)
        val reported = mutableListOf<String>()
        val callbacks = object : ButtonTriggerManager.TriggerCallbacks {
            override fun onStarted(button: Button) {}
            override fun onSuccess(button: Button) { reported += "success" }
            override fun onFailure(button: Button) { reported += "failure"; NimbusServer.unavailable = false }
            override fun onNotConnected(button: Button) { reported += "not connected" }
        }
        NimbusServer.unavailable = true
        ButtonTriggerManager.trigger(button, callbacks)
        App.settle(9.0)
        ButtonTriggerManager.trigger(button, callbacks)
        App.settle(9.5)
        assertEquals(emptyList<String>(), reported)
        App.settle(12.0)
        assertEquals(listOf("failure"), reported)
        assertEquals(3, NimbusServer.triggers().size)
    }
}
