/*
 * Callbacks a screen implements so SelectPresenter can report fee structures, new items, the start
 * of a create request, and loading and error state.
 */
package co.valmera.app.ui.tutor.createbatch.selectitem;

import java.util.ArrayList;

import co.valmera.app.data.model.base.NameId;
import co.valmera.app.data.model.payments.structure.FeeStructure;

/** What the picker's presenter tells its screen. */
public interface SelectView {
    void onFeeStructuresLoaded(ArrayList<FeeStructure> feeStructures);

    void onItemAdded(NameId newItem);

    void onCreateSubjectClicked();

    void onCourseCreateClicked();

    void showLoading();

    void hideLoading();

    void showErrorMessage(String message);
}
