/*
 * Screen that shows one fee record's instalments and lets the user add, edit and delete them, then
 * save the record or delete it. onCreate binds the views, injects the presenter and hands it the
 * FeeRecord read from the intent; an id of -1 makes it a new record. setupViews loads the
 * instalments only once a tax amount is known; otherwise showFeeSettings triggers the load later.
 * A new record shows the instalments it already carries, while a saved record asks the presenter
 * to fetch them. setupInstalmentList builds the adapter over the presenter's instalment list and
 * fills the summary. Add and edit open AddEditInstallmentActivity under one request code, and
 * onActivityResult writes the result back into that list. Saving checks that the instalment total
 * matches the fee, then creates or updates the record through the presenter.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import androidx.core.view.ViewCompat;

import co.valmera.app.data.model.payments.feerecord.FeeRecord;
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService;
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.addedit.AddEditInstallmentActivity;
import co.valmera.app.R;

import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog;
import co.valmera.app.ui.common.utils.dialog.ConfirmDialogFragment;
import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback;
import co.valmera.app.ui.tutor.fees.records.instalments.InstalmentsPresenter;
import co.valmera.app.ui.tutor.fees.records.instalments.InstalmentsView;
import co.valmera.app.ui.tutor.fees.bank.BankAction;
import co.valmera.app.ui.tutor.fees.bank.BankDetails;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.DeepLinkHandler;
import co.valmera.app.utils.ShareHelper;
import co.valmera.app.utils.AnalyticsManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import javax.inject.Inject;

public class PaymentsInstallmentsActivity extends BaseActivity implements InstalmentsView {

    /**
     * Null until injectDependencies runs. It holds the fee record, the instalment list, the tax
     * amount and the new-record flag that this screen reads throughout.
     */
    @Inject
    public InstalmentsPresenter<InstalmentsView> presenter;
    @BindView(R.id.tv_fee_record_name)
    public TextView tv_fee_record_name;
    @BindView(R.id.tv_fee_record_student_name)
    public TextView tv_fee_record_student_name;
    @BindView(R.id.tv_fee_record_total_structure_fee)
    public TextView tv_fee_record_total_structure_fee;
    @BindView(R.id.tv_fee_record_discount)
    public TextView tv_fee_record_discount;
    @BindView(R.id.tv_fee_record_discounted_amount)
    public TextView tv_fee_record_discounted_amount;
    @BindView(R.id.tv_fee_record_tax_heading)
    public TextView tv_fee_record_tax_heading;
    @BindView(R.id.tv_fee_record_tax_value)
    public TextView tv_fee_record_tax_value;
    @BindView(R.id.tv_fee_record_total_fee)
    public TextView tv_fee_record_total_fee;
    @BindView(R.id.tv_fee_record_amount_paid)
    public TextView tv_fee_record_amount_paid;
    @BindView(R.id.rv_fee_record_instalments)
    public RecyclerView rv_fee_record_instalments;
    /**
     * Created in setupInstalmentList. onActivityResult relies on it being set before an add or
     * edit result arrives.
     */
    public PaymentsInstallmentsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(co.valmera.app.R.layout.activity_payments_installments);
        // Must come after setContentView, because ButterKnife.bind looks up views in that layout.
        // It must also come before any use of the presenter below.
        injectDependencies();
        if (getIntent() != null && getIntent().getParcelableExtra("param_fee_record") != null) {
            presenter.setFeeRecord((FeeRecord) getIntent().getParcelableExtra("param_fee_record"));
            // The new-record flag set here decides three things later: whether instalments come
            // from the record or from a fetch, whether the delete menu appears, and whether saving
            // creates or updates.
            presenter.setNewRecord(presenter.getFeeRecord().getId() == -1);
            setupViews();
        } else {
            showToast(getString(co.valmera.app.R.string.error_in_displaying_fee_record));
            finish();
        }
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A close icon replaces the back arrow. Tapping it reaches onOptionsItemSelected as
        // android.R.id.home, which finishes the screen.
        toolbar.setNavigationIcon(co.valmera.app.R.drawable.ic_close_cross);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(co.valmera.app.R.string.instalments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupViews() {
        setupToolbar();
        // The list does not take part in nested scrolling, so it moves together with the
        // surrounding layout instead of scrolling on its own.
        ViewCompat.setNestedScrollingEnabled(rv_fee_record_instalments, false);
        if (presenter.getTaxAmount() != -1.0f) {   // -1 marks an unset tax amount; instalments are not loaded then
            loadInstalments();
        }

    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void trackAddEvent() {
        // The analytics manager is initialised with this activity before each event is logged, as
        // trackDeleteEvent also does.
        AnalyticsManager.getInstance().init(this);
        AppConstants.logEvent("Fee Record Add");
    }


    public final void showRemarksSheet(String remark) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        // The layout is inflated without a parent; the bottom sheet supplies the container when
        // setContentView is called.
        View view = getLayoutInflater().inflate(co.valmera.app.R.layout.layout_bottomsheet_fee_remarks, null);
        TextView tv_remarks = view.findViewById(co.valmera.app.R.id.tv_remarks);

        TextView tv_remark_title = view.findViewById(co.valmera.app.R.id.tv_notes_label);
        tv_remark_title.setCompoundDrawablesWithIntrinsicBounds(co.valmera.app.R.drawable.ic_reciept_colorsecondarytext, 0, 0, 0);
        tv_remarks.setText(remark);
        dialog.setContentView(view);
        dialog.show();
    }

    public final void showDeleteConfirmation() {

        ConfirmDialogFragment fragment = ConfirmDialogFragment
                .newInstance(getString(co.valmera.app.R.string.cancel), getString(co.valmera.app.R.string.delete_record), getString(co.valmera.app.R.string.delete_fee_record),
                        getString(co.valmera.app.R.string.are_you_sure_to_delete_fee_record));

        fragment.setConfirmCallback(new ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Deletion is requested with parameters the presenter builds from the current
                // record. The dialog closes right after the request is made.
                presenter.deleteRecord(presenter.getRequestParams());
                fragment.dismiss();
            }

            @Override
            public void onCancel() {
                fragment.dismiss();
            }
        });
        fragment.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
    }

    @Override
    public void trackDeleteEvent() {
        AnalyticsManager.getInstance().init(this);
        AppConstants.logEvent("Fee Record Delete");
    }

    @Override
    public void showInstalments() {
        setupInstalmentList();
    }

    @Override
    public void onRecordSaved() {
        // RESULT_OK lets the screen that opened this one know the record was saved.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRecordError() {
        showToast(getString(co.valmera.app.R.string.error_displaying_fee_record));
        finish();
    }

    @Override
    public void onPermissionResult(int requestCode, boolean isGranted) {
        switch (requestCode) {
            // Code 3 is the storage permission requested from onDownloadClicked. A denial shows a
            // message. A grant starts no download, so the receipt is fetched on the user's next
            // tap.
            case 3:
                if (!isGranted) showMessage(co.valmera.app.R.string.storage_permission_required_for_download);
                break;
        }
    }

    @Override
    public void showBankDetails(BankDetails bankDetails) {
        // Fallback strings are used for the title and message when the server omits them.
        String message1 = (bankDetails.getTitle() != null) ? bankDetails.getTitle() : getString(co.valmera.app.R.string.missing_bank_details);
        String message2 = (bankDetails.getMessage() != null) ? bankDetails.getMessage() : getString(co.valmera.app.R.string.update_bank_details);
        BankAction primaryAction = bankDetails.getPrimaryAction();
        BankAction secondaryAction = bankDetails.getSecondaryAction();
        // Without a primary deeplink the positive button would have nowhere to go, so an error is
        // shown instead of the dialog.
        if (primaryAction == null || primaryAction.getDeeplink() == null) {
            showError(getString(co.valmera.app.R.string.error_update_bank_details));
            return;
        }

        String primaryBtnText = primaryAction.getText() != null ? primaryAction.getText() : getString(co.valmera.app.R.string.proceed);
        // When a secondary action exists but has no text, this yields null. The argument passed to
        // the dialog then falls back to the cancel string.
        String secondaryBtnText = secondaryAction != null ? secondaryAction.getText() : getString(co.valmera.app.R.string.cancel);
        Dialog dialog = new ConfirmDialog(this, 3, co.valmera.app.R.drawable.ic_error_new, message1, message2,
                primaryBtnText, new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onNegativeClick(int id) {
                // The negative button opens a deeplink only when the secondary action has one.
                if (secondaryAction != null && secondaryAction.getDeeplink() != null) {
                    DeepLinkHandler.openDeeplink(PaymentsInstallmentsActivity.this, secondaryAction.getDeeplink(), null);
                }
            }

            @Override
            public void onPositiveClick(int id) {
                DeepLinkHandler.openDeeplink(PaymentsInstallmentsActivity.this, primaryAction.getDeeplink(), null);
            }
        }, true, secondaryBtnText != null ? secondaryBtnText : getString(co.valmera.app.R.string.cancel), true);
        dialog.show();
    }

    @Override
    public void loadInstalments() {
        // A new record already carries its instalments in memory. A saved record must have them
        // fetched.
        if (presenter.isNewRecord()) {
            setupInstalmentList();
        } else {
            presenter.fetchInstalments(presenter.getRequestParams());
        }
    }

    /** The org's tax arrived (setupViews waited for it): the instalments are loaded now. */
    @Override
    public void showFeeSettings(FeeSettingsModel feeSettingsModel) {
        loadInstalments();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both add and edit launch with 3632. Result 3630 appends a new instalment, and result
        // 3631 replaces one at a given position.
        if (requestCode == 3632) {
            if (resultCode == 3630) {
                FeeRecordInstalment instalment = data.getParcelableExtra("param_instalment");
                if (instalment != null) {
                    // Inserting at index size() appends, so a new instalment always goes last.
                    presenter.getInstalments().add(presenter.getInstalments().size(), instalment);
                    adapter.notifyDataSetChanged();
                }
            } else if (resultCode == 3631) {
                // The position defaults to 0 when the extra is missing. Removing and then
                // inserting at the same index replaces the item in place: editing position 2 of 4
                // items leaves 4 items with the new one at position 2.
                int pos = data.getIntExtra("param_list_pos", 0);
                FeeRecordInstalment instalment = data.getParcelableExtra("param_instalment");
                presenter.getInstalments().remove(pos);
                presenter.getInstalments().add(pos, instalment);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @OnClick(R.id.b_add_instalment)
    public void onAddInstalmentClicked() {
        // When EzEMI is active on the record, adding is refused, as the error message says it
        // applies only with a single instalment.
        if(presenter.getFeeRecord().getEzEMIActive() == AppConstants.YesNo.YES.getValue()) {
            showErrorMessage(co.valmera.app.R.string.ezcred_applicable_only_installment_is_1);
            return;
        }
        // At most 20 instalments are allowed: the add screen opens only while fewer than 20 exist,
        // and at 20 an error is shown.
        if (presenter.getInstalments().size() < 20) {
            Intent intent = new Intent(this, AddEditInstallmentActivity.class);
            // The add screen receives the tax amount, the date of joining and the tax type. The
            // edit path below also sends the instalment, its position and its EzEMI flag.
            intent.putExtra("param_tax_amount", presenter.getTaxAmount());
            intent.putExtra("param_fee_record_doj", presenter.getFeeRecord().getDateOfJoining());
            intent.putExtra("param_tax_type", AppConstants.TaxType.valueOfTax(presenter.getFeeRecord().getTaxType()));
            startActivityForResult(intent, 3632);
        } else {
            showError(getString(co.valmera.app.R.string.instalments_max_range_exceed));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Only a saved record gets the delete option. Returning true still shows the menu, which
        // stays empty for a new record.
        if (!presenter.isNewRecord()) {
            inflater.inflate(co.valmera.app.R.menu.menu_single_option, menu);
            MenuItem itemDelete = menu.findItem(co.valmera.app.R.id.option_1);
            itemDelete.setIcon(co.valmera.app.R.drawable.ic_delete);
            // The title is cleared so that only the delete icon appears.
            itemDelete.setTitle("");
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Detaching before super.onDestroy leaves the presenter with no reference to the finished
        // activity. The null check covers a presenter that was never injected.
        if (presenter != null)
            presenter.detachView();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == co.valmera.app.R.id.option_1) {
            showDeleteConfirmation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.b_save_instalments)
    public void onSaveClicked() {
        // Saving requires the instalment total to equal the fee amount, both rounded to two
        // decimals. Otherwise the difference is shown truncated to int: a total of 1000 against
        // instalments of 800.5 shows 199.
        double instalmentAmount = presenter.getInstalmentsTotal();
        double totalAmount = presenter.getFeeAmount();
        // Both totals are compared in whole cents after rounding. For example, 999.996 × 100 =
        // 99999.6 rounds to 100000, which matches 1000 × 100, so the save goes ahead.
        if (Math.round(instalmentAmount * 100) == Math.round(totalAmount * 100)) {
            // The edited list is copied into the record before the request parameters are built,
            // so the request carries the current instalments.
            presenter.getFeeRecord().setInstalments(presenter.getInstalments());
            if (presenter.isNewRecord()) {
                presenter.createRecord(presenter.getRequestParams());
            } else {
                presenter.updateRecord(presenter.getRequestParams());
            }
        } else if (instalmentAmount > totalAmount) {
            showAlert(getString(co.valmera.app.R.string.instalment_amount_is_less_than_the_total_amount) + presenter.getSettings().getCurrencySymbol() + ((int) (instalmentAmount - totalAmount)), true);
        } else {
            showAlert(getString(co.valmera.app.R.string.instalments_ampiunt_is_greater_than_the_total_amount) + presenter.getSettings().getCurrencySymbol() + ((int) (totalAmount - instalmentAmount)), true);
        }
    }

    /**
     * The structure fee is rebuilt as the discounted amount plus the discount: 900 + 100 shows
     * 1000.
     */
    public final void bindSummary() {
        FeeRecord record = presenter.getFeeRecord();
        double feeAmount = record.getDiscountedAmount() + record.getDiscount();
        tv_fee_record_total_structure_fee.setText(ShareHelper.getInstance().formatValue(String.valueOf(feeAmount)));
        tv_fee_record_discount.setText(ShareHelper.getInstance().format(String.valueOf(record.getDiscount()), 0));
        tv_fee_record_discounted_amount.setText(ShareHelper.getInstance().formatValue(String.valueOf(record.getDiscountedAmount())));
        tv_fee_record_name.setText(record.getName());
        tv_fee_record_amount_paid.setText(ShareHelper.getInstance().formatValue(String.valueOf(presenter.getAmountPaid())));
        double feeRecordAmount = record.getDiscountedAmount();
        // Each of the three tax types sets its own heading, tax value and total. A tax type
        // matching none of them leaves those three views unchanged.
        if (record.getTaxType() == AppConstants.TaxType.NO_TAX.getValue()) {
            tv_fee_record_tax_heading.setText(AppConstants.TaxType.NO_TAX.getName());
            tv_fee_record_tax_value.setText(ShareHelper.getInstance().format("0", 0));
            tv_fee_record_total_fee.setText(ShareHelper.getInstance().formatValue(String.valueOf(feeRecordAmount)));
        } else if (record.getTaxType() == AppConstants.TaxType.FEES_INCLUDING_TAX.getValue()) {
            tv_fee_record_tax_heading.setText(AppConstants.TaxType.FEES_INCLUDING_TAX.getName());
            tv_fee_record_tax_value.setText(co.valmera.app.R.string.taxes_included);
            tv_fee_record_total_fee.setText(ShareHelper.getInstance().formatValue(String.valueOf(feeRecordAmount)));
        } else if (record.getTaxType() == AppConstants.TaxType.FEES_EXCLUDING_TAX.getValue()) {
            tv_fee_record_tax_heading.setText(AppConstants.TaxType.FEES_EXCLUDING_TAX.getName());
            // The tax amount is used as a percentage of the discounted amount. At 18 on 1000, the
            // tax is 180 and the total shown is 1180.
            double taxValue = presenter.getTaxAmount() * feeRecordAmount / 100.0;
            tv_fee_record_tax_value.setText(ShareHelper.getInstance().formatValue(String.valueOf(taxValue)));
            feeRecordAmount += taxValue;
            tv_fee_record_total_fee.setText(ShareHelper.getInstance().formatValue(String.valueOf(feeRecordAmount)));
        }
    }

    public final void injectDependencies() {
        // The unbinder is handed to the base activity through setUnbinder.
        setUnbinder(ButterKnife.bind(this));
        getActivityComponent().inject(this);
        // The view is attached only after injection, once the presenter exists.
        presenter.attachView(this);
    }

    public final void setupInstalmentList() {
        // The presenter's list is reset from the record's instalments each time this runs. Edits
        // not yet copied back to the record are replaced.
        presenter.setInstalmentsList(presenter.getFeeRecord().getInstalments());
        rv_fee_record_instalments.setHasFixedSize(true);
        rv_fee_record_instalments.setLayoutManager(new LinearLayoutManager(this));
        // Along with the list, the adapter receives the record's tax type, the tax amount and the
        // new-record flag.
        adapter = new PaymentsInstallmentsAdapter(this, presenter.getInstalments(), presenter.getFeeRecord().getTaxType(),
                presenter.getTaxAmount(), presenter.isNewRecord());
        adapter.setListener(new PaymentsInstallmentsAdapter.Listener() {
            @Override
            public void onDeleteClicked(int position, FeeRecordInstalment instalment) {
                ConfirmDialogFragment fragment = ConfirmDialogFragment
                        .newInstance(getString(co.valmera.app.R.string.cancel), getString(co.valmera.app.R.string.item_payment_installment_tv_instalment_delete_text), getString(co.valmera.app.R.string.delete_installement),
                                getString(co.valmera.app.R.string.delete_this_instalment));
                fragment.setConfirmCallback(new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // At least one instalment must remain. With only one left, the delete is
                        // refused and the dialog closes with an error.
                        if (presenter.getInstalments().size() < 2) {
                            fragment.dismiss();
                            showError(getString(co.valmera.app.R.string.minimum_1_instalment_required));
                            return;
                        }
                        presenter.getInstalments().remove(position);
                        adapter.notifyDataSetChanged();
                        fragment.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        fragment.dismiss();
                    }
                });
                fragment.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
            }

            @Override
            public void onRemarksClicked(String remark) {
                showRemarksSheet(remark);
            }

            @Override
            public void onDownloadClicked(int position, FeeRecordInstalment instalment) {
                // TextUtils.isEmpty treats both null and "" as having no receipt, and in that case
                // an error is shown instead.
                if (!TextUtils.isEmpty(instalment.getReceiptUrl())) {
                    // The download service starts only when the storage permission is held. The
                    // URL travels inside a nested bundle under param_bundle.
                    if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Intent intent1 = new Intent(PaymentsInstallmentsActivity.this, DownloadPaymentReceiptService.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("param_download_url", instalment.getReceiptUrl());
                        intent1.putExtra("param_bundle", bundle);
                        startService(intent1);
                        showMessage(co.valmera.app.R.string.receipt_being_downloaded_check_notification);
                    } else {
                        // Request code 3 ties this request to the handling in onPermissionResult.
                        requestPermission(3, presenter.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                    }
                } else {
                    showErrorMessage(co.valmera.app.R.string.receipt_not_available_currently);
                }
            }

            @Override
            public void onEditClicked(int position, FeeRecordInstalment instalment) {
                Intent intent = new Intent(PaymentsInstallmentsActivity.this, AddEditInstallmentActivity.class);
                intent.putExtra("param_tax_amount", presenter.getTaxAmount());
                intent.putExtra("param_tax_type", AppConstants.TaxType.valueOfTax(presenter.getFeeRecord().getTaxType()));
                intent.putExtra("param_instalment", instalment);
                intent.putExtra("param_fee_record_doj", presenter.getFeeRecord().getDateOfJoining());
                // The position is returned with result 3631, and onActivityResult uses it to
                // replace the edited item.
                intent.putExtra("param_list_pos", position);
                intent.putExtra("PARAM_IS_EZ_EMI_AVAILABLE", instalment.getEzEMIActive());
                startActivityForResult(intent, 3632);
            }
        });
        rv_fee_record_instalments.setAdapter(adapter);
        // The summary is refilled every time the list is rebuilt, after the adapter is attached.
        bindSummary();
    }
}
