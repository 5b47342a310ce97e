/*
 * Opens ProfilePictureViewingActivity the way the profile does, with the image path and the user
 * name as intent extras. open() adds each extra only when it is not null. One test copies a PNG
 * from the test resources into a temporary file and expects a drawable; the other passes an empty
 * path and expects none.
 */
package co.valmera.app.ui.common.userprofile

import android.content.Intent
import android.widget.ImageView
import co.valmera.app.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** A user's picture full screen, as the profile opens it. */
@RunWith(RobolectricTestRunner::class)
class ProfilePictureViewingActivityTest {

    private fun open(image: String?, name: String?): ProfilePictureViewingActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfilePictureViewingActivity::class.java)
        if (image != null) intent.putExtra("USER_PROFILE_IMAGE", image)
        if (name != null) intent.putExtra("USER_NAME", name)
        return Robolectric.buildActivity(ProfilePictureViewingActivity::class.java, intent).setup().get()
    }

    @Test
    fun thePictureIsShown() {
        val picture = File.createTempFile("profile", ".png")
        // The PNG must be on the test classpath. The !! fails the test if it is not.
        picture.writeBytes(javaClass.getResourceAsStream("/profile-picture.png")!!.readBytes())

        val screen = open(picture.absolutePath, "Ravi Student")

        assertNotNull(screen.findViewById<ImageView>(R.id.civUserImage).drawable)
    }

    @Test
    fun withoutAPictureTheViewStaysEmpty() {
        val screen = open("", "Ravi Student")

        assertNull(screen.findViewById<ImageView>(R.id.civUserImage).drawable)
    }
}
