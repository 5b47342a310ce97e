/*
 * Edits the timing settings of a test being created or edited: a single date and time for most
 * tests, or a start/end window, an attempt limit and result-release options for online CMS tests.
 * newInstance packs the batch, the test and optional calendars into arguments, and initView reads
 * them back into fields and fills the views. Picker callbacks change those calendar fields and
 * report each change to the host through TestTimingsListener. The Done button validates the inputs
 * and ends with onTimingsSaved on the host. The host activity must implement the listener, and the
 * presenter must be injected and attached in bindViews before any formatting call.
 */
package co.valmera.app.ui.tutor.createtest.testtimings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;

import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.ui.base.CouponHelpView;
import co.valmera.app.ui.common.utils.ViewUtils;
import co.valmera.app.ui.common.helpers.pickers.DatePickerFragment;
import co.valmera.app.ui.common.helpers.pickers.TimePickerFragment;
import co.valmera.app.ui.screens.test.timings.BasePresenter2;
import co.valmera.app.utils.AppConstants;

import java.util.Calendar;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * Host-facing screen. Calendar fields are changed in place by the picker callbacks, so the host
 * may receive the same Calendar instance more than once as the user edits.
 */
public class TestTimingsFragment extends BaseFragment implements CouponHelpView {


    /**
     * Supplies date formatting, time-range checks and preferences. It is injected in bindViews, so
     * every use of it relies on the view having been created first.
     */
    @Inject
    public BasePresenter2<?> presenter;

    @BindView(R.id.cb_noa)
    public CheckBox cb_noa;

    @BindView(R.id.ll_cms_time)
    public View ll_cms_time;

    @BindView(R.id.et_no_of_attempts)
    public EditText et_no_of_attempts;

    @BindView(R.id.tv_select_start_time)
    public TextView tv_select_start_time;

    @BindView(R.id.tv_select_end_time)
    public TextView tv_select_end_time;

    @BindView(R.id.ll_offline_proprofs_time)
    public View ll_offline_proprofs_time;

    @BindView(R.id.cb_send_sms_test)
    public CheckBox cb_send_sms_test;

    @BindView(R.id.cb_remind_sms_test)
    public CheckBox cb_remind_sms_test;

    @BindView(R.id.swToShowTestResult)
    public SwitchCompat swToShowTestResult;

    @BindView(R.id.tv_select_date)
    public TextView tv_select_date;

    @BindView(R.id.tv_select_time)
    public TextView tv_select_time;

    @BindView(R.id.tv_specific_date)
    public TextView tv_specific_date;

    @BindView(R.id.tv_testbook_info)
    public TextView tv_testbook_info;

    @BindView(R.id.ll_noa)
    public View ll_noa;

    @BindView(R.id.rb_deadline)
    public RadioButton rb_deadline;

    @BindView(R.id.rb_specific_date)
    public RadioButton rb_specific_date;

    @BindView(R.id.tvOnSpecificDate)
    public TextView tvOnSpecificDate;

    @BindView(R.id.ll_test_specific_time)
    public LinearLayout ll_test_specific_time;

    @BindView(R.id.ll_test_result_settings)
    public LinearLayout ll_test_result_settings;

    @BindView(R.id.tvDeadline)
    public TextView tvDeadline;

    @BindView(R.id.tvNote)
    public TextView tvNote;

    /**
     * Set in onAttach and cleared in onDetach and onDestroy, so callbacks that fire after
     * detaching would find it null.
     */
    public TestTimingsListener listener;
    public TestBaseModel testModel;
    public BatchBaseModel batchModel;
    /**
     * date and time hold the single schedule used outside the CMS path; startTime and endTime hold
     * the CMS window; resultTime holds the result-release moment. Any of them may be null until
     * the user picks a value or the arguments supply one.
     */
    public Calendar date, time, startTime, endTime, resultTime;
    /**
     * The *Set flags start false and are set by the matching update*Text call or by the first
     * opening of a picker in edit mode. hasResultTime records whether a result time arrived in the
     * arguments.
     */
    public boolean startTimeSet = false, endTimeSet = false, resultTimeSet = false, hasResultTime = false;
    /**
     * -1 means unlimited attempts (cb_noa checked). 0 means nothing has been entered yet, and
     * positive values are an explicit limit.
     */
    public long numberOfAttempts = 0;
    public boolean isEdit = false;

