/*
 * Robolectric tests for the navigation drawer and the screens reached from it, for a student and
 * for a tutor. Each test logs in one role through AppTestSupport.logIn to that role's home screen.
 * It then opens an item with openDrawerItem and checks the class named by the started intent. Some
 * tests also launch the started screen and read its title or fields. The logout tests check that
 * the session ends, and one of them then starts the launcher again to see it route to sign-in.
 */
package co.valmera.app.ui.common.drawer

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.loginV2.LoginRegistrationActivity
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.common.userprofile.ProfilePictureViewingActivity
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing
import co.valmera.app.ui.tutor.enquiry.list.EnquiriesActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The drawer's seeded items, each role's, and the screens its items' screens lead to, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class DrawerItemsTest {

    /**
     * An AppTestSupport, made anew for each test and closed after it.
     */
    private lateinit var app: AppTestSupport

    @Before
    fun setUp() {
        app = AppTestSupport()
    }

    @After
    fun tearDown() {
        app.close()
    }

    /**
     * Waits for the adapter to have rows, then measures and lays the list out at 1000 by 4000
     * pixels so its rows exist as children. Only rows that fit become children, and each one must
     * be a TextView.
     */
    private fun drawerItems(home: Activity): List<TextView> {
        val list = home.findViewById<RecyclerView>(R.id.drawer_recycler_view)
        app.waitUntil("the drawer items") { (list.adapter?.itemCount ?: 0) > 0 }
        // Both measure specs are 0, which is UNSPECIFIED mode with size 0.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    private fun openFromDrawer(home: Activity, item: String, screen: Class<*>): Intent {
        val opened = app.openDrawerItem(home, item)
        // The started intent must name the expected screen class; the intent is returned so the
        // caller can launch that screen.
        assertEquals(screen.name, opened.component?.className)
        return opened
    }

    /**
     * Logs the tutor in afresh on each call and opens the item from the tutor's home screen.
     */
    private fun tutorOpens(item: String, screen: Class<*>) =
        openFromDrawer(app.logIn(TUTOR, HomeActivity::class.java), item, screen)

    @Test
    fun aStudentsDrawerHoldsTheItemsForStudentsAndOpensOfflineDownloads() {
        val home = app.logIn("9876543211", StudentHomeActivity::class.java)
        assertEquals(
            listOf("Notifications", "Free study material", "Fees", "Feedback", "Offline downloads", "Logout"),
            drawerItems(home).map { it.text.toString() }
        )
        openFromDrawer(home, "Offline downloads", OfflineDownloadActivity::class.java)
    }

    @Test
    fun aTutorOpensCoupons() {
        tutorOpens("Coupons", CouponListing::class.java)
    }

    @Test
    fun aTutorOpensEnquiries() {
        tutorOpens("Enquiries", EnquiriesActivity::class.java)
    }

    @Test
    fun aTutorOpensSmsRecharge() {
        tutorOpens("SMS recharge", SmsRechargeActivity::class.java)
    }

    @Test
    fun aTutorOpensTheLiveClassFormForHisCourse() {
        val form = app.launch<AgoraLiveClassesActivity>(tutorOpens("Live classes", AgoraLiveClassesActivity::class.java))
        assertEquals("Class 10 Maths Complete Course", form.findViewById<TextView>(R.id.tvCourseNames).text.toString())
    }

    private fun studyMaterial(): FreeResourcesActivity =
        app.launch(tutorOpens("Free study material", FreeResourcesActivity::class.java))

    @Test
    fun aTutorsStudyMaterialOpensANewFolder() {
        val material = studyMaterial()
        // Picks the menu item option_1 on the study material screen.
        shadowOf(material).clickMenuItem(R.id.option_1)
        val opened = app.nextStarted(material, "the new folder")
        assertEquals(NewFolderActivity::class.java.name, opened.component?.className)
        assertEquals("New folder", app.launch<NewFolderActivity>(opened).supportActionBar!!.title)
    }

    @Test
    fun aTutorsStudyMaterialEditsAFolderItPicks() {
        val material = studyMaterial()
        shadowOf(material).clickMenuItem(R.id.option_edit)
        // Waits for the folder list dialog; the click at position 0 picks its first folder.
        app.waitUntil("the folders") { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val editor = app.launch<NewFolderActivity>(app.nextStarted(material, "the folder's editor"))
        assertEquals("Edit folder", editor.supportActionBar!!.title)
        // The editor is filled from the folder that was picked.
        assertEquals("Class 10 notes", editor.findViewById<TextView>(R.id.etFolderName).text.toString())
        assertEquals("Algebra", editor.findViewById<TextView>(R.id.tvTags).text.toString())
    }

    @Test
    fun aStudentsProfilePictureOpensWhole() {
        val home = app.logIn(TUTOR, HomeActivity::class.java)
        app.tapTab(home, "Chats")
        val chats = home.supportFragmentManager.fragments.filterIsInstance<ChatsListFragment>().first()
        val list = chats.requireView().findViewById<RecyclerView>(R.id.rv_home_list)
        app.waitUntil("the chats") { (list.adapter?.itemCount ?: 0) > 0 }
        // Laying out the list turns its rows into children that can be searched by title.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_home_row_title).text == "Ravi Student" }.performClick()
        val chat = app.launch<ChatWindowActivity>(app.nextStarted(home, "the chat"))
        // participantUserType is -1 until the other participant is known.
        app.waitUntil("the student in the chat") { chat.participantUserType != -1 }
        chat.findViewById<View>(R.id.layoutNameAndStatus).performClick()
        val profile = app.launch<UserProfileActivity>(app.nextStarted(chat, "the profile"))
        app.waitUntil("the profile") { profile.findViewById<TextView>(R.id.tvProfileName).text == "Ravi Student" }
        val shown = profile.findViewById<ImageView>(R.id.ivProfilePicture)
        // Waits for the bitmap to load, so the tap below acts on a real picture.
        app.waitUntil("the student's picture") { shown.drawable is BitmapDrawable }
        shown.performClick()
        val picture = app.nextStarted(profile, "the picture")
        assertEquals(ProfilePictureViewingActivity::class.java.name, picture.component?.className)
        assertEquals("Ravi Student", picture.getStringExtra("USER_NAME"))
        val whole = app.launch<ProfilePictureViewingActivity>(picture).findViewById<ImageView>(R.id.civUserImage)
        app.waitUntil("the picture whole") { whole.drawable is BitmapDrawable }
    }

    @Test
    fun logoutEndsTheSessionAndTheNextLaunchAsksForASignIn() {
        val home = app.logIn(TUTOR, HomeActivity::class.java)
        openFromDrawer(home, "Logout", LoginLandingActivity::class.java)
        assertTrue(home.isFinishing)
        assertFalse(app.dataManager().isUserLoggedIn)

        // A fresh splash screen started from the launcher intent, after logout.
        val splash = Robolectric.buildActivity(KSplashActivity::class.java, app.launcherIntent()).setup().get()
        val landing = app.launch<LoginLandingActivity>(app.nextStarted(splash, "the login screen"))
        shadowOf(Looper.getMainLooper()).idle()
        // The landing screen starts nothing by itself; sign-in begins only with the continue
        // button.
        assertNull(shadowOf(landing).nextStartedActivity)
        landing.findViewById<View>(R.id.btn_continue).performClick()
        assertEquals(LoginRegistrationActivity::class.java.name, app.nextStarted(landing, "the sign-in step").component?.className)
    }

    @Test
    fun logOutOnTheProfilesOptionsPageEndsTheSession() {
        val home = app.logIn("9876543211", StudentHomeActivity::class.java)
        val tabs = home.findViewById<BottomNavigationView>(R.id.bottom_view)
        app.waitUntil("the Profile tab") { (0 until tabs.menu.size()).any { tabs.menu.getItem(it).title == "Profile" } }
        // The view for a bottom-navigation item carries the menu item's id, so it is found by that
        // id and clicked.
        tabs.findViewById<View>((0 until tabs.menu.size()).map { tabs.menu.getItem(it) }.first { it.title == "Profile" }.itemId).performClick()
        var pages: TabLayout? = null
        // The page tabs exist only once the Profile tab's content is shown, so the lookup is
        // repeated until it succeeds.
        app.waitUntil("the profile's pages") { pages = home.findViewById(R.id.tl_profile_pages); pages != null }
        (0 until pages!!.tabCount).map { pages!!.getTabAt(it)!! }.first { it.text == "Options" }.view.performClick()
        // The "Log out" row sits on the Options page's list.
        app.tapRow(home, R.id.rv_home_tab_list, "Log out")
        assertEquals(LoginLandingActivity::class.java.name, app.nextStarted(home, "the login screen").component?.className)
        assertTrue(home.isFinishing)
        assertFalse(app.dataManager().isUserLoggedIn)
    }

    private companion object {
        const val TUTOR = "9876543210"
    }
}
