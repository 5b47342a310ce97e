/*
 * Gives activities a fixed startup order: the platform onCreate runs first, then the subclass's
 * layout id is set as content, and only then does setupViews receive the saved state.
 */
package co.valmera.app.ui.mvvmbase

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    private val viewsById: MutableMap<Int, View> = mutableMapOf()

    abstract fun getLayoutId(): Int
    abstract fun setupViews(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        setupViews(savedInstanceState)
    }
}
