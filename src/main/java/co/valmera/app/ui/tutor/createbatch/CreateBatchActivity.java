/*
 * Runs a batch-creation flow in one frame: a batch-info step, then, only when copying an existing
 * batch, a student-selection step. Its state (batch model, duplicate flag, source batch code,
 * current step tag, batch count) comes from the launching intent on first start and from the saved
 * bundle after recreation, and is written back in onSaveInstanceState. Fragment callbacks hand the
 * edited model back, and the injected presenter creates the batch: a new one right after step one,
 * a copy only after students are chosen. On success it logs analytics, then opens the batch
 * details screen or returns the batch code as a result.
 */
package co.valmera.app.ui.tutor.createbatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity;
import co.valmera.app.ui.tutor.createbatch.batchinfo.BatchInfoFragment;
import co.valmera.app.ui.tutor.createbatch.selectstudents.SelectStudentsFragment;
import co.valmera.app.R;

import co.valmera.app.data.analytics.events.AnalyticsTracker;
import co.valmera.app.ui.screens.createbatch.CreateBatchView;
import co.valmera.app.ui.screens.createbatch.MvpPresenter;
import co.valmera.app.utils.AnalyticsManager;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class CreateBatchActivity extends BaseActivity implements CreateBatchView, BatchInfoFragment.BatchInfoListener, SelectStudentsFragment.SelectStudentsListener {

    /**
     * Tag of the step on screen; back, up and the step label all branch on it, so every method
     * that shows a step must set it.
     */
    public String currentStepTag;
    public FragmentTransaction fragmentTransaction;
    public Toolbar toolbar;
    public BatchBaseModel batchModel;
    /**
     * True only when the intent carried a batch to copy; it decides the step count, the toolbar
     * titles and whether creation waits for student selection.
     */
    public boolean isDuplicate;
    /**
     * Defaults to -1 when neither the bundle nor the intent supplies it.
     */
    public int totalBatchCount;
    /**
     * Code of the batch being copied; stays null for a new batch and is passed to the presenter
     * and the student step.
     */
    public String sourceBatchCode;

    @Inject
    public MvpPresenter<CreateBatchView> presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(co.valmera.app.R.layout.activity_create_batch);
        // The bundle wins over the intent, so after recreation the copy suffix is not appended a
        // second time.
        if (savedInstanceState != null) {
            totalBatchCount = savedInstanceState.getInt("TOTAL_BATCH_COUNT", -1);
            batchModel = savedInstanceState.getParcelable("param_batch_details");
            sourceBatchCode = savedInstanceState.getString("source_batch_code");
            isDuplicate = savedInstanceState.getBoolean("is_duplicate");
            currentStepTag = savedInstanceState.getString("current_step_tag");
        } else if( getIntent()!=null){
            totalBatchCount = getIntent().getIntExtra("TOTAL_BATCH_COUNT", -1);
            if (getIntent().getParcelableExtra("param_batch_details") != null) {
                // Duplicating an existing batch: keep its code as the source and clear it on the copy
                batchModel = getIntent().getParcelableExtra("param_batch_details");
                sourceBatchCode =  batchModel.getBatchCode();
                // A source named "Maths" becomes "Maths" followed by the duplicate string, and the
                // code is blanked so the copy does not reuse the source's code.
                batchModel.setName(batchModel.getName().concat(getString(co.valmera.app.R.string.duplicate)));
                batchModel.setBatchCode("");
                isDuplicate = true;
            } else {
                batchModel = new BatchBaseModel();
                isDuplicate = false;
            }
        }
        // Injection must come before initView, which calls the presenter.
        injectDependencies();
        initView();
    }

    public final void initView() {
        toolbar = findViewById(R.id.toolbar);
        setupBatchToolbar();
        // After recreation the fragment manager restores the shown fragment, so only an empty
        // frame gets step one; otherwise only the step-two title needs restoring.
        if (getSupportFragmentManager().findFragmentById(R.id.frame_layout) == null) {
            showBatchInfoStep();
        } else if (SelectStudentsFragment.TAG.equals(currentStepTag)) {
            setupSelectStudentsToolbar();
        }
        presenter.setDuplicateBatchCode(sourceBatchCode);
        presenter.setDuplicate(isDuplicate);
    }

    public final void setupBatchToolbar() {
        toolbar.setNavigationIcon(co.valmera.app.R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(isDuplicate ?
                co.valmera.app.R.string.duplicate_batch :
                co.valmera.app.R.string.create_new_batch));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupSelectStudentsToolbar() {
        toolbar.setNavigationIcon(co.valmera.app.R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(co.valmera.app.R.string.text_select_student);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void showBatchInfoStep() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Step one is rebuilt from batchModel, so returning from step two shows the details saved
        // by onBatchInfoNext.
        fragmentTransaction.replace(co.valmera.app.R.id.frame_layout, BatchInfoFragment.newInstance(batchModel, false, isDuplicate), BatchInfoFragment.TAG).addToBackStack(BatchInfoFragment.TAG);
        fragmentTransaction.commit();
        currentStepTag = BatchInfoFragment.TAG;
    }

    public final void showSelectStudentsStep() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(co.valmera.app.R.id.frame_layout, SelectStudentsFragment.newInstance(sourceBatchCode),
                SelectStudentsFragment.TAG).addToBackStack(SelectStudentsFragment.TAG);
        fragmentTransaction.commit();
        currentStepTag = SelectStudentsFragment.TAG;
    }

    public final void injectDependencies() {
        setUnBinder(ButterKnife.bind(this));
        getActivityComponent().inject(this);
        presenter.onAttach(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(co.valmera.app.R.menu.menu_single_option, menu);
        MenuItem option1 = menu.findItem(co.valmera.app.R.id.option_1);
        if (isDuplicate) {
            // Only a copy has two steps, so a new batch shows a blank label.
            if (currentStepTag.equals(BatchInfoFragment.TAG))
                option1.setTitle(co.valmera.app.R.string.step_1_2);
            else if (currentStepTag.equals(SelectStudentsFragment.TAG))
                option1.setTitle(co.valmera.app.R.string.step_2_2);
        } else option1.setTitle("");

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("TOTAL_BATCH_COUNT", totalBatchCount);
        outState.putParcelable("param_batch_details", batchModel);
        outState.putString("source_batch_code", sourceBatchCode);
        outState.putBoolean("is_duplicate", isDuplicate);
        outState.putString("current_step_tag", currentStepTag);
    }

    @Override
    public void onDestroy() {
        // The presenter can be null if the activity is destroyed before injection runs.
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up on step one closes the screen; on step two it swaps step one back in rather
                // than popping the back stack.
                if (currentStepTag.equals(BatchInfoFragment.TAG)) finish();
                else if (currentStepTag.equals(SelectStudentsFragment.TAG)) {
                    showBatchInfoStep();
                    currentStepTag = BatchInfoFragment.TAG;
                    setupBatchToolbar();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBatchInfoNext(BatchBaseModel batchBaseModel) {
        batchModel = batchBaseModel;
        // A new batch is created at once with no student list; a copy goes on to pick students
        // from the source batch.
        if (isDuplicate) {
            setupSelectStudentsToolbar();
            showSelectStudentsStep();
        } else {
            presenter.createBatch(batchModel, null);
        }
    }

    @Override
    public void onBatchCreated(BatchBaseModel batchBaseModel, boolean fromTutorStudentScreen) {
        // The created event is sent only for tutors, tagged with their id.
        if (presenter.isTutor()) {
            int tutorId = presenter.getDataManager().getTutorId();
            trackBatchEvent("batch_listing_batch_created", batchBaseModel, tutorId);
        }
        showToast(getString(co.valmera.app.R.string.batch_created_successfully));
        // When fromTutorStudentScreen is false, this screen closes and the details screen opens;
        // otherwise the caller gets the batch code as an OK result.
        if (!fromTutorStudentScreen) {
            Intent intent = new Intent(CreateBatchActivity.this, BatchDetailsActivity.class);
            intent.putExtra("PARAM_BATCH_CODE", batchBaseModel.getBatchCode());
            // Finishing first keeps the form off the back stack, so back from the details screen
            // does not return to it.
            finish();
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("PARAM_BATCH_CODE", batchBaseModel.getBatchCode());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    public final void trackBatchEvent(String eventName, BatchBaseModel model, int tutorId) {
        // No event is sent for a null model; batch id and name are added only when a batch code
        // exists, the tutor id only when it is not -1, and any failure is logged instead of
        // thrown.
        if (model == null) return;
        try {
            HashMap<String, Object> map = new HashMap<>();
            if (model.getBatchCode() != null) {
                map.put("batch_id", model.getBatchId());
                map.put("batch_name", model.getName());

            }
            if (tutorId != -1) {
                map.put("tutor_id", tutorId);
            }
            AnalyticsTracker.INSTANCE.trackEvent(eventName, map, CreateBatchActivity.this);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void trackScreenOpened() {
        AnalyticsManager.getInstance().trackActivity(this);
        AppConstants.logEvent("Batch Create");
        // A copy logs an extra event on top of the plain create event.
        if (isDuplicate) {
            AppConstants.logEvent("Duplicate batch save created");
            AppConstants.sendEvent(this, "Duplicate batch save created");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Same stepping as the up button: the system back stack is bypassed, so step two always
        // goes back to a fresh step one.
        if (currentStepTag.equals(BatchInfoFragment.TAG)) finish();
        else if (currentStepTag.equals(SelectStudentsFragment.TAG)) {
            showBatchInfoStep();
            currentStepTag = BatchInfoFragment.TAG;
            setupBatchToolbar();
        }
    }

    @Override
    public void onStudentsSelected(ArrayList<StudentBaseModel> selectedStudents) {
        // Creation of a copy happens here, with the model kept from step one and the chosen
        // students.
        presenter.createBatch(batchModel, selectedStudents);
    }
}
