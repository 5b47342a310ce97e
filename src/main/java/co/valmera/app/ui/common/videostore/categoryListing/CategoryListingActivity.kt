/*
 * Lists the categories under a parent id given in the launch intent, filters them as the user
 * types, and opens a category's deeplink when it is tapped. onCreate checks the id, then sets up
 * the toolbar, injection, the list and search in that order. The presenter gets the parent id and
 * reports back through onCategoriesLoaded and onCountUpdate. Typed text goes into a subject, is
 * debounced and then handed to the adapter's filter on the main thread. An optional click source
 * from the intent is copied onto the tapped category's deeplink.
 */
package co.valmera.app.ui.common.videostore.categoryListing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.categories.GetCategoryResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.videostore.categories.CategoryAdapter
import co.valmera.app.ui.common.videostore.categories.CategoryListingPresenter
import co.valmera.app.ui.common.videostore.categories.CategoryListingView
import co.valmera.app.utils.DeepLinkHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_category_listing.*
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class CategoryListingActivity : BaseActivity(), CategoryListingView,
    CategoryAdapter.CategoryAdapterListener {

    @Inject
    lateinit var presenter: CategoryListingPresenter<CategoryListingView>

    /**
     * Holds the subscription to the debounced search stream that setupSearch creates.
     */
    var searchDisposable: Disposable? = null
    var searchSubject: io.reactivex.subjects.PublishSubject<String>? = null
    var adapter: CategoryAdapter? = null

    companion object {
        /**
         * The id always goes under PARAM_ONE; clickSource is added only when it is not null or
         * empty, so onCategoryClicked finds no extra otherwise.
         */
        fun createIntent(context: Context, id: Int?, clickSource: String?): Intent {
            return Intent(context, CategoryListingActivity::class.java).apply {
                putExtra("PARAM_ONE", id)
                if (ViewUtils.isNotNullOrEmpty(clickSource))
                    putExtra("PARAM_CLICKED_SOURCE", clickSource)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_listing)
        // Both checks are needed because -1 is also the default getIntExtra returns: an id of 12
        // sets the screen up, while a missing id or -1 leaves through onBackPressed with nothing
        // set up.
        if (intent.hasExtra("PARAM_ONE") && intent.getIntExtra("PARAM_ONE", -1) != -1) {
            setupToolbar()
            // Injection must come before setupRecyclerView, which hands the parent id to the
            // presenter only once the presenter is initialized.
            injectDependencies()
            setupRecyclerView()
            setupSearch()
        } else {
            onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun setupSearch() {
        searchSubject = io.reactivex.subjects.PublishSubject.create()
        et_search?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Every text change pushes the trimmed text, so "  ab " is sent as "ab", and a field
            // holding only spaces is sent as "".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }
        })
        // Filters the list once typing has paused
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ key ->
                run {
                    if (key == "") {
                        adapter?.filter?.filter("")
                    } else {
                        adapter?.filter?.filter(key)
                    }
                }
            }, { error ->
                run {
                    // Errors are only printed, and under RxJava an error ends this subscription,
                    // so later typing no longer filters.
                    error.printStackTrace()
                }
            })
    }

    fun setupToolbar() {
        findViewById<Toolbar>(co.valmera.app.R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(this)
        }
        supportActionBar?.setTitle(getString(R.string.all_categories_and_subcategories))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun injectDependencies() {
        getActivityComponent()?.inject(this)
        presenter.onAttach(this)
    }

    fun setupRecyclerView() {
        // The check guards the lateinit presenter; if it is not initialized, the parent id is
        // never set.
        if (::presenter.isInitialized) {
            presenter.setParentId(intent.getIntExtra("PARAM_ONE", -1))
        }
        // The adapter starts empty and is filled by onCategoriesLoaded; passing this as the
        // listener routes taps to onCategoryClicked.
        adapter = CategoryAdapter(arrayListOf(), arrayListOf(), this)
        rv_categories.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rv_categories.adapter = adapter
        // The search field's hint is set through the view found inside sv_category_listing.
        sv_category_listing.findViewById<EditText>(co.valmera.app.R.id.et_search).hint = getString(R.string.search_category_here)
    }

    /**
     * A null list, or a null categoryList inside it, leaves the adapter's current contents
     * unchanged.
     */
    override fun onCategoriesLoaded(list: GetCategoryResponseModel.CategoryList?) {
        if (list != null) {
            list.categoryList?.let { adapter?.updateCategories(it) }
        }

    }

    override fun onCountUpdate(count: Int) {
        // The no-data layout shows only when the count is exactly 0; a count of 3, for example,
        // hides it.
        if (count == 0) {
            findViewById<LinearLayout>(co.valmera.app.R.id.ll_no_data).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(co.valmera.app.R.id.ll_no_data).visibility = View.GONE
        }
    }

    override fun onCategoryClicked(category: GetCategoryResponseModel.Category) {
        // The launch intent's click source overwrites the deeplink's own value only when that
        // source is non-empty.
        if (intent.hasExtra("PARAM_CLICKED_SOURCE") && ViewUtils.isNotNullOrEmpty(intent.getStringExtra("PARAM_CLICKED_SOURCE"))) {
            category.deeplink?.clickSource = intent.getStringExtra("PARAM_CLICKED_SOURCE")
        }

        // A category without a deeplink does nothing when tapped.
        category.deeplink?.let { DeepLinkHandler.openDeeplink(this, it) }
    }

    override fun onDestroy() {
        searchDisposable?.dispose()
        super.onDestroy()
    }

}
