/*
 * Shows the topics of the test's chapter as a multiple-choice list and pre-checks the ones picked
 * before. On Next it writes the checked topics' ids into the test and hands topics, chapter and
 * name back to the host activity. Topics come from the arguments when the cached chapter matches
 * the test's chapter, otherwise from SyllabusViewModel. Next maps checked rows back to the topics
 * field by position, so that field and the adapter must hold the same list in the same order.
 */
package co.valmera.app.ui.tutor.createtest.selecttopic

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
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.tutor.createtest.SyllabusViewModel
import co.valmera.app.utils.AppConstants

/**
 * The wizard's topic step: one or more topics of the test's chapter. The host keeps the topics
 * loaded and picked for the chapter, and passes them back while the chapter stays the same.
 */
class SelectTopicFragment : BaseFragment() {

    interface SelectTopicListener {
        /** The topics are picked (the test now runs on the question bank); the host goes on to the timings. */
        fun onTestUpdated(test: TestBaseModel)

        fun setTopicList(topicList: ArrayList<Topic>?)

        fun setSelectedTopics(selectedTopics: ArrayList<Topic>?)

        fun setSelectedChapter(topic: Selectable?)

        fun setChapterName(chapterName: String?)
    }

    /**
     * The topics now in the list, in adapter order. It stays empty until a list arrives, so
     * pressing Next with nothing loaded finds nothing checked and shows the please-select message.
     */
    private var topics: ArrayList<Topic> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_syllabus_items, container, false)

    override fun setupViews(view: View) {
        // A hard cast: a host that doesn't implement SelectTopicListener throws ClassCastException
        // here.
        val listener = activity as SelectTopicListener
        val args = requireArguments()
        // The test argument is required; a null one throws here.
        val test = args.getParcelable<TestBaseModel>(PARAM_TEST)!!
        // Passed selections win over the test's own topicIds. For example, passed topics with ids
        // 4 and 9 check exactly those rows, whatever topicIds holds. A null selection falls back
        // to topicIds, and null topicIds to nothing checked.
        val chosen = args.getParcelableArrayList<Topic>(PARAM_SELECTED)?.map { it.id } ?: test.topicIds.orEmpty()
        val list = view.findViewById<ListView>(R.id.lv_syllabus_items)
        val empty = view.findViewById<TextView>(R.id.tv_syllabus_empty)
        view.findViewById<TextView>(R.id.tv_syllabus_header).text = args.getString(PARAM_CHAPTER_NAME) ?: test.chapterName
        empty.setText(R.string.no_topics_in_chapter)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // Used for both sources. It stores the list, reports it to the host so it can be passed
        // back next time, fills the adapter with names, checks each row whose id is in chosen, and
        // shows the empty text only for an empty list.
        val show = { loaded: ArrayList<Topic> ->
            topics = loaded
            listener.setTopicList(loaded)
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice, loaded.map { it.name })
            loaded.forEachIndexed { at, topic -> list.setItemChecked(at, topic.id in chosen) }
            empty.visibility = if (loaded.isEmpty()) View.VISIBLE else View.GONE
        }
        val cached = args.getParcelableArrayList<Topic>(PARAM_TOPICS)
        // The cache is used only when the chapter it was loaded for has the test's chapter id. A
        // changed chapter or a missing cached chapter loads afresh.
        if (cached != null && args.getParcelable<Selectable>(PARAM_CHAPTER)?.itemId == test.chapterId) {
            show(cached)
        } else {
            val viewModel = ViewModelProvider(this, viewModelFactory)[SyllabusViewModel::class.java]
            viewModel.topicsLiveData.observe(viewLifecycleOwner) { resource ->
                when (resource.status) {
                    ResourceStatus.SUCCESS -> show(resource.data)
                    ResourceStatus.ERROR -> showErrorMessage(resource.error?.localizedMessage)
                    else -> {}
                }
            }
            // Fetches only when the view model holds no result yet. A view recreated over the same
            // view model reuses the last answer, which LiveData hands to the new observer.
            if (viewModel.topicsLiveData.value == null) viewModel.fetchTopics(test.chapterId)
        }
        view.findViewById<View>(R.id.btn_syllabus_next).setOnClickListener {
            // Checked positions index into topics, which matches the adapter order set by show.
            val picked = ArrayList(topics.filterIndexed { at, _ -> list.isItemChecked(at) })
            if (picked.isEmpty()) {
                showMessage(R.string.please_select_topic)
                return@setOnClickListener
            }
            test.topicIds = ArrayList(picked.map { it.id })
            // A test set from the syllabus's topics runs on the app's own question bank.
            if (test.onlineTestType == 0) test.onlineTestType = AppConstants.OnlineTestType.CLP_CMS.value
            // The host receives the selection, chapter and name before onTestUpdated, so they are
            // stored by the time it moves on.
            listener.setSelectedTopics(picked)
            listener.setSelectedChapter(NameId(test.chapterId, test.chapterName))
            listener.setChapterName(test.chapterName)
            listener.onTestUpdated(test)
        }
    }

    companion object {
        const val TAG = "SelectTopicFragment"
        private const val PARAM_TEST = "param_test"
        private const val PARAM_TOPICS = "param_topics"
        private const val PARAM_SELECTED = "param_selected_topics"
        private const val PARAM_CHAPTER = "param_selected_chapter"
        private const val PARAM_CHAPTER_NAME = "param_chapter_name"

        /**
         * Every argument may be null. A null test makes setupViews throw, and null topics or
         * chapter make it load from the view model.
         */
        fun newInstance(test: TestBaseModel?, topics: ArrayList<Topic>?, selectedTopics: ArrayList<Topic>?, selectedChapter: Selectable?,
                        chapterName: String?) = SelectTopicFragment().apply {
            arguments = Bundle().apply {
                putParcelable(PARAM_TEST, test)
                putParcelableArrayList(PARAM_TOPICS, topics)
                putParcelableArrayList(PARAM_SELECTED, selectedTopics)
                putParcelable(PARAM_CHAPTER, selectedChapter)
                putString(PARAM_CHAPTER_NAME, chapterName)
            }
        }
    }
}
