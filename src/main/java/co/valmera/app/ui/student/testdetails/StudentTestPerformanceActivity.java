/*
 * Shows one test's results for a student, or for a parent viewing a ward: marks, grade, time
 * taken, rank, section breakdowns, peer-challenge cards and a shareable score card. onCreate reads
 * the test and batch from the launching intent, injects dependencies, binds views and asks the
 * presenter to fetch stats. The stats come back through showStats, the view callback, which fills
 * either the ongoing-test layout or the done-test layout for the first and last attempts and then
 * the share and absent views. Click handlers open solution pages, the leaderboard, deeplinks, a
 * challenge web view whose return triggers a refetch, or a share of a bitmap captured from the
 * score card.
 */
package co.valmera.app.ui.student.testdetails;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import co.valmera.app.R;
import co.valmera.app.data.DataManager;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.leaderboard.WhatsAppSharingContent;
import co.valmera.app.data.model.peerchallenge.FooterCard;
import co.valmera.app.data.model.peerchallenge.ScoreBoardCard;
import co.valmera.app.data.model.peerchallenge.ScoreBoardSummary;
import co.valmera.app.data.model.student.TestLinkModel;
import co.valmera.app.data.model.tests.stats.BatchStats;
import co.valmera.app.data.model.tests.student.StudentTestStats;
import co.valmera.app.data.model.tests.student.StudentTestStatsv2;
import co.valmera.app.data.analytics.events.AnalyticsTracker;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.appSharability.data.AppSharingData;
import co.valmera.app.ui.common.appSharability.data.TemplateData;
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity;
import co.valmera.app.ui.common.utils.ViewUtils;
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity;
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity;
import co.valmera.app.ui.student.peerchallenge.PeerChallengeWebViewActivity;
import co.valmera.app.ui.student.testdetails.givetest.WebTestActivity;
import co.valmera.app.ui.student.tests.SectionsAdapter;
import co.valmera.app.ui.student.tests.performance.TestPerformanceView;
import co.valmera.app.ui.student.tests.performance.TestPresenter;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.DateUtils;
import co.valmera.app.utils.DeepLinkHandler;
import co.valmera.app.utils.ErrorLogger;
import co.valmera.app.utils.ImageLoader;
import co.valmera.app.utils.ShareUtils;
import co.valmera.app.utils.StringUtils;

import java.util.HashMap;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Activity to show the test performance for student. Shows the attempts left and time taken,
 * marks scored and rank
 */
