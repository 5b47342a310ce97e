/*
 * Lists the students eligible for one coupon, loading them page by page into a RecyclerView
 * through the injected presenter. onCreate must read the coupon code before setupRecyclerView,
 * because that call starts the first fetch and adds a scroll listener that asks for later pages.
 * The presenter answers through onStudentListFetched, which replaces the list on the first page
 * and appends to it afterwards. The editable flag decides whether the Edit menu item and the
 * empty-state button appear, and both open CouponStudentSelection in edit mode for the same code.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentDetails

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.tutor.coupon.students.CouponStudentAdapter
import co.valmera.app.ui.tutor.coupon.students.CouponStudentPresenter
import co.valmera.app.ui.tutor.coupon.students.CouponStudentView
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStudentBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.R
import javax.inject.Inject
import kotlinx.android.synthetic.main.coupon_studentlist.*

class CouponStudentDetails: BaseActivity(), CouponStudentView{
    private var couponCode: String? = null
    private var isEditable: Boolean = false
    // Total count taken from the first page; zero switches the screen to its empty state.
    private var studentCount: Int? = null
    private var adapter: CouponStudentAdapter? = null

    @Inject
    lateinit var presenter: CouponStudentPresenter<CouponStudentView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_studentlist)
        injectDependencies()
        setupToolbar()
        // Null when the extra is absent; it is passed on unchanged to every fetch and to the
        // selection screen.
        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        // Defaults to false, so without the extra neither the Edit item nor the empty-state button
        // is shown.
        isEditable = intent.getBooleanExtra("PARAM_IS_EDITABLE", false)
        setupRecyclerView()
        // Same target as the Edit menu item; this button is made visible only when the coupon is
        // editable and the first page reports no students.
        emptyStateStudent.findViewById<Button>(R.id.empty_button).setOnClickListener {
            val intent = Intent(this, CouponStudentSelection::class.java)
            intent.putExtra("PARAM_COUPON_COURSE_EDIT", true)
            intent.putExtra("PARAM_COUPON_CODE", couponCode)
            startActivity(intent)
        }
    }

    private fun injectDependencies() {
        getActivityComponent().injectCouponStudentDetails(this)
        presenter.attachView(this)
    }

    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.eligible_students)
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).let {
            adapter = CouponStudentAdapter(this)
            val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            it.layoutManager = layoutManager
            it.adapter = adapter

            // Loads the first page as soon as the adapter is attached; later pages come only from
            // the scroll listener.
            presenter.fetchStudents(true, couponCode)
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    // Turns the last visible index into a count: with 20 items and index 19
                    // showing this is 20, equal to itemCount, so the next page is requested. If
                    // nothing is visible the index is -1, giving 0, which matches an empty list.
                    val lastDisplayedPosition = layoutManager.findLastVisibleItemPosition() + 1

                    recyclerView.adapter?.run {
                        val listSize = itemCount
                        // The loading check stops repeated scroll events from starting a second
                        // request while one is still running.
                        if (listSize == lastDisplayedPosition && !presenter.isLoading() && presenter.hasMorePages()) {
                            presenter.fetchStudents(false, couponCode)
                        }
                    }
                }
            })
        }
    }

    override fun onStudentListFetched(isFirstPage: Boolean, model: CouponStudentBaseModel?) {
        if (isFirstPage){
            studentCount = model?.data?.data?.totalCount
            // In this branch Edit is shown only if isEditable; the empty branch always hides it.
            if (studentCount != 0) {
                showEditOption()
                emptyStateStudent.visibility = View.GONE
                selectedCount.text = getString(R.string.student_list_num, studentCount)
                adapter?.setStudents(model?.data?.data?.users)
            } else {
                emptyStateStudent.visibility = View.VISIBLE
                hideEditOption()
                if (isEditable) emptyStateStudent.findViewById<Button>(R.id.empty_button).visibility = View.VISIBLE
            }
        }
        else {  adapter?.addStudents(model?.data?.data?.users) }
    }

    // The Edit item is always inflated here; showEditOption and hideEditOption set its visibility
    // later, and their lookup leaves it untouched if the menu has no such item yet.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).title = getString(R.string.edit)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.option_1 -> {
                val intent = Intent(this, CouponStudentSelection::class.java)
                intent.putExtra("PARAM_COUPON_COURSE_EDIT", true)
                intent.putExtra("PARAM_COUPON_CODE", couponCode)
                startActivity(intent)
                true
            }
            else ->  super.onOptionsItemSelected(item)

        }

    }

    private fun showEditOption() {
        toolbar.menu.findItem(R.id.option_1)?.isVisible = isEditable
    }

    private fun hideEditOption() {
        toolbar.menu.findItem(R.id.option_1)?.isVisible = false
    }

    companion object
}
