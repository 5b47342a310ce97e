/*
 * The wizard's chapter step shows the test subject's chapters as a single-choice list. On Next it
 * hands the host a copy of the test carrying the chosen chapter's id and name. Chapters come from
 * the arguments when the host passes them, and otherwise from SyllabusViewModel.fetchChapters.
 * Either way, show stores them, reports them through setSubjectList and ticks the earlier pick or
 * the test's own chapter. The host activity must implement SelectChapterListener, because
 * setupViews casts to it.
 */
package co.valmera.app.ui.tutor.createtest.selectchapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.tutor.createtest.SyllabusViewModel
import com.google.gson.Gson

/**
 * The wizard's chapter step: one chapter of the test's subject. The host keeps the chapters loaded
 * and the one picked, and passes them back when the step is shown again.
 */
class SelectChapterFragment : BaseFragment() {

    interface SelectChapterListener {
        /** A copy of the test with the chapter picked; the host compares it with the test it had. */
        fun onChapterSelectedForTest(test: TestBaseModel)

        fun setSubjectList(subjectList: ArrayList<NameId>?)

        fun setSelectedSubject(selectedSubject: Selectable?)
    }

    /**
     * Kept in row order, so the checked list position indexes straight into it.
     */
    private var chapters: ArrayList<NameId> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_syllabus_items, container, false)

    override fun setupViews(view: View) {
        val listener = activity as SelectChapterListener
        // The test argument must be present; the !! throws otherwise.
        val test = requireArguments().getParcelable<TestBaseModel>(PARAM_TEST)!!
        val selected = requireArguments().getParcelable<Selectable>(PARAM_SELECTED)
        val list = view.findViewById<ListView>(R.id.lv_syllabus_items)
        val empty = view.findViewById<TextView>(R.id.tv_syllabus_empty)
        view.findViewById<TextView>(R.id.tv_syllabus_header).text = test.subjectName
        empty.setText(R.string.no_chapters_in_subject)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        // The earlier pick's itemId takes priority over test.chapterId. For example, with no
        // earlier pick, chapterId 7 and chapter ids [4, 7], row 1 is ticked. If nothing matches,
        // no row is ticked.
        val show = { loaded: ArrayList<NameId> ->
            chapters = loaded
            listener.setSubjectList(loaded)
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice, loaded.map { it.name })
            val at = loaded.indexOfFirst { it.id == (selected?.itemId ?: test.chapterId) }
            if (at >= 0) list.setItemChecked(at, true)
            empty.visibility = if (loaded.isEmpty()) View.VISIBLE else View.GONE
        }
        // When the host passes its stored chapters, no request is made.
        val cached = requireArguments().getParcelableArrayList<NameId>(PARAM_CHAPTERS)
        if (cached != null) {
            show(cached)
        } else {
            val viewModel = ViewModelProvider(this, viewModelFactory)[SyllabusViewModel::class.java]
            viewModel.chaptersLiveData.observe(viewLifecycleOwner) { resource ->
                when (resource.status) {
                    ResourceStatus.SUCCESS -> show(resource.data)
                    ResourceStatus.ERROR -> showErrorMessage(resource.error?.localizedMessage)
                    else -> {}
                }
            }
            // Fetches only the first time. After that the observer receives the stored answer.
            if (viewModel.chaptersLiveData.value == null) viewModel.fetchChapters(test.subjectId)
        }
        view.findViewById<View>(R.id.btn_syllabus_next).setOnClickListener {
            val at = list.checkedItemPosition
            // With nothing checked the position is INVALID_POSITION. The size check covers a
            // checked row with no matching chapter.
            if (at == ListView.INVALID_POSITION || at >= chapters.size) {
                showMessage(R.string.please_select_chapter)
                return@setOnClickListener
            }
            val chapter = chapters[at]
            listener.setSelectedSubject(chapter)
            // The Gson round trip builds a separate test object, so the test in the arguments
            // keeps its old chapter for the host to compare against.
            val picked = Gson().fromJson(Gson().toJson(test), TestBaseModel::class.java)
            picked.chapterId = chapter.id
            picked.chapterName = chapter.name
            listener.onChapterSelectedForTest(picked)
        }
    }

    companion object {
        const val TAG = "SelectChapterFragment"
        private const val PARAM_TEST = "param_test"
        private const val PARAM_CHAPTERS = "param_chapters"
        private const val PARAM_SELECTED = "param_selected_chapter"

        /**
         * Passing null chapters makes the step load them itself.
         */
        fun newInstance(test: TestBaseModel?, chapters: ArrayList<NameId>?, selectedChapter: Selectable?) = SelectChapterFragment().apply {
            arguments = Bundle().apply {
                putParcelable(PARAM_TEST, test)
                putParcelableArrayList(PARAM_CHAPTERS, chapters)
                putParcelable(PARAM_SELECTED, selectedChapter)
            }
        }
    }
}
