/*
 * Checks UpcomingLiveModel and BgImageModel against JSON and Parcel. Gson is expected to map JSON
 * keys onto differently named properties. The Parcel round trip carries id, title, courses and
 * background, while scheduleTime and isPurchased come back null even though the JSON set
 * isPurchased.
 */
package co.valmera.app.data.model

import android.os.Parcel
import co.valmera.app.data.model.videostore.overview.live.BgImageModel
import co.valmera.app.data.model.videostore.overview.live.UpcomingLiveModel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveModelsTest {

    @Test
    fun upcomingClassCrossesAParcelWithItsListedFieldsOnly() {
        // subText is expected to fill courseText, courses to fill coursesList, and bgImage with
        // its bgColour to fill bgImageModel.bgColor.
        val json = """{"id":7,"title":"Algebra","subText":"2 courses","isPurchased":1,
            "courses":["A","B"],"bgImage":{"imgUrl":"u","bgColour":"#fff"}}"""
        val model = Gson().fromJson(json, UpcomingLiveModel::class.java)
        assertEquals("2 courses", model.courseText)
        assertEquals("#fff", model.bgImageModel?.bgColor)

        val parcel = Parcel.obtain()
        model.writeToParcel(parcel, 0)
        // Rewinds to position 0 so that createFromParcel reads from the start rather than from
        // where writing ended.
        parcel.setDataPosition(0)
        val copy = UpcomingLiveModel.createFromParcel(parcel)
        parcel.recycle()

        assertEquals(7, copy.id)
        assertEquals("Algebra", copy.title)
        assertNull(copy.scheduleTime)
        assertEquals(listOf("A", "B"), copy.coursesList)
        assertEquals("#fff", copy.bgImageModel?.bgColor)
        assertNull(copy.isPurchased)
    }

    @Test
    fun backgroundWithoutAnyColourKeyStaysNull() {
        // With no bgColour key in the JSON, bgColor is expected to stay null.
        val bg = Gson().fromJson("""{"imgUrl":"u"}""", BgImageModel::class.java)
        assertEquals("u", bg.imgUrl)
        assertNull(bg.bgColor)
    }
}
