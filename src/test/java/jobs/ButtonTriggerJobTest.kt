package jobs

import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.NimbusServer

/** Job 38: with a smart-home platform linked, a press of a synced mirror's button triggers that button in the cloud. */
@RunWith(RobolectricTestRunner::class)
class ButtonTriggerJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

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
    }
}
