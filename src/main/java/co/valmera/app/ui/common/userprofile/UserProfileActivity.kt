/*
 * Loads one user's profile through ChatApi.profile with the stored bearer token and fills the
 * name, picture and role views when the answer arrives. The request goes through chatCall on the
 * activity's CompositeDisposable, which onDestroy disposes. A failed call shows its error message
 * and leaves the views untouched.
 */
package co.valmera.app.ui.common.userprofile

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.ChatApi
import co.valmera.app.ui.common.chat.chatCall
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable

/** A user's profile ("EXTRA_USER_ID"): his picture (a tap shows it whole), name and whether student, parent or tutor. */
class UserProfileActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_user_profile)
        val dataManager = (application as ValmeraApplication).appComponent.dataManager()
        // A missing EXTRA_USER_ID is passed to the request as null.
        val call = dataManager.api(ChatApi::class.java).profile(dataManager.bearer(), intent.getStringExtra("EXTRA_USER_ID"))
        disposables.chatCall(SchedulerProvider(), call, { showErrorMessage(it.errorMessage) }) {
            // An answer without data leaves the views as the layout has them.
            val user = it.data ?: return@chatCall
            findViewById<TextView>(R.id.tvProfileName).text = user.name
            val picture = findViewById<ImageView>(R.id.ivProfilePicture)
            ImageLoader.loadProfileImage(picture, user.imageUrl, user.name)
            // The tap that opens the full picture is set up only once the profile has loaded, and
            // it passes the same imageUrl and name the thumbnail used.
            picture.setOnClickListener {
                startActivity(Intent(this, ProfilePictureViewingActivity::class.java)
                    .putExtra("USER_PROFILE_IMAGE", user.imageUrl).putExtra("USER_NAME", user.name))
            }
            // Any userType other than the student or parent value, null included, is shown as
            // tutor.
            findViewById<TextView>(R.id.tvProfileRole).text = when (user.userType) {
                AppConstants.UserType.STUDENT.value -> getString(R.string.chat_student)
                AppConstants.UserType.PARENT.value -> getString(R.string.chat_parent)
                else -> getString(R.string.chat_tutor)
            }
        }
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
