/*
 * One onboarding page: it reads its position from the arguments set by newInstance and shows the
 * matching line of text. Create it only through newInstance, since requireArguments throws when no
 * arguments were set.
 */
package co.valmera.app.ui.common.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.R

/** One page of the landing screen's onboarding pager: what the app offers, one line a page. */
class LoginStepFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_login_step, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val texts = intArrayOf(R.string.login_step_1, R.string.login_step_2, R.string.login_step_3)
        val position = requireArguments().getInt(ARG_POSITION)
        // The position wraps modulo the three texts, so page 4 gives 4 % 3 = 1 and shows
        // login_step_2.
        view.findViewById<TextView>(R.id.tv_login_step).setText(texts[position % texts.size])
    }

    companion object {
        private const val ARG_POSITION = "ARG_POSITION"

        fun newInstance(position: Int) = LoginStepFragment().apply {
            arguments = Bundle().apply { putInt(ARG_POSITION, position) }
        }
    }
}
