/*
 * Loads the tutor's students and fee structures as two separate requests when created. Each list
 * is stored, and its picker row is enabled, once that list arrives; a failed load shows the
 * server's message. The pickers and the date and tax dialogs only store the choice in a field and
 * echo it in a TextView. onNextClicked checks those fields, builds a FeeRecord locally, hands it
 * to PaymentsInstallmentsActivity and closes; this screen sends nothing to the server itself.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import butterknife.ButterKnife;
import co.valmera.app.R;
import co.valmera.app.data.DataManager;
import co.valmera.app.data.model.payments.feerecord.FeeRecord;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.feemanagement.FeeRecordsApi;
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity;
import co.valmera.app.utils.AppConstants;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * A new fee record: the student, what it is for, the date of joining, the fee structure, a
 * discount and the tax type. Next opens the record's instalments (PaymentsInstallmentsActivity).
 * The student and structure rows are enabled once the tutor's students and structures are loaded.
 */
public class FeeRecordActivity extends BaseActivity {

    /**
     * These views are assigned by ButterKnife.bind in onCreate, and tv_gst_type is used right
     * after that call, so the bind must come first.
     */
    public TextView tv_student_name;
    public EditText et_transaction_name;
    public TextView tv_select_date;
    public TextView tv_gst_type;
    public TextView tv_gst_label;
    public TextView tv_fee_structure;
    public TextView tvDiscountAdjustment;
    public EditText et_discount;
    public Spinner spinner_handling_charge;
    public LinearLayout llEzCreditLearnMore;
    public TextView tvEzCreditLearnMore;
    public TextView tvEzCredStatus;
    public LinearLayout llEzCreditContainer;
    public TextView tvEmiSchemes;
    public CheckBox cbAllowEzCredit;
    public LinearLayout ll_help_videos;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private DataManager dataManager;
    private List<FeeRecordsApi.Item> students = new ArrayList<>();
    private List<FeeRecordsApi.Item> structures = new ArrayList<>();
    private FeeRecordsApi.Item student;
    private FeeRecordsApi.Item structure;
    /**
     * Shown as the starting tax type. onSelectGstTypeClicked replaces it, and onNextClicked stores
     * its value in the record.
     */
    private AppConstants.TaxType taxType = AppConstants.TaxType.NO_TAX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_record);
        setUnbinder(ButterKnife.bind(this));
        setTitle(R.string.fee_new_record);
        dataManager = getBaseApplication().getAppComponent().dataManager();
        tv_gst_type.setText(taxType.getName());
        FeeRecordsApi api = dataManager.api(FeeRecordsApi.class);
        // The request runs on the io scheduler, and its result is delivered on the main thread,
        // where views may be touched.
        disposables.add(api.students(dataManager.bearer()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(answer -> {
                    students = answer.getData();
                    // The row is enabled only after the list is stored, so a picker opened from it
                    // reads the loaded list.
                    findViewById(R.id.ll_select_student).setEnabled(true);
                }, this::onError));
        disposables.add(api.structures(dataManager.bearer()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(answer -> {
                    structures = answer.getData();
                    findViewById(R.id.ll_select_fee_structure).setEnabled(true);
                }, this::onError));
    }

    private void onError(Throwable throwable) {
        showErrorMessage(RetrofitException.from(throwable).getErrorMessage());
    }

    /**
     * Builds a dialog with one entry per item, labelled by toString. It passes the item at the
     * tapped index to onPicked; an empty list gives a dialog with no entries.
     */
    private void pick(List<FeeRecordsApi.Item> items, java.util.function.Consumer<FeeRecordsApi.Item> onPicked) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) names[i] = items.get(i).toString();
        new AlertDialog.Builder(this).setItems(names, (dialog, which) -> onPicked.accept(items.get(which))).show();
    }

    public void onSelectStudentClicked() {
        pick(students, item -> {
            student = item;
            tv_student_name.setText(item.getName());
        });
    }

    public void onSelectFeeStructureClicked() {
        pick(structures, item -> {
            structure = item;
            tv_fee_structure.setText(item.getName());
        });
    }

    public void onSelectDateClicked() {
        Calendar today = Calendar.getInstance();
        // DatePicker months count from 0, so month + 1 is written: month 0 and day 7 become 01 and
        // 07 after zero-padding.
        new DatePickerDialog(this, (view, year, month, day) -> tv_select_date.setText(
                String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)),
                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void onSelectGstTypeClicked() {
        AppConstants.TaxType[] types = AppConstants.TaxType.values();
        String[] names = new String[types.length];
        for (int i = 0; i < names.length; i++) names[i] = types[i].getName();
        new AlertDialog.Builder(this).setItems(names, (dialog, which) -> {
            // which indexes the same values() array the names were built from, so the label and
            // the type line up.
            taxType = types[which];
            tv_gst_type.setText(taxType.getName());
        }).show();
    }

    public void onNextClicked() {
        String name = et_transaction_name.getText().toString().trim();
        // Checks run in the order student, name, structure, discount, and the first failure shows
        // its message and stops.
        if (student == null) {
            showErrorMessage(getString(R.string.fee_select_student));
            return;
        }
        if (name.isEmpty()) {
            showErrorMessage(getString(R.string.fee_enter_record_name));
            return;
        }
        if (structure == null) {
            showErrorMessage(getString(R.string.fee_select_structure));
            return;
        }
        String discountText = et_discount.getText().toString().trim();
        double discount;
        try {
            // An empty discount means none, and text that is not a number stops with a message.
            discount = discountText.isEmpty() ? 0 : Double.parseDouble(discountText);
        } catch (NumberFormatException e) {
            showErrorMessage(getString(R.string.enter_discount_amount));
            return;
        }
        // A discount equal to the structure amount is allowed and leaves zero. An amount of 5000
        // with a discount of 500 gives a discounted amount of 4500.
        if (discount > structure.getAmount()) {
            showErrorMessage(getString(R.string.fee_discount_too_big));
            return;
        }
        FeeRecord record = new FeeRecord();
        record.setName(name);
        record.setStudentId(student.getId());
        record.setStudentName(student.getName());
        record.setFeeStructureId(Integer.valueOf(structure.getId()));
        record.setDateOfJoining(tv_select_date.getText().toString());
        record.setDiscount(discount);
        record.setDiscountedAmount(structure.getAmount() - discount);
        // The record stores the tax type's value, not its display name.
        record.setTaxType(taxType.getValue());
        startActivity(new Intent(this, PaymentsInstallmentsActivity.class).putExtra("param_fee_record", record));
        // Closing this screen means going back from the instalments skips the form.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels any load still running, so its callback cannot touch the views of a
        // destroyed activity.
        disposables.dispose();
        super.onDestroy();
    }
}
