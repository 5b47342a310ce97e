/*
 * Robolectric tests of the ValmeraBuildInfo screen, which edits the saved EnvironmentStore
 * setting. Each test starts from the config written in seedTheSetting, sets the debuggable flag
 * and then builds the screen, driving it through its binding views. Results are checked in three
 * places: the live store, OrgConfig's getters, and a fresh EnvironmentStore reading the file, so a
 * value that reached memory but not disk fails. Toasts, dialogs and snackbars are posted to the
 * main looper, so idle() runs after each click that shows one.
 */
package co.valmera.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import co.valmera.app.data.network.config.EnvironmentConfig
import co.valmera.app.data.network.config.EnvironmentItem
import co.valmera.app.data.network.config.EnvironmentStore
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.data.network.config.VerticalConfig
import co.valmera.app.ui.tutor.home.HomeActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ValmeraBuildInfoTest {

    private lateinit var app: ValmeraApplication
    private lateinit var store: EnvironmentStore

    /**
     * Runs before every test. It seeds two environments, local at index 0 and staging at 1, each
     * with one api vertical holding one URL; the tests' expected counts and indexes come from this
     * seed.
     */
    @Before
    fun seedTheSetting() {
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        store = app.appComponent.environmentStore()
        store.saveConfig(
            EnvironmentConfig(
                orgId = "202",
                orgCode = "seeded",
                selectedIndex = 0,
                items = listOf(
                    EnvironmentItem("local", listOf(VerticalConfig(EnvironmentStore.VERTICAL_API, listOf("http://127.0.0.1:8080/")))),
                    EnvironmentItem("staging", listOf(VerticalConfig(EnvironmentStore.VERTICAL_API, listOf("https://staging.example.com/"))))
                )
            )
        )
    }

    /**
     * Sets or clears only the FLAG_DEBUGGABLE bit and keeps the other flags. Each test calls it
     * before launch, because the screen acts on it during creation.
     */
    private fun setDebuggable(debuggable: Boolean) {
        val info = app.applicationInfo
        info.flags = if (debuggable) info.flags or ApplicationInfo.FLAG_DEBUGGABLE
        else info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    }

    /**
     * setup() drives create, start and resume, so any check the screen makes on creation has
     * already run when get() returns.
     */
    private fun launch(): ValmeraBuildInfo = Robolectric.buildActivity(ValmeraBuildInfo::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun editedOrgCodeAndBaseUrlAreSavedToTheSetting() {
        setDebuggable(true)
        val screen = launch()
        assertFalse(screen.isFinishing)
        // The header reads orgId - orgCode | selected item's name, giving 202, seeded and local
        // from the seed.
        assertEquals("202 - seeded | local", screen.binding.tvOrgInfo.text.toString())

        screen.binding.btShowEdit.performClick()
        assertEquals(View.VISIBLE, screen.binding.editContainer.visibility)
        assertEquals("202", screen.binding.etOrgId.text.toString())
        // One row per EnvironmentItem, so two rows after the seed.
        assertEquals(2, screen.binding.envContainer.childCount)

        screen.binding.etOrgCode.setText("neworg")

        // Select the staging environment: its URL choices open up.
        val staging = screen.binding.envContainer.getChildAt(1)
        // Each row's first child is its RadioButton. The click alone saves selectedIndex 1, before
        // any save button is pressed.
        val stagingButton = (staging as ViewGroup).getChildAt(0) as RadioButton
        stagingButton.performClick()
        assertEquals(1, store.config.selectedIndex)
        val local = screen.binding.envContainer.getChildAt(0) as ViewGroup
        assertFalse((local.getChildAt(0) as RadioButton).isChecked)
        // Only the selected row's vertical list stays visible.
        assertEquals(View.GONE, local.findViewById<LinearLayout>(R.id.ll_vertical_container).visibility)
        val verticals = staging.findViewById<LinearLayout>(R.id.ll_vertical_container)
        assertEquals(View.VISIBLE, verticals.visibility)

        // Add a base URL to its api vertical: the dialog's "Add" selects it and saves.
        verticals.getChildAt(0).findViewById<TextView>(R.id.tv_name).performClick()
        idle()
        // The dialog's view is the EditText itself, which the cast relies on.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("https://edited.example.com/")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertNull(screen.binding.etOrgId.error)
        // The dialog's positive button saves the whole form, so the org code typed earlier is
        // stored even though btSave was never clicked.
        assertEquals("Saved Updated Config!", ShadowToast.getTextOfLatestToast())
        assertEquals("neworg", store.config.orgCode)
        assertEquals("neworg", OrgConfig.getOrgCode())
        assertEquals("202", OrgConfig.getOrgId())
        assertEquals("staging", store.selectedItem.name)
        // baseUrl follows the URL just added, because adding a URL also selects it.
        assertEquals("https://edited.example.com/", OrgConfig.baseUrl())

        // The file holds the same: a store reading it afresh finds the new values.
        val reread = EnvironmentStore(app)
        assertEquals("neworg", reread.config.orgCode)
        assertEquals("https://edited.example.com/", reread.selectedItem.url(EnvironmentStore.VERTICAL_API))
        // The new URL goes after the existing one in the same vertical; it neither replaces that
        // URL nor makes a second vertical.
        assertEquals(
            listOf("https://staging.example.com/", "https://edited.example.com/"),
            reread.selectedItem.verticals.single().urls
        )
    }

    @Test
    fun nonNumericOrgIdIsRefused() {
        setDebuggable(true)
        val screen = launch()
        screen.binding.btShowEdit.performClick()
        screen.binding.etOrgId.setText("12ab")
        // The field accepts letters, so the refusal comes on save, not as the user types.
        assertEquals("12ab", screen.binding.etOrgId.text.toString())
        screen.binding.etOrgCode.setText("neworg")

        screen.binding.btSave.performClick()
        idle()

        assertEquals("Please provide valid Org Id (Numbers only)", screen.binding.etOrgId.error?.toString())
        assertNull(screen.binding.etOrgCode.error)
        assertEquals("202", OrgConfig.getOrgId())
        assertEquals("seeded", OrgConfig.getOrgCode())
        // A bad org id blocks the whole save: the valid org code stays unsaved both in OrgConfig
        // and in the file.
        assertEquals("seeded", EnvironmentStore(app).config.orgCode)
    }

    @Test
    fun restoreDeletesTheSavedFileSoTheDefaultsApply() {
        setDebuggable(true)
        val screen = launch()
        val saved = File(store.fileName())
        // The seed's saveConfig wrote this file, so the restore has something to delete.
        assertTrue(saved.exists())
        screen.binding.btShowEdit.performClick()

        screen.binding.btDeleteSave.performClick()
        idle()
        // Restore asks first through a Snackbar, whose action button is found by the Material
        // library's snackbar_action id.
        val yes = screen.findViewById<View>(com.google.android.material.R.id.snackbar_action)
        assertNotNull("the Snackbar asks for confirmation", yes)
        yes.performClick()
        idle()

        assertFalse(saved.exists())
        val defaults = EnvironmentStore.defaults(app)
        // After the deletion, both OrgConfig and the open store show EnvironmentStore.defaults
        // rather than the seeded 202 and seeded values.
        assertEquals(defaults.orgCode, OrgConfig.getOrgCode())
        assertEquals(defaults.orgId, store.config.orgId)
    }

    @Test
    fun itsLauncherEntryOpensItAndPicksTheStandInsSecondOrg() {
        setDebuggable(true)
        // AppTestSupport's init replaces the seeded items with one pointing at its BackendServer,
        // so the login below talks to that server.
        AppTestSupport().use { support ->
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // single() needs exactly one launcher activity of this package labelled Environment;
            // none, or more than one, fails the test.
            val entry = app.packageManager.queryIntentActivities(launcher, 0).single { it.loadLabel(app.packageManager) == "Environment" }
            val screen = support.launch<ValmeraBuildInfo>(launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name))
            assertFalse(screen.isFinishing)
            screen.binding.btShowEdit.performClick()
            screen.binding.etOrgId.setText("102")
            screen.binding.etOrgCode.setText("valmeralive")
            screen.binding.btSave.performClick()
            idle()
            // Logs in through the usual flow. The org name the data manager then holds shows that
            // the id 102 and code saved here reached the backend calls.
            support.logIn("9876543210", HomeActivity::class.java)
            assertEquals("Valmera Live Academy", support.dataManager().organizationDetails.orgName)
        }
    }

    @Test
    fun aBuildThatIsNotDebuggableFinishesTheScreen() {
        // Without the flag, the screen finishes itself during setup.
        setDebuggable(false)
        val screen = launch()
        assertTrue(screen.isFinishing)
    }
}
