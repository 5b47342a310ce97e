package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.AppTestSupport
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveSessionActivityTest {

    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
    }

    @After
    fun tearDown() = support.close()

    @Test
    fun tutorJoinsTheRoom() {
        val room = support.tutorGoesLive("Algebra doubts")
        support.waitUntil("the room joined") { SessionHolder.getHmsSdk()?.getRoom() != null }
        assertNotNull(room)
    }
}