    public static final String TAG = TestTimingsFragment.class.getSimpleName();
    private static final String PARAM_DATE = "param_date";
    private static final String PARAM_END_TIME = "PARAM_END_TIME";
    private static final String PARAM_RESULT_TIME = "PARAM_RESULT_TIME";
    private static final String PARAM_START_TIME = "PARAM_START_TIME";
    private static final String PARAM_TIME = "param_time";
    private static final String PARAM_TEST = "param_test";
    private static final String PARAM_NOA = "PARAM_NOA";
    private static final String PARAM_BATCH_DETAILS = "param_batch_details";
    private static final String PARAM_IS_EDIT = "PARAM_IS_EDIT";

    public TestTimingsFragment() {
        // Required empty public constructor
    }


    /**
     * test must be non-null, because its attempt count is read here. The Calendars go in as
     * Serializable and may be null; initView treats a null as "not chosen yet".
     */
    public static TestTimingsFragment newInstance(BatchBaseModel batch, TestBaseModel test, Calendar date, Calendar time, Calendar startTime,
                                                  Calendar endTime, Calendar resultTime, Boolean isEdit) {
        TestTimingsFragment frag = new TestTimingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(PARAM_BATCH_DETAILS, batch);
        args.putParcelable(PARAM_TEST, test);
        args.putSerializable(PARAM_DATE, date);
        args.putSerializable(PARAM_TIME, time);
        args.putSerializable(PARAM_START_TIME, startTime);
        args.putSerializable(PARAM_END_TIME, endTime);
        args.putSerializable(PARAM_RESULT_TIME, resultTime);
        args.putLong(PARAM_NOA, test.getNumberOfAttempts());
        args.putBoolean(PARAM_IS_EDIT, isEdit);
        frag.setArguments(args);
        return frag;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void initView(View root) {
        // Without arguments the screen is left in its layout defaults and no model fields are set.
        if (getArguments() == null) {
            return;
        }

        batchModel = getArguments().getParcelable(PARAM_BATCH_DETAILS);
        testModel = getArguments().getParcelable(PARAM_TEST);
        date = (Calendar) getArguments().getSerializable(PARAM_DATE);
        time = (Calendar) getArguments().getSerializable(PARAM_TIME);
        startTime = (Calendar) getArguments().getSerializable(PARAM_START_TIME);
        endTime = (Calendar) getArguments().getSerializable(PARAM_END_TIME);
        resultTime = (Calendar) getArguments().getSerializable(PARAM_RESULT_TIME);
        // Captured once at load and used later to decide how the result time picker is pre-filled
        // in edit mode.
        hasResultTime = resultTime != null;
        numberOfAttempts = getArguments().getLong(PARAM_NOA);
        isEdit = getArguments().getBoolean(PARAM_IS_EDIT, false);
        // Online tests show whichever of the stored values exist. Other tests hide the CMS window
        // and show only the date/time row.
        if (testModel.getTestType() == AppConstants.TestType.Online.getValue()) {
            if (startTime != null) {
                updateStartTimeText();
            }
            if (endTime != null) {
                updateEndTimeText();
            }
            if (date != null) {
                updateDateText();
            }
            if (time != null) {
                updateTimeText();
            }

            if (resultTime != null)
                updateResultDateText();

            ll_offline_proprofs_time.setVisibility(ViewUtils.toVisibility(
                    testModel.getOnlineTestType() == AppConstants.OnlineTestType.PRO_PROFS.getValue()));

            // For this online type the attempt limit is fixed at 1: the field is locked and the
            // unlimited option is hidden.
            if (testModel.getOnlineTestType() == AppConstants.OnlineTestType.TB_CMS.getValue()) {
                et_no_of_attempts.setEnabled(false);
                et_no_of_attempts.setText("1");
                cb_noa.setVisibility(View.GONE);
                tv_testbook_info.setVisibility(View.VISIBLE);
            }
        } else {
            ll_cms_time.setVisibility(View.GONE);
            ll_offline_proprofs_time.setVisibility(View.VISIBLE);
            if (date != null) {
                updateDateText();
            }
            if (time != null) {
                updateTimeText();
            }
        }

        // An edited test that is already unlimited keeps that setting: the checkbox is locked
        // checked. The isEdit && -1 guard in onNoaCbClicked stops this programmatic check from
        // showing the hint. Otherwise a positive stored limit pre-fills the field, e.g. 3 shows
        // "3".
        if (isEdit && numberOfAttempts == -1) {
            cb_noa.setEnabled(false);
            cb_noa.setChecked(true);
            et_no_of_attempts.setEnabled(false);
        } else if (numberOfAttempts > 0) {
            et_no_of_attempts.setText("" + numberOfAttempts);
        }

        // The SMS checkbox starts from the preference the presenter exposes, not from the test
        // model.
        cb_send_sms_test.setChecked(ViewUtils.toBoolean(presenter.getPreferences().isSmsEnabled()));

        setupResultSettings(testModel);
    }

    /**
     * Pushes the CMS-path settings to the listener, ending with onTimingsSaved. In edit mode the
     * start and end calendars are re-sent only while their flag is still false, and the result
     * choice is re-sent from testModel with its time only when result check is YES.
     */
    public final void saveSettings() {
        if (isEdit) {
            if (!endTimeSet) {
                listener.onEndTimeChanged(endTime);
            }
            if (!startTimeSet) {
                listener.onTimeChanged(startTime);
            }
            if (testModel.getResultCheck() == AppConstants.YesNo.YES.getValue()) {
                listener.onResultCheckChanged(AppConstants.YesNo.YES.getValue());
                listener.onResultTimeChanged(resultTime);
            } else {
                listener.onResultCheckChanged(AppConstants.YesNo.NO.getValue());
            }
        }

        listener.onNumberOfAttemptsChanged(numberOfAttempts);
        listener.onSendSmsChanged(cb_send_sms_test.isChecked());
        // The remind-SMS choice is written into testModel directly and is also reported through
        // the listener.
        testModel.setResultSMS(cb_remind_sms_test.isChecked() ? 1 : 0);
        listener.onRemindSmsChanged(cb_remind_sms_test.isChecked());
        listener.onTimingsSaved();
    }

    public final void updateDateText() {
        tv_select_date.setText(presenter.formatDate(date));
    }

    /**
     * Showing a stored or picked end time marks it as set. saveSettings and showEndTimePicker read
     * that flag.
     */
    public final void updateEndTimeText() {
        tv_select_end_time.setText(presenter.formatDateTimeText(endTime));
        if (!endTimeSet)
            endTimeSet = true;
    }

    public final void updateResultDateText() {
        tv_specific_date.setText(presenter.formatDateTimeText(resultTime));
        if (!resultTimeSet)
            resultTimeSet = true;
    }

    /**
     * Same flag rule as the end time, applied to startTime and startTimeSet.
     */
    public final void updateStartTimeText() {
        tv_select_start_time.setText(presenter.formatDateTimeText(startTime));
        if (!startTimeSet)
            startTimeSet = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TestTimingsListener. Any other context makes attaching
        // fail with a RuntimeException.
        if (context instanceof TestTimingsListener) {
            listener = (TestTimingsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binding, injection and presenter attachment all happen here, so views and presenter are
        // ready before initView or any click handler runs.
        View root = inflater.inflate(R.layout.fragment_test_timings, container, false);
        bindViews(root);
        return root;
    }

    @Override
    public void onDestroy() {
        // presenter is null only if bindViews never ran, for example when the view was never
        // created.
        if (presenter != null)
            presenter.detachView();
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @OnClick(R.id.btnDone)
    public void onDoneClicked() {
        // CMS online tests (CLP_CMS or TB_CMS) go through these checks in order and stop at the
        // first failure: both window ends chosen, end not in the past, start before end, attempt
        // count, then result settings. Only then does saveSettings run.
        if (testModel.getTestType() == AppConstants.TestType.Online.getValue() && (testModel.getOnlineTestType() == AppConstants.OnlineTestType.CLP_CMS.getValue()
                || testModel.getOnlineTestType() == AppConstants.OnlineTestType.TB_CMS.getValue())) {
            // A value counts as unchosen while its TextView still shows the placeholder string, so
            // this check depends on the placeholder resources matching what the layout shows.
            if (tv_select_start_time.getText().equals(getString(R.string.select_start_date_time)) || tv_select_end_time.getText().equals(getString(R.string.select_end_date_time))) {
                showErrorMessage(getString(R.string.select_start_end_date_time));
                return;
            }

            if (presenter.isBeforeNow(endTime)) {
                showMessage(getString(R.string.test_time_should_be_after_current_time));
                return;
            }

            if (!presenter.isValidRange(startTime, endTime)) {
                showMessage(getString(R.string.end_time_should_after_start_time));
                return;
            }

            // An unchecked box means a limited count must be typed and must be a positive integer.
            // When editing, the count may not drop below the loaded value: with a stored 3,
            // entering 2 is rejected and 5 is accepted.
            if (!cb_noa.isChecked()) {
                if (TextUtils.isEmpty(et_no_of_attempts.getText().toString())) {
                    showErrorMessage(getString(R.string.select_attempts));
                    return;
                }
                long attempts = Long.parseLong(et_no_of_attempts.getText().toString());
                if (!isValidAttempts(attempts)) {
                    showMessage(getString(R.string.minimum_attempts_alert));
                    return;
                } else {
                    if (isEdit) {
                        if (attempts < numberOfAttempts) {
                            showMessage(getString(R.string.minimum_attempts_message));
                            return;
                        } else {
                            numberOfAttempts = attempts;
                        }

                    } else {
                        numberOfAttempts = attempts;
                    }
                }
            }

            // With results switched on, one of the two radio options must be chosen. "Deadline"
            // reuses the endTime instance itself as resultTime, so later changes to endTime also
            // move the result time.
            if (swToShowTestResult.isChecked()) {
                if (!rb_deadline.isChecked() && !rb_specific_date.isChecked()) {
                    showMessage(getString(R.string.select_result_date));
                    return;
                }

                if (rb_deadline.isChecked()) {
                    resultTime = endTime;
                    listener.onResultTimeChanged(resultTime);
                }

                if (rb_specific_date.isChecked()) {
                    if (resultTime == null) {
                        showMessage(getString(R.string.select_result_date));
                        return;
                    }

                    if (presenter.isValidRange(resultTime, endTime)) {
                        showMessage(getString(R.string.result_date_after_end_date_msg));
                        return;
                    }
                }
            }

            saveSettings();
        } else if (tv_select_date.getText().equals(getString(R.string.select_date)) || tv_select_time.getText().equals(getString(R.string.select_time))) {
            showErrorMessage(getString(R.string.select_date_time));
        } else if (presenter.isTimeInPast(date, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)) && testModel.getTestType() == AppConstants.TestType.Online.getValue()) {
            showMessage(getString(R.string.online_test_time_should_after_current_time));
        } else {
            // The non-CMS path saves without saveSettings: it copies the model's end time as
            // result time when "deadline" is chosen, records the SMS choices and signals
            // completion. No attempt count is reported here.
            if (swToShowTestResult.isChecked() && rb_deadline.isChecked())
                testModel.setResultTime(testModel.getEndTime());

            testModel.setResultSMS(cb_remind_sms_test.isChecked() ? 1 : 0);
            listener.onSendSmsChanged(cb_send_sms_test.isChecked());
            listener.onTimingsSaved();
        }
    }

    /**
     * Accepts only strings of digits with a non-zero first digit, so 1 and 12 pass while 0 and -2
     * fail. Because the input is already a long, leading zeros cannot occur.
     */
    public static boolean isValidAttempts(long attempts) {
        Pattern p = Pattern.compile("[1-9][0-9]*", Pattern.CASE_INSENSITIVE);
        return p.matcher(String.valueOf(attempts)).matches();
    }


    @OnCheckedChanged(R.id.cb_noa)
    @SuppressLint("SetTextI18n")
    public void onNoaCbClicked(CompoundButton button, boolean isChecked) {
        // Checking switches to unlimited (-1) and locks the text field. The hint is skipped only
        // when an already-unlimited test is being edited, which covers the programmatic check in
        // initView.
        if (isChecked) {
            if (!isEdit || numberOfAttempts != -1) {
                showMessage(getString(R.string.uncheck_to_set_attempts_limit));
            }
            et_no_of_attempts.setText(getString(R.string.unlimited));
            et_no_of_attempts.setEnabled(false);
            numberOfAttempts = -1;
        } else {
            // Unchecking restores a limit of one attempt as the starting value, or the loaded
            // limit when editing.
            numberOfAttempts = isEdit ? Math.max(1, getArguments().getLong(PARAM_NOA)) : 1;
            et_no_of_attempts.setText("" + numberOfAttempts);
            et_no_of_attempts.setEnabled(true);
        }
    }

    @OnClick(R.id.tv_select_date)
    public void onSelectDateClicked() {
        DatePickerFragment fragment = new DatePickerFragment();
        if (date != null) {
            fragment.setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
        // Offline tests cannot be dated before the batch's creation date. Online tests have no
        // lower bound in this picker.
        if (testModel.getTestType() == AppConstants.TestType.Offline.getValue()) {
            fragment.setMinDate(presenter.toCalendar(batchModel.getCreatedDate()));
        }
        fragment.setOnDateSetListener((year, month, day) -> onDateSet(year, month, day));
        fragment.show(getChildFragmentManager(), DatePickerFragment.TAG);
    }

    /**
     * Picking a start date chains straight into showStartTimePicker through onStartDateSet, so a
     * window end is always set as a date followed by a time.
     */
    @OnClick(R.id.tv_select_start_date)
    public void onSelectStartDateClicked() {
        DatePickerFragment fragment = new DatePickerFragment();
        if (startTime != null) {
            // Only the year, month and day are read, from a fresh Calendar built from startTime's
            // millis, and startTime is left unchanged.
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(startTime.getTimeInMillis());
            fragment.setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
        fragment.setOnDateSetListener((year, month, day) -> onStartDateSet(year, month, day));
        fragment.show(getChildFragmentManager(), DatePickerFragment.TAG);
    }

    @OnClick(R.id.tv_select_end_date)
    public void onSelectEndDateClicked() {
        DatePickerFragment fragment = new DatePickerFragment();
        if (endTime != null) {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(endTime.getTimeInMillis());
            fragment.setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
        fragment.setOnDateSetListener((year, month, day) -> onEndDateSet(year, month, day));
        fragment.show(getChildFragmentManager(), DatePickerFragment.TAG);
    }

    @OnClick(R.id.tv_select_specific_date)
    public void onSelectResultDate() {
        DatePickerFragment fragment = new DatePickerFragment();
        if (resultTime != null) {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(resultTime.getTimeInMillis());
            fragment.setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
        fragment.setOnDateSetListener((year, month, day) -> onResultDateSet(year, month, day));
        fragment.show(getChildFragmentManager(), DatePickerFragment.TAG);
    }

    /**
     * Only the day fields change. An existing hour and minute in date are kept, and the time of
     * day lives separately in time.
     */
    private void onDateSet(int year, int month, int day) {
        if (date == null)
            date = Calendar.getInstance();

        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);

        listener.onDateChanged(date);

        updateDateText();
    }

    /**
     * The date is written into startTime before the time picker opens, and the listener is told
     * only after the time is chosen, in onStartTimeSet.
     */
    private void onStartDateSet(int year, int month, int day) {
        if (startTime == null)
            startTime = Calendar.getInstance();

        startTime.set(Calendar.YEAR, year);
        startTime.set(Calendar.MONTH, month);
        startTime.set(Calendar.DAY_OF_MONTH, day);

        showStartTimePicker();
    }

    private void onEndDateSet(int year, int month, int day) {
        if (endTime == null)
            endTime = Calendar.getInstance();

        endTime.set(Calendar.YEAR, year);
        endTime.set(Calendar.MONTH, month);
        endTime.set(Calendar.DAY_OF_MONTH, day);

        showEndTimePicker();
    }

    /**
     * A new resultTime starts at the current instant with its day fields overwritten. The hour and
     * minute come from the time picker that follows.
     */
    private void onResultDateSet(int year, int month, int day) {
        if (resultTime == null)
            resultTime = Calendar.getInstance();

        resultTime.set(Calendar.YEAR, year);
        resultTime.set(Calendar.MONTH, month);
        resultTime.set(Calendar.DAY_OF_MONTH, day);

        showResultTimePicker();
    }

    /**
     * The past-time check in onTimeSet needs a date, so the time picker cannot open before one is
     * picked.
     */
    @OnClick(R.id.tv_select_time)
    public void onSelectTimeClicked() {
        if (date == null) {
            showErrorMessage(getString(R.string.select_date_first));
            return;
        }

        TimePickerFragment fragment = new TimePickerFragment();
        if (time != null) {
            fragment.setTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false);
        }
        fragment.setOnTimeSetListener((hour, minutes) -> onTimeSet(hour, minutes));
        fragment.show(getChildFragmentManager(), TimePickerFragment.TAG);
    }

    /**
     * Outside edit mode the picker starts at startTime's hour and minute. In edit mode, the first
     * opening while startTimeSet is false sets the flag and starts at the current clock time
     * instead, and later openings use startTime.
     */
    public final void showStartTimePicker() {
        TimePickerFragment fragment = new TimePickerFragment();
        if (startTime != null) {
            Calendar calendar = Calendar.getInstance();
            if (isEdit) {
                if (!startTimeSet) {
                    startTimeSet = true;
                } else {
                    calendar.setTimeInMillis(startTime.getTimeInMillis());
                }
            } else {
                calendar.setTimeInMillis(startTime.getTimeInMillis());
            }


            fragment.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        }
        fragment.setOnTimeSetListener((hour, minutes) -> onStartTimeSet(hour, minutes));
        fragment.show(getChildFragmentManager(), TimePickerFragment.TAG);
    }

    /**
     * Same pre-fill rule as showStartTimePicker, applied to endTime and endTimeSet.
     */
    public final void showEndTimePicker() {
        TimePickerFragment fragment = new TimePickerFragment();
        if (endTime != null) {
            Calendar calendar = Calendar.getInstance();
            if (isEdit) {
                if (!endTimeSet) {
                    endTimeSet = true;
                } else {
                    calendar.setTimeInMillis(endTime.getTimeInMillis());
                }
            } else {
                calendar.setTimeInMillis(endTime.getTimeInMillis());
            }


            fragment.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        }
        fragment.setOnTimeSetListener((hour, minutes) -> onEndTimeSet(hour, minutes));
        fragment.show(getChildFragmentManager(), TimePickerFragment.TAG);
    }

    /**
     * In edit mode the picker uses resultTime's clock time when no result time was loaded or
     * resultTimeSet is already true. Otherwise it sets the flag and starts at the current clock
     * time.
     */
    public final void showResultTimePicker() {
        TimePickerFragment fragment = new TimePickerFragment();
        if (resultTime != null) {
            Calendar calendar = Calendar.getInstance();
            if (isEdit) {
                if (!hasResultTime || resultTimeSet) {
                    calendar.setTimeInMillis(resultTime.getTimeInMillis());
                } else {
                    resultTimeSet = true;
                }
            } else {
                calendar.setTimeInMillis(resultTime.getTimeInMillis());
            }


            fragment.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        }
        fragment.setOnTimeSetListener((hour, minutes) -> onResultTimeSet(hour, minutes));
        fragment.show(getChildFragmentManager(), TimePickerFragment.TAG);
    }

    /**
     * startTime is non-null here, because onStartDateSet creates it before opening this picker.
     * Changing the start reports through onTimeChanged.
     */
    private void onStartTimeSet(int hour, int minutes) {
        startTime.set(Calendar.HOUR_OF_DAY, hour);
        startTime.set(Calendar.MINUTE, minutes);

        listener.onTimeChanged(startTime);

        tv_select_start_time.setText(presenter.formatDateTime(startTime));
    }

    private void onEndTimeSet(int hour, int minutes) {
        endTime.set(Calendar.HOUR_OF_DAY, hour);
        endTime.set(Calendar.MINUTE, minutes);

        listener.onEndTimeChanged(endTime);

        tv_select_end_time.setText(presenter.formatDateTime(endTime));
    }

    private void onResultTimeSet(int hour, int minutes) {
        resultTime.set(Calendar.HOUR_OF_DAY, hour);
        resultTime.set(Calendar.MINUTE, minutes);

        listener.onResultTimeChanged(resultTime);

        tv_specific_date.setText(presenter.formatDateTime(resultTime));
    }

    /**
     * time is created before validation. A rejected pick reopens the picker, which then starts
     * from this fresh instance's current clock time, and the hour and minute are stored only once
     * a valid choice is made.
     */
    private void onTimeSet(int hour, int minutes) {
        if (time == null)
            time = Calendar.getInstance();

        // Only online tests reject a time before now. Offline tests accept any time on the picked
        // date.
        if (presenter.isTimeInPast(date, hour, minutes) && testModel.getTestType() == AppConstants.TestType.Online.getValue()) {
            showMessage(getString(R.string.online_test_time_should_after_current_time));
            onSelectTimeClicked();
            return;
        }

        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minutes);

        // The single non-CMS schedule time reports through onStartTimeChanged, unlike the CMS
        // start, which uses onTimeChanged.
        listener.onStartTimeChanged(time);

        updateTimeText();
    }

    /**
     * Only unchecking is announced. Checking again shows nothing.
     */
    @OnCheckedChanged(R.id.cb_send_sms_test)
    public void onSendSmsCheck(CompoundButton button, boolean isChecked) {
        if (!isChecked) {
            showMessage(getString(R.string.sms_will_not_be_sent));
        }
    }

    public final void updateTimeText() {
        tv_select_time.setText(presenter.formatTime(time));
    }

    /**
     * The order matters: views are bound first, then the component injects the presenter, and only
     * then can it be cast and attached to this view.
     */
    public final void bindViews(View root) {
        setUnbinder(ButterKnife.bind(this, root));
        getComponent().inject(this);
        ((BasePresenter) presenter).attachView(this);
    }

    /**
     * Implemented by the host activity. Each change is reported as it happens, and onTimingsSaved
     * marks the end of a successful Done.
     */
    public interface TestTimingsListener {
        void onTimeChanged(Calendar calendar);

        void onStartTimeChanged(Calendar calendar);

        void onEndTimeChanged(Calendar calendar);

        void onNumberOfAttemptsChanged(long numberOfAttempts);

        void onDateChanged(Calendar calendar);

        void onSendSmsChanged(boolean checked);

        void onTimingsSaved();

        void onResultCheckChanged(int value);

        void onResultTimeChanged(Calendar calendar);

        void onRemindSmsChanged(boolean checked);
    }

    /**
     * Sets the result switch label and note for CMS versus other tests, restores the stored result
     * choice, then installs the listeners that keep the switch, radio options and remind-SMS box
     * consistent. The note is hidden for TB_CMS.
     */
    @SuppressLint("SetTextI18n")
    public final void setupResultSettings(TestBaseModel model) {
        boolean isCmsTest = model.getTestType() == AppConstants.TestType.Online.getValue() && (model.getOnlineTestType() == AppConstants.OnlineTestType.CLP_CMS.getValue()
                || model.getOnlineTestType() == AppConstants.OnlineTestType.TB_CMS.getValue());

        tvNote.setVisibility(ViewUtils.toVisibility(model.getOnlineTestType() != AppConstants.OnlineTestType.TB_CMS.getValue()));

        if (isCmsTest) {
            swToShowTestResult.setText(getString(R.string.fragment_test_timings_sw_test_result_text));
            tvNote.setText(R.string.result_combination_msg);
        } else {
            swToShowTestResult.setText(R.string.show_rank);
            tvNote.setText(R.string.push_toggle_to_give_rank);
        }

        // Result check 0 turns results off and locks remind-SMS. 1 turns them on and, for CMS
        // tests, picks "deadline" when the stored result time equals the end time and "specific
        // date" otherwise. Any other value leaves the layout defaults.
        switch (model.getResultCheck()) {
            case 0:
                swToShowTestResult.setChecked(false);
                cb_remind_sms_test.setChecked(false);
                cb_remind_sms_test.setEnabled(false);
                break;

            case 1:
                swToShowTestResult.setChecked(true);
                cb_remind_sms_test.setEnabled(true);
                if (isCmsTest) {
                    ll_test_result_settings.setVisibility(View.VISIBLE);
                    // A blank stored result time leaves both radio options unchecked, so Done will
                    // ask for a choice.
                    if (!TextUtils.isEmpty(model.getResultTime())) {
                        if (model.getResultTime().equalsIgnoreCase(model.getEndTime())) {
                            rb_deadline.setChecked(true);
                        } else {
                            rb_specific_date.setChecked(true);
                            ll_test_specific_time.setVisibility(View.VISIBLE);
                            if (resultTime != null)
                                tv_specific_date.setText(presenter.formatDateTime(resultTime));
                        }
                    }
                }

                cb_remind_sms_test.setChecked(model.getResultSMS() == AppConstants.YesNo.YES.getValue());
                break;
        }

        boolean isCmsTestCaptured = isCmsTest;
        // Turning the switch on enables and checks remind-SMS and, for CMS tests, preselects
        // "deadline" when the model has no result time. Turning it off clears remind-SMS and hides
        // the result options. Both write resultCheck straight into the model.
        swToShowTestResult.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    cb_remind_sms_test.setEnabled(true);
                    cb_remind_sms_test.setChecked(true);
                    if (isCmsTestCaptured) {
                        ll_test_result_settings.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(model.getResultTime())) {
                            rb_deadline.setChecked(true);
                        } else {
                            rb_specific_date.setChecked(true);
                            ll_test_specific_time.setVisibility(View.VISIBLE);
                            if (resultTime != null)
                                tv_specific_date.setText(presenter.formatDateTime(resultTime));
                        }
                    }
                    model.setResultCheck(1);
                } else {
                    cb_remind_sms_test.setChecked(false);
                    cb_remind_sms_test.setEnabled(false);
                    model.setResultCheck(0);
                    ll_test_result_settings.setVisibility(View.GONE);
                }
            }
        });

