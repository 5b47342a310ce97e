/*
 * Displays a profile picture: after inflating the layout, it loads the image only when the
 * launching intent has a non-empty USER_PROFILE_IMAGE extra, passing that path and the optional
 * USER_NAME to ImageLoader for the image view.
 */
package co.valmera.app.ui.common.userprofile

import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R
import kotlinx.android.synthetic.main.activity_profile_picture_viewing.*
import co.valmera.app.utils.ImageLoader

class ProfilePictureViewingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_picture_viewing)
        // Without a non-empty path, nothing is loaded and the layout stays as inflated.
        if (intent.hasExtra("USER_PROFILE_IMAGE") && !TextUtils.isEmpty(intent.getStringExtra("USER_PROFILE_IMAGE"))) {
            val imagePath = intent.getStringExtra("USER_PROFILE_IMAGE")
            val name = intent.getStringExtra("USER_NAME")
            ImageLoader.loadProfileImage(civUserImage, imagePath, name)
        }
    }
}
