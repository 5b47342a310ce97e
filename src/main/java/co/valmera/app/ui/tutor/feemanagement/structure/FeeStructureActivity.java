/*
 * On save, reads the name and amount and sends them as a JSON body to SelectApi's
 * createFeeStructure with the bearer token. The request runs on the io scheduler and answers on
 * the ui one, with the loading indicator shown meanwhile. Success closes with RESULT_OK; a failure
 * hides the indicator and keeps the screen open with the server's message.
 */
package co.valmera.app.ui.tutor.feemanagement.structure;

import android.os.Bundle;
import android.widget.EditText;

import com.google.gson.JsonObject;

import javax.inject.Inject;

import co.valmera.app.R;
import co.valmera.app.data.DataManager;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectApi;
import co.valmera.app.utils.rx.SchedulerProvider;
import io.reactivex.disposables.CompositeDisposable;

/** A new fee structure by name and amount; answers RESULT_OK once it is stored. */
public class FeeStructureActivity extends BaseActivity {

    @Inject public DataManager dataManager;
    @Inject public SchedulerProvider schedulerProvider;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_structure);
        // inject fills dataManager and schedulerProvider, which only the save handler reads, and
        // that handler runs after onCreate.
        getActivityComponent().inject(this);
        setTitle(R.string.new_fee_structure);
        EditText name = findViewById(R.id.et_structure_name);
        EditText amount = findViewById(R.id.et_structure_amount);
        findViewById(R.id.b_save_structure).setOnClickListener(v -> {
            String typedName = name.getText().toString().trim();
            double typedAmount;
            try {
                typedAmount = Double.parseDouble(amount.getText().toString().trim());
            } catch (NumberFormatException e) {
                // Empty or unparseable amount text counts as 0, so it fails the check below with
                // the same message as a missing amount.
                typedAmount = 0;
            }
            // A name "Monthly" with amount "0" or "-5" is refused; amount "1200.50" passes.
            if (typedName.isEmpty() || typedAmount <= 0) {
                showToast(R.string.fill_name_and_amount);
                return;
            }
            JsonObject body = new JsonObject();
            body.addProperty("name", typedName);
            body.addProperty("amount", typedAmount);
            showLoading();
            disposables.add(dataManager.api(SelectApi.class).createFeeStructure(dataManager.bearer(), body)
                    .subscribeOn(schedulerProvider.io())
                    .observeOn(schedulerProvider.ui())
                    .subscribe(answer -> {
                        hideLoading();
                        setResult(RESULT_OK);
                        finish();
                    }, error -> {
                        hideLoading();
                        showErrorMessage(RetrofitException.from(error).getErrorMessage());
                    }));
        });
    }

    @Override
    protected void onDestroy() {
        // Disposing drops a pending save, so its callback cannot finish or message a destroyed
        // activity.
        disposables.dispose();
        super.onDestroy();
    }
}