        // The labels beside the radio options forward taps to them, so the check-change handlers
        // below run either way.
        tvDeadline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rb_deadline.setChecked(true);
            }
        });

        rb_deadline.setOnCheckedChangeListener((buttonView, isChecked) -> onDeadlineChecked(buttonView, isChecked));

        tvOnSpecificDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rb_specific_date.setChecked(true);
            }
        });

        rb_specific_date.setOnCheckedChangeListener((buttonView, isChecked) -> onSpecificDateChecked(buttonView, isChecked));
    }

    /**
     * "Deadline" needs an end time, so without one it unchecks itself, which re-enters this
     * handler with false and does nothing more. With an end time it unchecks the other option and
     * reports endTime as the result time.
     */
    private void onDeadlineChecked(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            if (endTime == null) {
                rb_deadline.setChecked(false);
                showMessage(getString(R.string.select_valid_date));
            } else {
                rb_specific_date.setChecked(false);
                listener.onResultTimeChanged(endTime);
            }
        }
    }


    /**
     * The two radio options are kept exclusive by hand: choosing "specific date" unchecks
     * "deadline" and reveals its date row, and unchecking hides the row again.
     */
    private void onSpecificDateChecked(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            ll_test_specific_time.setVisibility(View.VISIBLE);
            rb_deadline.setChecked(false);
        } else {
            ll_test_specific_time.setVisibility(View.GONE);
        }
    }


}
