package co.valmera.app.ui.tutor.batch.students.addstudent.contacts;

import androidx.annotation.Nullable;

import co.valmera.app.data.DataManager;
import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails;
import co.valmera.app.ui.base.BaseViewModel;
import co.valmera.app.utils.AppConstants;

/**
 * What the add-contact screens read of the session: the org's details and the signed-in user.
 * Java getters, so that the screens may read them as properties or call them.
 */
public abstract class ContactsViewModelBase extends BaseViewModel {

    protected ContactsViewModelBase(DataManager dataManager) {
        super(dataManager);
    }

    @Nullable
    public OrganizationDetails getOrganizationDetails() {
        return dataManager.getOrganizationDetails();
    }

    /** Who is signed in: the id and the role's number (AppConstants.UserType). */
    public UserBaseModel getCurrentUser() {
        UserBaseModel user = new UserBaseModel();
        try {
            user.setId(Integer.parseInt(dataManager.getUserId()));
        } catch (NumberFormatException | NullPointerException e) {
            user.setId(0);
        }
        AppConstants.UserType type = AppConstants.UserType.fromName(dataManager.getUserType());
        user.setType(type == null ? null : type.getValue());
        return user;
    }
}
