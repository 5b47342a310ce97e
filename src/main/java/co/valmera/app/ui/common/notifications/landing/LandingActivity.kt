/*
 * Loads the landing screens from NotificationsApi and lists their names. A tap returns the chosen
 * LandingModel under param_landing_model with RESULT_OK and finishes. Leaving by up or back sets
 * no result, so the caller gets RESULT_CANCELED. A failed load hides the progress bar and shows
 * the error message. The list then has no rows.
 */
package co.valmera.app.ui.common.notifications.landing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.NotificationsApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** Picks the screen a notification opens when tapped, from those the backend offers; returns it as param_landing_model. */
class LandingActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shell_list)
        setTitle(R.string.select_landing_screen)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val list = findViewById<ListView>(R.id.lv_shell_list)
        val progress = findViewById<ProgressBar>(R.id.pb_shell_list)
        progress.visibility = View.VISIBLE
        val dataManager = baseApplication.appComponent.dataManager()
        disposables.add(
            dataManager.api(NotificationsApi::class.java).landingScreens(dataManager.bearer())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    progress.visibility = View.GONE
                    // A null data gives an empty list. This screen sets no empty message for that
                    // case.
                    val screens = answer.data.orEmpty()
                    list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, screens.map { it.screenName })
                    // The tap handler is set only after the load and captures screens, so each
                    // position indexes the list that filled the adapter.
                    list.setOnItemClickListener { _, _, position, _ ->
                        setResult(Activity.RESULT_OK, Intent().putExtra("param_landing_model", screens[position]))
                        finish()
                    }
                }, { error ->
                    progress.visibility = View.GONE
                    showErrorMessage(RetrofitException.from(error).errorMessage)
                })
        )
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        // Clearing drops a pending load, so its callbacks never run against a destroyed screen.
        disposables.clear()
        super.onDestroy()
    }
}