public class StudentTestPerformanceActivity extends BaseActivity implements TestPerformanceView,
        SectionsAdapter.SectionItemListener {

    /**
     * Intent extra key read in onCreate into isOngoing; when absent the flag defaults to false, so
     * the done-test layout is used.
     */
    public static String IS_ONGOING_KEY = "PARAM_IS_ONGOING";

    // First attempt card
    @BindView(R.id.cv_first_attempt_done)
    public View cv_first_attempt_done;

    /**
     * Section cards and recycler views are shown only when the matching attempt has a non-empty
     * sections list; otherwise showStats hides them.
     */
    @BindView(R.id.cv_sections_done_first_attempt)
    public View cv_sections_done_first_attempt;

    @BindView(R.id.rv_sections_done_first_attempt)
    public RecyclerView rv_sections_done_first_attempt;
    /**
     * Views inside the first-attempt done card. They are looked up in bindViews rather than bound
     * by ButterKnife because the same ids repeat inside several cards.
     */
    public TextView firstDoneGrade, firstDoneMaxMarks, firstDoneTimeTaken, firstDoneTestbookTime, firstDoneAvgTime, firstDoneRank,firstDoneAvgGrade,firstDoneHighestMarks,firstDoneHighestMaxMarks;
    public Button firstDoneViewSolution;
    public TextView firstDoneObtainedMarks;
    /**
     * Container for the student's time row. setupTestInfo hides it for offline tests and TB_CMS
     * online tests.
     */
    public RelativeLayout firstDoneTimeContainer;

    @BindView(R.id.ll_done_test)
    public LinearLayout ll_done_test;
    @BindView(R.id.cv_first_attempt_ongoing)
    public View cv_first_attempt_ongoing;
    @BindView(R.id.cv_last_attempt_ongoing)
    public View cv_last_attempt_ongoing;
    @BindView(R.id.cv_sections_ongoing_first_attempt)
    public View cv_sections_ongoing_first_attempt;
    @BindView(R.id.cv_sections_ongoing_last_attempt)
    public View cv_sections_ongoing_last_attempt;

    @BindView(R.id.rv_sections_ongoing_first_attempt)
    public RecyclerView rv_sections_ongoing_first_attempt;
    @BindView(R.id.rv_sections_ongoing_last_attempt)
    public RecyclerView rv_sections_ongoing_last_attempt;

    /**
     * Views inside the two ongoing-attempt cards, found in bindViews by searching within each card
     * so that shared ids resolve to the right card.
     */
    public TextView firstOngoingObtainedMarks, firstOngoingMaxMarks, firstOngoingTimeTaken;
    public TextView firstOngoingGrade;
    public TextView lastOngoingObtainedMarks, lastOngoingMaxMarks, lastOngoingTimeTaken;
    public TextView lastOngoingGrade;
    public Button firstOngoingViewSolution, lastOngoingViewSolution;
    public LinearLayout firstOngoingGradeLayout;

    // Second attempt card
    @BindView(R.id.cv_last_attempt_done)
    public View cv_last_attempt_done;

    @BindView(R.id.cv_sections_done_last_attempt)
    public View cv_sections_done_last_attempt;

    @BindView(R.id.rv_sections_done_last_attempt)
    public RecyclerView rv_sections_done_last_attempt;

    /**
     * Views inside the last-attempt done card. The projected-rank view shows how far the rank
     * moved between the first and last attempts.
     */
    public TextView lastDoneObtainedMarks, lastDoneMaxMarks, lastDoneTimeTaken;
    public TextView lastDoneGrade;
    public TextView lastDoneAvgGrade;
    public TextView lastDoneRank, lastDoneProjectedRank, lastDoneRankLabel;
    public Button lastDoneViewSolution;
    public LinearLayout lastDoneRankLayout,firstDoneRankLayout;
    public LinearLayout firstDoneGradeLayout;
    public LinearLayout firstDoneHighScoreLayout, firstDoneTestbookTimeLayout;
    @BindView(R.id.tv_label_first_done)
    public TextView tv_label_first_done;
    @BindView(R.id.tv_label_last_done)
    public TextView tv_label_last_done;
    @BindView(R.id.tv_label_result)
    public TextView tv_label_result;
    @BindView(R.id.tv_label_first_ongoing)
    public TextView tv_label_first_ongoing;
    @BindView(R.id.tv_label_last_ongoing)
    public TextView tv_label_last_ongoing;

    @BindView(R.id.ll_ongoing_test)
    public LinearLayout ll_ongoing_test;
    // Reattempt
    @BindView(R.id.tv_reattempts_left)
    public TextView tvReattemptsLeft;
    @BindView(R.id.btn_reattempt_test)
    public Button btnReattemptTest;
    @BindView(R.id.ll_att_left)
    public LinearLayout llAttemptsLeft;
    @BindView(R.id.tv_test_name)
    public TextView tv_test_name;
    @BindView(R.id.tv_test_date)
    public TextView tv_test_date;
    @BindView(R.id.tv_assignee_name)
    public TextView tv_assignee_name;
    @BindView(R.id.tv_test_time)
    public TextView tv_test_time;
    @BindView(R.id.tv_challenges)
    public TextView tv_challenges;
    @BindView(R.id.cv_empty_done)
    public CardView cvEmptyDone;
    @BindView(R.id.tv_absent_label)
    public TextView tvAbsentLabel;
    @BindView(R.id.tv_absent_title1)
    public TextView tvAbsentTitle1;
    @BindView(R.id.tv_absent_title2)
    public TextView tvAbsentTitle2;
    @BindView(R.id.tv_absent_title3)
    public TextView tvAbsentTitle3;


    @BindView(R.id.ll_absent1)
    public LinearLayout llAbsent1;
    @BindView(R.id.ll_absent2)
    public LinearLayout llAbsent2;
    @BindView(R.id.ll_absent3)
    public LinearLayout llAbsent3;
    @BindView(R.id.iv_points)
    public ImageView ivPoints;
    @BindView(R.id.tv_points)
    public TextView tvPoints;
    @BindView(R.id.text_points)
    public TextView textPoints;

    @BindView(R.id.button)
    public Button button;

    @BindView(R.id.rlWinPoints)
    public RelativeLayout rlWinPoints;

    @BindView(R.id.iv_win_points)
    public ImageView ivWinPoints;
    @BindView(R.id.tv_button_points_text)
    public TextView tvButtonPointsText;
    @BindView(R.id.tv_how)
    public TextView tvHow;
    @BindView(R.id.rl_button_text)
    public RelativeLayout rl_button_text;
    @BindView(R.id.iv_bottom_points)
    public ImageView ivBottomPoints;
    @BindView(R.id.iv_next)
    public ImageView ivNext;
    @BindView(R.id.tv_winpoints)
    public TextView tvWinPoints;
    @BindView(R.id.rlBackgroundImage)
    public RelativeLayout rlBackgroundImage;
    @BindView(R.id.button_container)
    public RelativeLayout button_container;

    @BindView(R.id.ppScoreboard)
    public TextView tvScoreboard;

    @BindView(R.id.tv_missing_out)
    public TextView tvMissingOut;

    @BindView(R.id.bg_image)
    public ImageView bgImage;
    @BindView(R.id.iv_logo)
    public ImageView ivLogo;
    @BindView(R.id.iv_share)
    public ImageView ivShare;
    @BindView(R.id.tv_1)
    public TextView tvTitle1;
    @BindView(R.id.tv_2)
    public TextView tvTitle2;
    @BindView(R.id.tv_3)
    public TextView tvTitle3;
    @BindView(R.id.tv_4)
    public TextView tvTitle4;
    @BindView(R.id.tv_max_marks)
    public TextView tvMaxMarks;
    @BindView(R.id.tv_5)
    public TextView tvTitle5;
    @BindView(R.id.tv_6)
    public TextView tvTitle6;
    @BindView(R.id.tv_org_name)
    public TextView tvOrgName;
    @BindView(R.id.tv_footer_subtitle)
    public TextView tvFooterSubtitle;
    @BindView(R.id.cv_share_content)
    public CardView cvShareContent;
    @BindView(R.id.tv_share_whatsapp)
    public TextView tv_share_whatsapp;
    @BindView(R.id.ll_share_whatsapp_button)
    public LinearLayout llShareWhatsAppButton;
    @BindView(R.id.cl_share_whatsapp)
    public ConstraintLayout clShareWhatsapp;
    @BindView(R.id.ll_online_label)
    public LinearLayout ll_online_label;
    @BindView(R.id.ll_practice_label)
    public LinearLayout ll_practice_label;

    @BindView(R.id.ll_offline_label)
    public LinearLayout ll_offline_label;

    @BindView(R.id.ll_rank)
    public LinearLayout llRank;

    @BindView(R.id.iv_rank)
    public ImageView ivRank;

    @BindView(R.id.tv_rank)
    public TextView tvRank;

    @BindView(R.id.text_rank)
    public TextView textRank;


    @BindView(R.id.ll_points)
    public LinearLayout llPoints;

    @BindView(R.id.ll_challenges_card)
    public CardView ll_challenges_card;

    /**
     * Supplies the value substituted for the "{hash}" placeholder in the challenge deeplink URL
     * built in bindChallenges.
     */
    @Inject
    public DataManager hashProvider;

    /**
     * Presenter that fetches stats, formats dates, starts reattempts and exposes user, org and
     * share settings. It is attached to this view in injectDependencies.
     */
    @Inject
    public TestPresenter<TestPerformanceView> presenter;

    /**
     * Batch and test passed in the intent. Both are required: onCreate finishes the screen when
     * either is missing, and most later methods read test without a null check.
     */
    public BatchBaseModel batch;
    public TestBaseModel test;

    /**
     * Chooses between the ongoing and done layouts in showStats, together with the test's
     * attempted flag and type.
     */
    public boolean isOngoing = false;

    /**
     * The date fields are rewritten before anything reads them, and dependencies are injected
     * before initialize because initialize needs the presenter and the ButterKnife-bound card
     * views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_test_performance);
        // Both parcelable extras must be present. If either is missing the user sees an error
        // toast and the activity closes without fetching anything.
        if (getIntent() != null && getIntent().getParcelableExtra("param_test") != null
                && getIntent().getParcelableExtra("param_batch_details") != null) {
            test = getIntent().getParcelableExtra("param_test");
            // Each date string is passed through DateUtils with the same pattern as both source
            // and target, so later formatting by the presenter sees a consistent form.
            test.setStartTime(formatDateString(test.getStartTime()));
            test.setEndTime(formatDateString(test.getEndTime()));
            test.setResultTime(formatDateString(test.getResultTime()));
            batch = getIntent().getParcelableExtra("param_batch_details");
            isOngoing = getIntent().getBooleanExtra(IS_ONGOING_KEY, false);
            injectDependencies();
            initialize();
        } else {
            showToast(R.string.error_showing_stats_exclamation_try_again);
            finish();
        }
    }

    public final void injectDependencies() {
        getActivityComponent().inject(this);
        setUnBinder(ButterKnife.bind(this));
        presenter.attachView(this);
    }

    /**
     * bindViews must run before setupTestInfo, which sets the visibility of firstDoneTimeContainer
     * found by bindViews. The stats request is made last, once every view reference exists.
     */
    public final void initialize() {
        bindViews();
        setupToolbar();
        setupTestInfo();
        presenter.fetchStats(test.getBatchTestId(), batch.getBatchCode());
    }

    /**
     * Used only on the test's start, end and result times in onCreate, with the same pattern as
     * input and output.
     */
    public final String formatDateString(String dateStr) {
        return DateUtils.instance.convertDate(dateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /**
     * Sends one analytics event tagged with this test's batch test id and a fixed screen name. Any
     * exception is logged and swallowed, so a tracking failure never interrupts the share flow
     * that calls this.
     */
    public final void trackEvent(String eventName) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("test_id", test.getBatchTestId());
            params.put("screen_name", "test_stats_screen");
            AnalyticsTracker.instance.sendEvent(eventName, params, this);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Fills the header card from the test model alone, so it can run before the stats arrive.
     */
    public final void setupTestInfo() {
        // The time row is hidden for offline tests and for TB_CMS online tests, and shown for
        // everything else.
        if (test.getTestType() == AppConstants.TestType.Offline.getValue() || test.getOnlineTestType() == AppConstants.OnlineTestType.TB_CMS.getValue()) {
            firstDoneTimeContainer.setVisibility(View.GONE);
        } else {
            firstDoneTimeContainer.setVisibility(View.VISIBLE);
        }
        tv_test_name.setText(test.getTestName());
        tv_assignee_name.setText(getString(R.string.by_person, test.getTutorName()));
        // The date line is always hidden; the time line below carries the schedule instead.
        tv_test_date.setVisibility(View.GONE);
        // Exactly one of the three type labels is visible when the test type matches Online,
        // Offline or Practice; any other value hides all three.
        ll_online_label.setVisibility(ViewUtils.toVisibility(test.getTestType() == AppConstants.TestType.Online.getValue()));
        ll_offline_label.setVisibility(ViewUtils.toVisibility(test.getTestType() == AppConstants.TestType.Offline.getValue()));
        ll_practice_label.setVisibility(ViewUtils.toVisibility(test.getTestType() == AppConstants.TestType.Practice.getValue()));
        // Online and practice tests show either a start-to-end range (CLP_CMS and TB_CMS) or only
        // the end time. Every other type, such as offline, shows only the start time.
        if (test.getTestType() == AppConstants.TestType.Online.getValue() || test.getTestType() == AppConstants.TestType.Practice.getValue()) {
            if (test.getOnlineTestType() == AppConstants.OnlineTestType.CLP_CMS.getValue() || test.getOnlineTestType() == AppConstants.OnlineTestType.TB_CMS.getValue()) {
                tv_test_time.setText(getString(R.string.label_xs_to_xs, presenter.formatDate(test.getStartTime()), presenter.formatDate(test.getEndTime())));
            } else {
                tv_test_time.setText(getString(R.string.label_ends_at_xs, presenter.formatDate(test.getEndTime())));
            }
        } else {
            tv_test_time.setText(getString(R.string.label_starts_at_xs, presenter.formatDate(test.getStartTime())));
        }
    }

    /**
     * Lint is suppressed because the same ids, such as tv_max_marks and btn_view_sol, are looked
     * up in different card containers. Each lookup is scoped to its card view so that it returns
     * that card's copy.
     */
    @SuppressLint("CutPasteId")
    public final void bindViews() {
        // View definitions for the done test, first attempt
        firstDoneMaxMarks = cv_first_attempt_done.findViewById(co.valmera.app.R.id.tv_max_marks);
        // These lookups need cv_first_attempt_done to be bound already, which injectDependencies
        // does through ButterKnife before initialize calls this method.
        firstDoneHighestMarks = cv_first_attempt_done.findViewById(R.id.tv_highest_obtained_marks);
        firstDoneHighestMaxMarks = cv_first_attempt_done.findViewById(R.id.tv_highest_max_marks);
        firstDoneTimeTaken = cv_first_attempt_done.findViewById(co.valmera.app.R.id.tv_time_taken);
        firstDoneTestbookTime = cv_first_attempt_done.findViewById(R.id.tv_testbook_time_taken);
        firstDoneAvgTime = cv_first_attempt_done.findViewById(co.valmera.app.R.id.tv_avg_time_taken);
        firstDoneGrade = cv_first_attempt_done.findViewById(co.valmera.app.R.id.tv_obtained_grade);
        firstDoneAvgGrade = cv_first_attempt_done.findViewById(R.id.tv_avg_grade);
        firstDoneViewSolution = cv_first_attempt_done.findViewById(co.valmera.app.R.id.btn_view_sol);
        firstDoneObtainedMarks = cv_first_attempt_done.findViewById(R.id.tv_obtained_marks);
        firstDoneTimeContainer = cv_first_attempt_done.findViewById(R.id.rl_student_test_time);
        firstDoneRankLayout = cv_first_attempt_done.findViewById(R.id.ll_done_rank);
        firstDoneRank = cv_first_attempt_done.findViewById(co.valmera.app.R.id.tv_obtained_rank);
        firstDoneHighScoreLayout = cv_first_attempt_done.findViewById(R.id.ll_done_high_score);
        firstDoneTestbookTimeLayout = cv_first_attempt_done.findViewById(R.id.ll_tb_time_taken);
        firstDoneGradeLayout = cv_first_attempt_done.findViewById(R.id.ll_done_grade);

        // View definitions for the done test, last attempt
        lastDoneMaxMarks = cv_last_attempt_done.findViewById(co.valmera.app.R.id.tv_max_marks);
        lastDoneTimeTaken = cv_last_attempt_done.findViewById(co.valmera.app.R.id.tv_time_taken);
        lastDoneGrade = cv_last_attempt_done.findViewById(co.valmera.app.R.id.tv_obtained_grade);
        lastDoneAvgGrade = cv_last_attempt_done.findViewById(R.id.tv_avg_grade);
        lastDoneViewSolution = cv_last_attempt_done.findViewById(co.valmera.app.R.id.btn_view_sol);
        lastDoneObtainedMarks = cv_last_attempt_done.findViewById(R.id.tv_obtained_marks);
        lastDoneProjectedRank = cv_last_attempt_done.findViewById(co.valmera.app.R.id.tv_obtained_rank_projected);
        lastDoneRankLabel = cv_last_attempt_done.findViewById(R.id.tv_rank_label);
        lastDoneRankLayout = cv_last_attempt_done.findViewById(R.id.ll_done_rank);
        lastDoneRank = cv_last_attempt_done.findViewById(co.valmera.app.R.id.tv_obtained_rank);


        // View definitions for the ongoing test, first attempt
        firstOngoingObtainedMarks = cv_first_attempt_ongoing.findViewById(R.id.tv_obtained_marks_ongoing);
        firstOngoingMaxMarks = cv_first_attempt_ongoing.findViewById(R.id.tv_max_marks_ongoing);
        firstOngoingTimeTaken = cv_first_attempt_ongoing.findViewById(R.id.tv_time_taken_ongoing);
        firstOngoingGrade = cv_first_attempt_ongoing.findViewById(R.id.tv_obtained_grade_ongoing);
        firstOngoingViewSolution = cv_first_attempt_ongoing.findViewById(R.id.btn_view_sol_ongoing);
        firstOngoingGradeLayout = cv_first_attempt_ongoing.findViewById(R.id.ll_grade_ongoing);

        // View definitions for the ongoing test, last attempt
        lastOngoingObtainedMarks = cv_last_attempt_ongoing.findViewById(R.id.tv_obtained_marks_ongoing);
        lastOngoingMaxMarks = cv_last_attempt_ongoing.findViewById(R.id.tv_max_marks_ongoing);
        lastOngoingTimeTaken = cv_last_attempt_ongoing.findViewById(R.id.tv_time_taken_ongoing);
        lastOngoingGrade = cv_last_attempt_ongoing.findViewById(R.id.tv_obtained_grade_ongoing);
        lastOngoingViewSolution = cv_last_attempt_ongoing.findViewById(R.id.btn_view_sol_ongoing);
    }

    /**
     * The toolbar's home button is handled in onOptionsItemSelected, which finishes the activity.
     */
    public final void setupToolbar() {
        Toolbar toolbar = findViewById(co.valmera.app.R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.test_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Renders a full stats response. The challenge cards are bound first, then either the ongoing
     * or the done branch, then sharing, and finally the absent view when the response is entirely
     * empty.
     */
    @Override
    public void showStats(final StudentTestStatsv2 statsv2) {
        // The summary card, the can-win row and the challenge CTA are each optional;
        // bindChallenges hides whatever is null.
        bindChallenges(statsv2.getChallengesCard(), statsv2.getCanWinCard(), statsv2.getChallengeFriendCTA());
        StudentTestStats firstAttempt = statsv2.getFirstAttempt();
        StudentTestStats lastAttempt = statsv2.getLastAttempt();
        // The result label is shown only when the response carries one; otherwise it is removed
        // from the layout.
        if (StringUtils.hasValue(statsv2.getResultLabel())) {
            tv_label_result.setText(statsv2.getResultLabel());
            tv_label_result.setVisibility(View.VISIBLE);
        } else {
            tv_label_result.setVisibility(View.GONE);
        }
        // The ongoing layout is used only when the intent flagged the test as ongoing, the test is
        // marked attempted, and the test is online or practice. For example, an ongoing offline
        // test falls through to the done layout.
        if (isOngoing && test != null && test.getIsAttempted() == AppConstants.YesNo.YES.getValue()
                && (test.getTestType() == AppConstants.TestType.Online.getValue() || test.getTestType() == AppConstants.TestType.Practice.getValue())) {
            //One can attempt an ongoing test
            ll_ongoing_test.setVisibility(View.VISIBLE);
            ll_done_test.setVisibility(View.GONE);
            tv_label_first_done.setVisibility(View.GONE);
            tv_label_last_done.setVisibility(View.GONE);
            //Bind the first attempt card
            if (firstAttempt != null) {
                cv_first_attempt_ongoing.setVisibility(View.VISIBLE);
                // Null scored marks mean the student was absent: the marks field shows the absent
                // text, the max marks are hidden and the grade shows a dash.
                if (firstAttempt.getScoredMarks() == null) {
                    firstOngoingObtainedMarks.setText(R.string.absent);
                    firstOngoingMaxMarks.setVisibility(View.GONE);
                    firstOngoingGrade.setText("-");
                } else {
                    // Marks are shown with two decimals in the device locale; for example 37.5 out
                    // of 50 reads "37.50" and " /50.00".
                    firstOngoingObtainedMarks.setText(String.format(Locale.getDefault(), "%.2f", firstAttempt.getScoredMarks()));
                    if (firstAttempt.getMaxMarks() != null) {
                        firstOngoingMaxMarks.setText(String.format(Locale.getDefault(), " /%.2f", firstAttempt.getMaxMarks()));
                    } else {
                        firstOngoingMaxMarks.setText(" / -");
                    }
                    if (ViewUtils.hasValue(firstAttempt.getStudentObtainedGrade())) {
                        firstOngoingGrade.setText(firstAttempt.getStudentObtainedGrade().toUpperCase());
                    } else {
                        firstOngoingGrade.setText("-");
                    }
                }
                if (ViewUtils.hasValue(firstAttempt.getStudentTimeTaken())) {
                    firstOngoingTimeTaken.setText(String.valueOf(StringUtils.formatTime(firstAttempt.getStudentTimeTaken(), this)));
                } else {
                    firstOngoingTimeTaken.setText("-");
                }
                if (TextUtils.isEmpty(firstAttempt.getSolutionUrl())) {
                    firstOngoingViewSolution.setVisibility(View.GONE);
                } else {
                    firstOngoingViewSolution.setVisibility(View.VISIBLE);
                }
                // The listener is attached even when the button is hidden, which is harmless
                // because a hidden button takes no clicks.
                firstOngoingViewSolution.setOnClickListener(view -> openOngoingFirstSolution(firstAttempt, view));
                // Each adapter gets the attempt's own sections list and this activity as its item
                // listener.
                if (firstAttempt.getSectionsList() != null && firstAttempt.getSectionsList().size() > 0) {
                    cv_sections_ongoing_first_attempt.setVisibility(View.VISIBLE);
                    SectionsAdapter sectionsAdapter = new SectionsAdapter(this, firstAttempt.getSectionsList(), false, true, this);
                    rv_sections_ongoing_first_attempt.setAdapter(sectionsAdapter);
                } else {
                    cv_sections_ongoing_first_attempt.setVisibility(View.GONE);
                }

                // TB_CMS tests show no grade on the ongoing first-attempt card.
                firstOngoingGradeLayout.setVisibility(ViewUtils.toVisibility(test.getOnlineTestType() != AppConstants.OnlineTestType.TB_CMS.getValue()));
            } else {
                cv_first_attempt_ongoing.setVisibility(View.GONE);
                cv_sections_ongoing_first_attempt.setVisibility(View.GONE);

            }
            // The "first" and "last" labels are shown only when a last attempt exists, because a
            // single attempt needs no label.
            if (lastAttempt != null) {
                tv_label_first_ongoing.setVisibility(View.VISIBLE);
                tv_label_last_ongoing.setVisibility(View.VISIBLE);
                cv_last_attempt_ongoing.setVisibility(View.VISIBLE);
                if (lastAttempt.getScoredMarks() == null) {
                    lastOngoingObtainedMarks.setText(R.string.absent);
                    lastOngoingMaxMarks.setVisibility(View.GONE);
                    lastOngoingGrade.setText("-");
                } else {
                    lastOngoingObtainedMarks.setText(String.format(Locale.getDefault(), "%.2f", lastAttempt.getScoredMarks()));
                    if (lastAttempt.getMaxMarks() != null) {
                        lastOngoingMaxMarks.setText(String.format(Locale.getDefault(), " /%.2f", lastAttempt.getMaxMarks()));
                    } else {
                        lastOngoingMaxMarks.setText(" / -");
                    }
                    if (StringUtils.hasValue(lastAttempt.getStudentObtainedGrade())) {
                        lastOngoingGrade.setText(lastAttempt.getStudentObtainedGrade().toUpperCase());
                    } else {
                        lastOngoingGrade.setText("-");
                    }
                }
                if (StringUtils.hasValue(lastAttempt.getStudentTimeTaken())) {
                    lastOngoingTimeTaken.setText(String.valueOf(StringUtils.formatTime(lastAttempt.getStudentTimeTaken(), this)));
                } else {
                    lastOngoingTimeTaken.setText("-");
                }
                if (TextUtils.isEmpty(lastAttempt.getSolutionUrl())) {
                    lastOngoingViewSolution.setVisibility(View.GONE);
                } else {
                    lastOngoingViewSolution.setVisibility(View.VISIBLE);
                }
                lastOngoingViewSolution.setOnClickListener(view -> openOngoingLastSolution(lastAttempt, view));
                if (lastAttempt.getSectionsList() != null && lastAttempt.getSectionsList().size() > 0) {
                    cv_sections_ongoing_last_attempt.setVisibility(View.VISIBLE);
                    SectionsAdapter sectionsAdapter = new SectionsAdapter(this, lastAttempt.getSectionsList(), false, true, this);
                    rv_sections_ongoing_last_attempt.setAdapter(sectionsAdapter);
                } else {
                    cv_sections_ongoing_last_attempt.setVisibility(View.GONE);
                }
            } else {
                cv_last_attempt_ongoing.setVisibility(View.GONE);
                cv_sections_ongoing_last_attempt.setVisibility(View.GONE);
                tv_label_first_ongoing.setVisibility(View.GONE);
                tv_label_last_ongoing.setVisibility(View.GONE);
            }
            // Starts as INVISIBLE (still taking space) and is set by the attempt count below.
            btnReattemptTest.setVisibility(View.INVISIBLE);
            // A parent cannot reattempt, so the count is forced to 0, which hides both the button
            // and the attempts-left row.
            if (presenter.isParentView()) {
                test.setNumberOfAttempts(0L);
            }
            //Bind reattempts card
            if (test.getNumberOfAttempts() == -1L) {
                // A count of -1 shows the reattempt button with no remaining-count text. A count
                // of 0 hides both. Any other value, for example 2, shows the message formatted
                // with 2 and the button.
                llAttemptsLeft.setVisibility(View.GONE);
                btnReattemptTest.setVisibility(View.VISIBLE);
                btnReattemptTest.setText(R.string.label_reattempt_test);
            } else if (test.getNumberOfAttempts() == 0) {
                btnReattemptTest.setVisibility(View.GONE);
                llAttemptsLeft.setVisibility(View.GONE);
            } else {
                llAttemptsLeft.setVisibility(View.VISIBLE);
                tvReattemptsLeft.setVisibility(View.VISIBLE);
                tvReattemptsLeft.setText(getString(R.string.label_msg_you_have_x_attempt_before_deadline, test.getNumberOfAttempts()));
                btnReattemptTest.setVisibility(View.VISIBLE);
                btnReattemptTest.setText(R.string.label_reattempt_test);
            }

            // Reattempting goes through the presenter, which may call openTest back with a link to
            // launch.
            btnReattemptTest.setOnClickListener(view -> onReattemptClicked(view));
        } else {
            //Done tests with attempts stats
            ll_ongoing_test.setVisibility(View.GONE);
            // Done tests never show the attempts-left row; the reattempt button is also made
            // INVISIBLE at the end of this branch.
            ll_done_test.setVisibility(View.VISIBLE);
            tv_label_first_ongoing.setVisibility(View.GONE);
            tv_label_last_ongoing.setVisibility(View.GONE);

            llAttemptsLeft.setVisibility(View.GONE);

            //Bind first attempt card
            if (firstAttempt != null) {
                // The done card uses the same absent and marks rules as the ongoing card, plus
                // rank, highest score, average time and average grade.
                cv_first_attempt_done.setVisibility(View.VISIBLE);
                if (firstAttempt.getScoredMarks() == null) {
                    firstDoneObtainedMarks.setText(R.string.absent);
                    firstDoneMaxMarks.setVisibility(View.GONE);
                    firstDoneGrade.setText("-");
                } else {
                    firstDoneObtainedMarks.setText(String.format(Locale.getDefault(), "%.2f", firstAttempt.getScoredMarks()));
                    if (firstAttempt.getMaxMarks() != null) {
                        firstDoneMaxMarks.setText(String.format(Locale.getDefault(), " /%.2f", firstAttempt.getMaxMarks()));
                    } else {
                        firstDoneMaxMarks.setText(" / -");
                    }
                    if (StringUtils.hasValue(firstAttempt.getStudentObtainedGrade())) {
                        firstDoneGrade.setText(firstAttempt.getStudentObtainedGrade().toUpperCase());
                    } else {
                        firstDoneGrade.setText("-");
                    }
                }
                // A rank of 0 is treated as having no rank: the rank row is hidden and the text is
                // set to a dash.
                if (firstAttempt.getRank() != 0) {
                    firstDoneRankLayout.setVisibility(View.VISIBLE);
                    firstDoneRank.setText(String.valueOf(firstAttempt.getRank()));
                } else {
                    firstDoneRankLayout.setVisibility(View.GONE);
                    firstDoneRank.setText("-");
                }

                // Highest marks are paired with the attempt's own max marks, so both sides read "
                // /-" style dashes when data is missing.
                if (firstAttempt.getMaxScoredMarks() != null) {
                    firstDoneHighestMarks.setText(String.format(Locale.getDefault(), "%.2f", firstAttempt.getMaxScoredMarks()));
                } else {
                    firstDoneHighestMarks.setText("-");
                }
                if (firstAttempt.getMaxMarks() != null) {
                    firstDoneHighestMaxMarks.setText(String.format(Locale.getDefault(), " /%.2f", firstAttempt.getMaxMarks()));
                } else {
                    firstDoneHighestMaxMarks.setText(" /-");
                }

                if (ViewUtils.hasValue(firstAttempt.getStudentTimeTaken())) {
                    firstDoneTimeTaken.setText(StringUtils.formatTime(firstAttempt.getStudentTimeTaken(), this));
                } else {
                    firstDoneTimeTaken.setText("-");
                }

                if (ViewUtils.hasValue(firstAttempt.getAvgTimeTaken())) {
                    firstDoneAvgTime.setText(String.valueOf(StringUtils.formatTime(firstAttempt.getAvgTimeTaken(), this)));
                } else {
                    firstDoneAvgTime.setText("-");
                }

                if (ViewUtils.hasValue(firstAttempt.getAvgGrade())) {
                    firstDoneAvgGrade.setText(firstAttempt.getAvgGrade().toUpperCase());
                } else {
                    firstDoneAvgGrade.setText("-");
                }

                // For offline tests the solution button becomes a leaderboard button. It is hidden
                // when there is no rank, and it gets a click listener only when the response's
                // test id is not -1.
                if (test.getTestType() == AppConstants.TestType.Offline.getValue()) {
                    if (firstAttempt.getRank() == 0) {
                        firstDoneViewSolution.setVisibility(View.GONE);
                    } else {
                        firstDoneViewSolution.setVisibility(View.VISIBLE);
                    }
                    firstDoneViewSolution.setText(R.string.label_view_leaderboard);
                    if (statsv2.getTestId() != -1) {
                        firstDoneViewSolution.setOnClickListener(view -> openLeaderboard(statsv2, view));
                    }

                } else if (TextUtils.isEmpty(firstAttempt.getSolutionUrl())) {
                    firstDoneViewSolution.setVisibility(View.GONE);
                } else {
                    firstDoneViewSolution.setVisibility(View.VISIBLE);
                    firstDoneViewSolution.setOnClickListener(view -> openDoneFirstSolution(firstAttempt, view));
                }

                // The sections card appears only for a non-empty list; an empty or null list hides
                // it.
                if (firstAttempt.getSectionsList() != null && firstAttempt.getSectionsList().size() > 0) {
                    cv_sections_done_first_attempt.setVisibility(View.VISIBLE);
                    SectionsAdapter sectionsAdapter;
                    sectionsAdapter = new SectionsAdapter(this, firstAttempt.getSectionsList(), false, true, this);
                    rv_sections_done_first_attempt.setAdapter(sectionsAdapter);
                } else {
                    cv_sections_done_first_attempt.setVisibility(View.GONE);
                }

                // TB_CMS tests show the platform time row only when an average time is present,
                // and always hide the grade and high-score rows. Other test types leave these rows
                // as the layout sets them.
                if (test.getOnlineTestType() == AppConstants.OnlineTestType.TB_CMS.getValue()) {
                    firstDoneTestbookTimeLayout.setVisibility(ViewUtils.toVisibility(ViewUtils.hasValue(firstAttempt.getAvgTimeTaken())));
                    firstDoneGradeLayout.setVisibility(View.GONE);
                    firstDoneHighScoreLayout.setVisibility(View.GONE);
                }
            } else {
                cv_first_attempt_done.setVisibility(View.GONE);
                cv_sections_done_first_attempt.setVisibility(View.GONE);
            }

            // A present last attempt turns on the first and last labels so that the two done cards
            // can be told apart.
            if (lastAttempt != null) {
                cv_last_attempt_done.setVisibility(View.VISIBLE);
                tv_label_first_done.setVisibility(View.VISIBLE);
                tv_label_last_done.setVisibility(View.VISIBLE);
                if (lastAttempt.getScoredMarks() == null) {
                    lastDoneObtainedMarks.setText(R.string.absent);
                    lastDoneMaxMarks.setVisibility(View.GONE);
                    lastDoneGrade.setText("-");
                } else {
                    lastDoneObtainedMarks.setText(String.format(Locale.getDefault(), "%.2f", lastAttempt.getScoredMarks()));
                    if (lastAttempt.getMaxMarks() != null) {
                        lastDoneMaxMarks.setText(String.format(Locale.getDefault(), " /%.2f", lastAttempt.getMaxMarks()));
                    } else {
                        lastDoneMaxMarks.setText(" / -");
                    }
                    if (StringUtils.hasValue(lastAttempt.getStudentObtainedGrade())) {
                        lastDoneGrade.setText(lastAttempt.getStudentObtainedGrade().toUpperCase());
                    } else {
                        lastDoneGrade.setText("-");
                    }
                }
                if (StringUtils.hasValue(lastAttempt.getStudentTimeTaken())) {
                    lastDoneTimeTaken.setText(String.valueOf(StringUtils.formatTime(lastAttempt.getStudentTimeTaken(), this)));
                } else {
                    lastDoneTimeTaken.setText("-");
                }

                if (StringUtils.hasValue(lastAttempt.getAvgGrade())) {
                    lastDoneAvgGrade.setText(lastAttempt.getAvgGrade().toUpperCase());
                } else {
                    lastDoneAvgGrade.setText("-");
                }

                if (TextUtils.isEmpty(lastAttempt.getSolutionUrl())) {
                    lastDoneViewSolution.setVisibility(View.GONE);
                } else {
                    lastDoneViewSolution.setVisibility(View.VISIBLE);
                }
                // As with the first attempt, a rank of 0 hides the rank row.
                if (lastAttempt.getRank() != 0) {
                    lastDoneRankLayout.setVisibility(View.VISIBLE);
                    lastDoneRank.setText(String.valueOf(lastAttempt.getRank()));
                } else {
                    lastDoneRankLayout.setVisibility(View.GONE);
                    lastDoneRank.setText("-");
                }

                lastDoneViewSolution.setOnClickListener(view -> openDoneLastSolution(lastAttempt, view));
                if (lastAttempt.getSectionsList() != null && lastAttempt.getSectionsList().size() > 0) {
                    cv_sections_done_last_attempt.setVisibility(View.VISIBLE);
                    SectionsAdapter sectionsAdapter = new SectionsAdapter(this, lastAttempt.getSectionsList(), false, true, this);
                    rv_sections_done_last_attempt.setAdapter(sectionsAdapter);
                } else {
                    cv_sections_done_last_attempt.setVisibility(View.GONE);
                }
            } else {
                cv_last_attempt_done.setVisibility(View.GONE);
                cv_sections_done_last_attempt.setVisibility(View.GONE);
                tv_label_first_done.setVisibility(View.GONE);
                tv_label_last_done.setVisibility(View.GONE);
            }

            // The projected rank compares both attempts and needs non-zero ranks on both; any
            // exception while doing so hides the projected-rank view.
            if (firstAttempt != null && lastAttempt != null) {
                try {
                    lastDoneRankLabel.setText(R.string.projected_rank);
                    if (firstAttempt.getRank() != 0 && lastAttempt.getRank() != 0) {
                        lastDoneProjectedRank.setVisibility(View.VISIBLE);
                        // A lower rank number is better, so first minus last is positive on
                        // improvement. For example, 10 then 4 gives 6 with an up arrow; 3 then 7
                        // gives -4, shown as 4 with a down arrow. Equal ranks leave the text and
                        // icon unchanged.
                        int rankDiff = firstAttempt.getRank() - lastAttempt.getRank();
                        if (rankDiff > 0) {
                            lastDoneProjectedRank.setText(String.valueOf(rankDiff));
                            lastDoneProjectedRank.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
                        } else if (rankDiff != 0) {
                            lastDoneProjectedRank.setText(String.valueOf(rankDiff * (-1)));
                            lastDoneProjectedRank.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
                        }
                    }
                } catch (Exception e) {
                    lastDoneProjectedRank.setVisibility(View.GONE);
                    e.printStackTrace();
                }

            }

            // Done tests never offer a reattempt from this screen.
            btnReattemptTest.setVisibility(View.INVISIBLE);
        }
        // Sharing is offered only when the response carries shareability data; otherwise the share
        // row is hidden.
        AppSharingData shareabilityData = statsv2.getShareabilityData();
        //setup shareability layout
        if (shareabilityData != null) {
            // When the user's share status is YES, the button is styled as a generic share;
            // otherwise it is styled as a WhatsApp share. shareScoreCard then picks the share
            // route from the share config.
            if (presenter.getUserInfo().getShareStatus() == AppConstants.YesNo.YES.getValue()) {
                llShareWhatsAppButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_btn_primary));
                ivShare.setImageResource(R.drawable.ic_share_white);
                tv_share_whatsapp.setText(getString(R.string.share));
            } else {
                llShareWhatsAppButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_btn_share_whatsapp));
                ivShare.setImageResource(R.drawable.ic_whatsapp_outline_iv);
                tv_share_whatsapp.setText(getString(R.string.share_on_whatsapp));
            }
            clShareWhatsapp.setVisibility(View.VISIBLE);
            // The template fills the off-screen score card that captureView later turns into a
            // bitmap.
            TemplateData data = shareabilityData.getTemplate();
            if (data != null) {
                // The org name and icon from the template are always overwritten with the
                // presenter's org details before use.
                data.setOrgName(presenter.getOrgDetails().getOrgName());
                data.setAppIconUrl(presenter.getOrgDetails().getAppIconUrl());
                // Colour strings must be in a form Color.parseColor accepts; otherwise it throws
                // IllegalArgumentException and the rest of showStats does not run.
                if (shareabilityData.getTextColor() != null) {
                    tvOrgName.setTextColor(Color.parseColor(shareabilityData.getTextColor()));
                    tvFooterSubtitle.setTextColor(Color.parseColor(shareabilityData.getTextColor()));
                }

                if (data.getBgImageUrl() != null) {
                    Glide.with(this).load(data.getBgImageUrl()).into(bgImage);
                }

                if (data.getLogoUrl() != null) {
                    Glide.with(this).load(data.getLogoUrl()).into(ivLogo);
                }

                if (data.getTitleColor() != null) {
                    tvTitle1.setTextColor(Color.parseColor(data.getTitleColor()));
                    tvTitle2.setTextColor(Color.parseColor(data.getTitleColor()));
                    tvTitle3.setTextColor(Color.parseColor(data.getTitleColor()));
                    tvTitle4.setTextColor(Color.parseColor(data.getTitleColor()));
                    tvMaxMarks.setTextColor(Color.parseColor(data.getTitleColor()));
                    tvTitle5.setTextColor(Color.parseColor(data.getTitleColor()));
                    tvTitle6.setTextColor(Color.parseColor(data.getTitleColor()));
                }

                // The share card's marks, max marks and rank are filled from the first attempt and
                // then overwritten by the last attempt. For example, first 30, last 42 shows 42;
                // if the last attempt has null marks, the first attempt's 30 remains.
                if (test.getTestName() != null) {
                    tvTitle2.setText(test.getTestName());
                }
                if(firstAttempt!=null){
                    if( firstAttempt.getScoredMarks()!=null){
                        tvTitle4.setText(firstAttempt.getScoredMarks().toString());
                    }
                }
                if(lastAttempt!=null){
                    if( lastAttempt.getScoredMarks()!=null){
                        tvTitle4.setText(lastAttempt.getScoredMarks().toString());
                    }
                }
                if(firstAttempt!=null){
                    if( firstAttempt.getMaxMarks()!=null){
                        tvMaxMarks.setText(" / "+firstAttempt.getMaxMarks().toString());
                    }
                }
                if(lastAttempt!=null){
                    if( lastAttempt.getMaxMarks()!=null){
                        tvMaxMarks.setText(" / "+lastAttempt.getMaxMarks().toString());
                    }
                }

                // A rank of 0 is skipped, so the rank text keeps whatever value was set before.
                if(firstAttempt!=null){
                    if( firstAttempt.getRank()!=0){
                        tvTitle6.setText(String.valueOf(firstAttempt.getRank()));
                    }
                }
                if(lastAttempt!=null){
                    if( lastAttempt.getRank()!=0){
                        tvTitle6.setText(String.valueOf(lastAttempt.getRank()));
                    }}


                if (data.getOrgName() != null) {
                    tvOrgName.setText(data.getOrgName());
                }

                if (data.getFooterSubtitle() != null) {
                    tvFooterSubtitle.setText(data.getFooterSubtitle());
                }
            }
            // The share data captured here is the same object whose message accompanies the
            // bitmap.
            llShareWhatsAppButton.setOnClickListener(view -> shareScoreCard(shareabilityData, view));

        } else {
            clShareWhatsapp.setVisibility(View.GONE);
        }

        // The absent view is shown only when every card, both attempts and the result time are
        // null; any single non-null field suppresses it.
        boolean canShowAbsentView = false;
        if (statsv2.getChallengesCard() == null && statsv2.getCanWinCard() == null && statsv2.getChallengeFriendCTA() == null && statsv2.getFirstAttempt() == null && statsv2.getLastAttempt() == null && statsv2.getResultTime() == null) {
            canShowAbsentView = true;
        }


        if (canShowAbsentView) {
            // Offline tests that still carry shareability data keep the default absent label
            // rather than the marks-not-uploaded text.
            boolean allowOfflineTestShareability = (test.getTestType() == AppConstants.TestType.Offline.getValue()) && statsv2.getShareabilityData() != null;
            showAbsentState(allowOfflineTestShareability);
        }
    }

    @Override
    public void showBatchStats(BatchStats batchStats, boolean showWarning) {

    }


    /**
     * Shows the empty-results card. Practice tests drop the third column and relabel the second as
     * time taken; online tests relabel the second and third as time taken and average time.
     * Offline tests keep the layout's labels.
     */
    @Override
    public void showAbsentState(boolean allowOfflineTestShareability) {
        cvEmptyDone.setVisibility(View.VISIBLE);
        if (test.getTestType() == AppConstants.TestType.Practice.getValue()) {
            llAbsent3.setVisibility(View.GONE);
            tvAbsentTitle2.setText(R.string.time_taken);
        } else if (test.getTestType() == AppConstants.TestType.Online.getValue()) {
            tvAbsentTitle2.setText(R.string.time_taken);
            tvAbsentTitle3.setText(R.string.avg_time_taken);
        }

        // Parents see the ward-absent message. Students see the marks-not-uploaded message unless
        // offline sharing is allowed, in which case the layout's text is kept.
        if (presenter.isParentView()) {
            tvAbsentLabel.setText(R.string.your_ward_was_absent_in_this_test);
        } else {
            if (!allowOfflineTestShareability) {
                tvAbsentLabel.setText(R.string.marks_not_uploaded_yet);
            }

        }
        tvAbsentLabel.setVisibility(View.VISIBLE);
    }


    /**
     * Launches the test chosen by the presenter after a reattempt request. Every path finishes
     * this screen.
     */
    @Override
    public void openTest(TestLinkModel.TestLink link, TestBaseModel test) {
        // PRO_PROFS links open in the web test screen with the test and URL, and are started for a
        // result with request code 1324.
        if (link.getOnlineTestType() == AppConstants.OnlineTestType.PRO_PROFS.getValue()) {
            startActivityForResult(new Intent(this, WebTestActivity.class)
                    .putExtra("PARAM_TEST", test)
                    .putExtra("PARAM_URL", link.getUrl()), 1324);
            finish();
        } else {
            // Other links open the native instructions screen when isNative is null or YES, and
            // otherwise the CMS web view with the link's URL.
            if (link.getIsNative() == null || link.getIsNative() == AppConstants.YesNo.YES.getValue()) {
                startActivity(new Intent(this, InstructionsActivity.class)
                        .putExtra("PARAM_TEST_ID", link.getTestId())
                        .putExtra("PARAM_CMS_ACT", link.getCmsAccessToken()));
            } else {
                startActivity(new Intent(this, CMSWebviewActivity.class)
                        .putExtra("PARAM_CMS_URL", link.getUrl()));
            }
            finish();
        }

    }

    /**
     * Opens the attempt's solution URL in the CMS web view. The button is visible only when that
     * URL is non-empty.
     */
    private void openOngoingFirstSolution(StudentTestStats attemptStats, View view) {
        startActivity(new Intent(this, CMSWebviewActivity.class)
                .putExtra("PARAM_CMS_URL", attemptStats.getSolutionUrl())
        );
    }

    private void openOngoingLastSolution(StudentTestStats attemptStats, View view) {
        startActivity(new Intent(this, CMSWebviewActivity.class)
                .putExtra("PARAM_CMS_URL", attemptStats.getSolutionUrl())
        );
    }

    /**
     * Delegates to the presenter, which decides whether a test link is fetched and opened through
     * openTest.
     */
    private void onReattemptClicked(View view) {
        presenter.reattempt(test);
    }

    /**
     * Opens the batch-only leaderboard for this batch test, passing the test id and limit from the
     * stats response.
     */
    private void openLeaderboard(StudentTestStatsv2 statsv2, View view) {
        startActivity(new Intent(this, LeaderBoardActivity.class)
                .putExtra("PARAM_BATCH_TEST_ID", test.getBatchTestId())
                .putExtra("PARAM_TYPE", "TYPE_BATCH_ONLY")
                .putExtra("PARAM_TEST_ID", statsv2.getTestId())
                .putExtra("PARAM_LIMIT", statsv2.getLimit())
        );
    }

    /**
     * The done-test solution handlers launch the same web view as the ongoing ones, each with its
     * attempt's solution URL.
     */
    private void openDoneFirstSolution(StudentTestStats attemptStats, View view) {
        startActivity(new Intent(this, CMSWebviewActivity.class)
                .putExtra("PARAM_CMS_URL", attemptStats.getSolutionUrl())
        );
    }

    private void openDoneLastSolution(StudentTestStats attemptStats, View view) {
        startActivity(new Intent(this, CMSWebviewActivity.class)
                .putExtra("PARAM_CMS_URL", attemptStats.getSolutionUrl())
        );
    }

    /**
     * Logs the share click, captures the share card as a bitmap and hands it, with the share
     * message, to one of two share routes.
     */
    private void shareScoreCard(AppSharingData shareabilityData, View view) {
        trackEvent("shareability_share_on_whatsapp_score_card_click");
        // Passing 0 for width and height skips re-measuring, so the bitmap uses the card's current
        // measured size.
        Bitmap bitmap = captureView(cvShareContent, 0, 0);
        // The generic bitmap share is used only when a share config exists and its generic flag is
        // yes; otherwise the WhatsApp-specific content share is used.
        if (presenter.getShareConfig() != null && ViewUtils.isYes(presenter.getShareConfig().getIsGenericShare())){
            ShareUtils.instance.shareBitmapToWhatsApp(bitmap, this, shareabilityData.getShareMessage());
        }
        else {
            ShareUtils.instance.shareWhatsAppContent(this, new WhatsAppSharingContent(bitmap, shareabilityData.getShareMessage()));
        }

    }

    /**
     * Called by the presenter to leave the screen through normal back handling.
     */
    @Override
    public void goBack() {
        onBackPressed();
    }

    /**
     * Only request code 1231, used when the peer-challenge web view is started from
     * bindChallenges, is handled. It repeats the same stats fetch as initialize so the cards
     * refresh after the challenge flow.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1231:
                presenter.fetchStats(test.getBatchTestId(), batch.getBatchCode());
                break;
        }
    }

    /**
     * Renders a view into an ARGB_8888 bitmap. With positive width and height the view is first
     * measured exactly at those sizes converted to pixels. Otherwise the existing measurement is
     * reused, so the view must already have a non-zero measured size, since Bitmap.createBitmap
     * rejects zero dimensions.
     */
    public Bitmap captureView(View view, int width, int height) {
        Bitmap bitmap;
        if (width > 0 && height > 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(ShareUtils.instance.toPx(width), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(ShareUtils.instance.toPx(height), View.MeasureSpec.EXACTLY));
        }
        // Layout at the origin with the measured size gives the view bounds to draw into before
        // rendering.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background is drawn first and then the view itself onto the same canvas.
        Drawable drawable = view.getBackground();
        if (drawable != null)
            drawable.draw(canvas);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The toolbar home arrow closes the screen directly; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Binds the three optional peer-challenge elements independently: the summary card with
     * scoreboard, the challenge CTA button, and the win-points row. Each one is hidden when its
     * argument is null.
     */
    public final void bindChallenges(ScoreBoardSummary summaryCard, FooterCard cardClickRow, FooterCard challengeCta) {
        if (summaryCard != null) {
            tv_challenges.setVisibility(View.VISIBLE);
            ll_challenges_card.setVisibility(View.VISIBLE);

            tv_challenges.setText(summaryCard.getTitle());

            // A null scoreboard leaves the inner rows as they were; only the title and card
            // visibility are set.
            ScoreBoardCard scoreboardCard = summaryCard.getScoreboardCard();
            if (scoreboardCard != null) {
                // With at least one info block, the rank and points rows are shown and the
                // scoreboard CTA text is hidden. Each row appears only when its own block is
                // non-null.
                if (scoreboardCard.getInfo() != null || scoreboardCard.getInfo2() != null) {

                    tvScoreboard.setVisibility(View.GONE);
                    llRank.setVisibility(ViewUtils.toVisibility(scoreboardCard.getInfo() != null));
                    if (scoreboardCard.getInfo() != null) {
                    ImageLoader.loadIcon(ivRank, scoreboardCard.getInfo().getIcon(),ContextCompat.getDrawable(this, R.drawable.ic_rank));

                    tvRank.setText(scoreboardCard.getInfo().getSubHeading());
                    textRank.setText(scoreboardCard.getInfo().getHeading());
                    }
                    llPoints.setVisibility(ViewUtils.toVisibility(scoreboardCard.getInfo2() != null));
                    if (scoreboardCard.getInfo2() != null) {
                    ImageLoader.loadIcon(ivPoints, scoreboardCard.getInfo2().getIcon(),ContextCompat.getDrawable(this, R.drawable.ic_price_cut));

                    tvPoints.setText(scoreboardCard.getInfo2().getSubHeading());
                    textPoints.setText(scoreboardCard.getInfo2().getHeading());
                    }

                    // The footer row opens its deeplink on click; a click does nothing when the
                    // footer has no deeplink.
                    if (scoreboardCard.getFooter() != null) {
                        rlWinPoints.setVisibility(View.VISIBLE);
                        ImageLoader.loadIcon(ivBottomPoints, scoreboardCard.getFooter().getLeftIcon(),ContextCompat.getDrawable(this, R.drawable.ic_flag_circle));
                        ImageLoader.loadIcon(ivNext, scoreboardCard.getFooter().getRightIcon(),ContextCompat.getDrawable(this, R.drawable.ic_navigate_next_black));

                        tvWinPoints.setText(scoreboardCard.getFooter().getText());
                        ImageLoader.setTextColorOrDefault(tvWinPoints, scoreboardCard.getFooter().getTextColor(), "#000000");

                        rlWinPoints.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DeeplinkModel deeplinkModel = scoreboardCard.getFooter().getDeeplink();
                                if (deeplinkModel != null) {
                                    DeepLinkHandler.openDeeplink(StudentTestPerformanceActivity.this, deeplinkModel, null);
                                }
                            }
                        });

                    } else {
                        rlWinPoints.setVisibility(View.GONE);
                    }
                } else {
                    // With neither info block, the card switches to a promotional layout: heading,
                    // background image and a CTA whose text and colour come from the card, with
                    // blue used when no colour is given.
                    rlWinPoints.setVisibility(View.GONE);
                    tvScoreboard.setVisibility(View.VISIBLE);
                    llRank.setVisibility(View.GONE);
                    llPoints.setVisibility(View.GONE);
                    tvMissingOut.setVisibility(View.VISIBLE);
                    tvMissingOut.setText(scoreboardCard.getHeading());
                    ImageLoader.setTextColorOrDefault(tvMissingOut, scoreboardCard.getHeadingColor(), "#009AE0");
                    ImageLoader.loadBackground(rlBackgroundImage, scoreboardCard.getBackgroundUrl());

                    tvScoreboard.setText(scoreboardCard.getCta().getText());
                    ImageLoader.setTextColorOrDefault(tvScoreboard, scoreboardCard.getCta().getTextColor(), "#009AE0");
                    tvScoreboard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DeeplinkModel deeplinkModel = scoreboardCard.getCta().getDeeplink();
                            if (deeplinkModel != null) {
                                DeepLinkHandler.openDeeplink(StudentTestPerformanceActivity.this, deeplinkModel, null);
                            }
                        }
                    });
                }
            }

        } else {
            tv_challenges.setVisibility(View.GONE);
            ll_challenges_card.setVisibility(View.GONE);
        }

        // The challenge button starts the peer-challenge web view for a result, so
        // onActivityResult can refetch stats when it returns.
        if (challengeCta != null) {
            button_container.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            button.setText(challengeCta.getText());

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (challengeCta.getDeeplink() != null) {
                        // The URL comes from the deeplink's first parameter. If it contains
                        // "{hash}", every occurrence is replaced by the value from hashProvider; a
                        // null URL is passed on as is.
                        String url = challengeCta.getDeeplink().getParamOne();
                        if (url != null && url.contains("{hash}")) {
                            url = url.replace("{hash}", hashProvider.getHash());
                        }
                        Intent intent = new Intent(StudentTestPerformanceActivity.this, PeerChallengeWebViewActivity.class).putExtra("PARAM_URL", url);
                        intent.putExtra("PARAM_TEST_NAME", test.getTestName());
                        intent.putExtra("PARAM_TITLE", batch.getName());
                        startActivityForResult(intent, 1231);
                    }
                }
            });

        } else {
            button_container.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        }

        // The win-points row shows its text in black by default, and a "how" link only when the
        // row carries how-to data.
        if (cardClickRow != null) {
            rl_button_text.setVisibility(View.VISIBLE);
            ImageLoader.loadIcon(ivWinPoints, cardClickRow.getLeftIcon(),ContextCompat.getDrawable(this, R.drawable.ic_win_points));

            tvButtonPointsText.setText(cardClickRow.getText());
            ImageLoader.setTextColorOrDefault(tvButtonPointsText, cardClickRow.getTextColor(), "#000000");

            if (cardClickRow.getHow() != null) {
                tvHow.setVisibility(View.VISIBLE);
                tvHow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showChallengeWorkSheet(cardClickRow.getHow().getIfWon(), cardClickRow.getHow().getIfLost(), cardClickRow.getHow().getWhenNotAttempted());
                    }
                });
            } else {
                tvHow.setVisibility(View.GONE);
            }

        } else {
            rl_button_text.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a bottom sheet with the three counts from the how-to data: won, lost and not
     * attempted. The close icon and the apply button both only dismiss the sheet, and the layout
     * is inflated anew on every call.
     */
    public final void showChallengeWorkSheet(int won, int lost, int notAttempted) {

        BottomSheetDialog bottomSheetDialog =new BottomSheetDialog(StudentTestPerformanceActivity.this);
        View layout = getLayoutInflater().inflate(R.layout.layout_challenge_work_bottom_sheet,  null);
        Button tvApply=layout.findViewById(co.valmera.app.R.id.tv_apply);
        ImageView ivClose=layout.findViewById(R.id.ivClose);
        TextView tvWon=layout.findViewById(R.id.tvWon);
        TextView tvLost=layout.findViewById(R.id.tvLost);
        TextView tvNotAttempted=layout.findViewById(R.id.tvNotAttempted);

        tvWon.setText(String.valueOf(won));
        tvLost.setText(String.valueOf(lost));
        tvNotAttempted.setText(String.valueOf(notAttempted));

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });

        tvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.setContentView(layout);
        bottomSheetDialog.show();
    }

    @Override
    public void onNoData() {

    }

    @Override
    public void hideContent() {

    }

}
