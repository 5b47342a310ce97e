/*
 * Declares the members-injection methods of the per-screen Dagger subcomponent. Each method takes
 * one activity or fragment and fills its @Inject fields from the parent graph plus
 * BasePresenterModule. Dagger matches a method by its parameter's declared type, not its name, so
 * the three methods with their own names work like the rest. Objects bound with @PerActivity are
 * shared by every target injected through the same subcomponent instance, while unscoped ones are
 * made anew for each field. A class left off this list has no injector of its own: passing it to a
 * method for a superclass fills only the superclass's fields.
 */
package co.valmera.app.di.component;

import co.valmera.app.ValmeraBuildInfo;
import co.valmera.app.di.PerActivity;
import co.valmera.app.ui.common.splash.KSplashActivity;
import co.valmera.app.ui.parent.home.ParentHomeActivity;
import co.valmera.app.ui.student.home.StudentHomeActivity;
import co.valmera.app.ui.tutor.home.HomeActivity;
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity;
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity;
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails;
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType;
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing;
import co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails;
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection;
import co.valmera.app.ui.tutor.couponManagement.couponUsageDetails.CouponUsageDetails;
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon;
import dagger.Subcomponent;

/** Injects screens: an activity or fragment asks its BaseActivity for this and calls inject. */
@PerActivity
@Subcomponent(modules = co.valmera.app.di.module.BasePresenterModule.class)
public interface ActivityComponent {

    void inject(KSplashActivity activity);

    void inject(HomeActivity activity);

    void inject(StudentHomeActivity activity);

    void inject(ParentHomeActivity activity);

    /**
     * ValmeraBuildInfo is injected the same way as the screens, though its parameter is named
     * activity; only the declared type matters to Dagger.
     */
    void inject(ValmeraBuildInfo activity);

    void inject(SmsRechargeActivity activity);

    void inject(AllBatchesActivity activity);

    void inject(co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity activity);

    void inject(co.valmera.app.ui.student.onboardingKyc.StudentKycActivity activity);

    void inject(co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity activity);

    void inject(co.valmera.app.ui.common.aboutus.CommonRefreshWebViewActivity activity);

    /**
     * The coupon screens from here down are matched by exact class; a subclass of one of them
     * would need its own method to get the fields it declares.
     */
    void inject(CouponListing activity);

    void inject(CouponCreateDiscountType activity);

    void inject(CreateCoupon activity);

    void inject(CouponCourseDetails activity);

    void inject(CouponStudentSelection activity);

    /**
     * Callers reach this and injectCouponUsageDetails by these names, since no inject overload
     * takes these two types.
     */
    void injectCouponStudentDetails(CouponStudentDetails activity);

    void injectCouponUsageDetails(CouponUsageDetails activity);

    void inject(co.valmera.app.ui.tutor.batchdetails.students.RequestedStudentsActivity activity);

    void inject(co.valmera.app.ui.tutor.batchdetails.settings.batchTabsSettings.BatchTabsSettingsActivity activity);

    void inject(co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity activity);

    void inject(co.valmera.app.ui.tutor.createbatch.CreateBatchActivity activity);

    void inject(co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity activity);

    void inject(co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity activity);

    void inject(co.valmera.app.ui.common.videostore.categoryListing.CategoryListingActivity activity);

    void inject(co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity activity);

    void inject(co.valmera.app.ui.common.videostore.genericfilters.allfilters.AllFiltersActivity activity);

    void inject(co.valmera.app.ui.common.videostore.recommendCourse.RecommendCourseActivity activity);

    void inject(co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt.RecommendReceiptActivity activity);

    void inject(co.valmera.app.ui.tutor.grow.videos.MyVideosActivity activity);

    void inject(co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayActivity activity);

    void inject(co.valmera.app.ui.tutor.enquiry.list.EnquiriesActivity activity);

    void inject(co.valmera.app.ui.tutor.enquiry.create.AddEnquiryActivity activity);

    void inject(co.valmera.app.ui.tutor.enquiry.create.AssignLeadActivity activity);

    void inject(co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity activity);

    void inject(co.valmera.app.ui.tutor.couponManagement.couponHelp.CouponHelp activity);

    /**
     * Like the two coupon methods above, this is reached only by its own name.
     */
    void injectCouponShare(co.valmera.app.ui.tutor.couponManagement.couponShare.CouponShare activity);

    void inject(co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity activity);

    void inject(co.valmera.app.ui.tutor.attendance.viewmark.AttendanceFragment fragment);
    void inject(co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity activity);

    void inject(co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity activity);

    void inject(co.valmera.app.ui.common.videostore.batchdetail.ContentActivity activity);

    void inject(co.valmera.app.ui.common.videostore.batchdetail.settings.OnlineBatchSettingsActivity activity);
    /**
     * The offline download and player screens each keep one method per concrete class, as every
     * other entry does.
     */
    void inject(co.valmera.app.ui.common.offline.download.OfflineDownloadFilesActivity activity);

    void inject(co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity activity);
    void inject(co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity activity);

    void inject(co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity activity);
    void inject(co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity activity);

    void inject(co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity activity);

    void inject(co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity activity);

    void inject(co.valmera.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity activity);
    void inject(co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity activity);

    void inject(co.valmera.app.ui.tutor.testdetails.editmarks.EditTestMarksFragment fragment);

    void inject(co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity activity);

    void inject(co.valmera.app.ui.tutor.createtest.testtimings.TestTimingsFragment fragment);

    void inject(co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity activity);

    void inject(co.valmera.app.ui.tutor.feemanagement.structure.FeeStructureActivity activity);

    void inject(co.valmera.app.ui.tutor.createbatch.batchinfo.BatchInfoFragment fragment);
    void inject(co.valmera.app.ui.common.videostore.subjectiveTest.UploadAnswerSheetActivity activity);

    /**
     * The homework and test screens each hold their own method; the order or grouping of methods
     * here has no effect on injection.
     */
    void inject(co.valmera.app.ui.tutor.batchdetails.homework.selectStudent.SelectHomeworkStudentActivity activity);
    void inject(co.valmera.app.ui.student.testdetails.StudentTestPerformanceActivity activity);
    void inject(co.valmera.app.ui.tutor.batchdetails.homework.studenthw.StudentHwActivity activity);
    void inject(co.valmera.app.ui.tutor.batchdetails.homework.BatchHomeworkActivity activity);
    void inject(co.valmera.app.ui.tutor.createtest.CreateTestActivity activity);

    void inject(co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity activity);

    void inject(co.valmera.app.ui.common.videostore.webview.StoreCommonWebViewFragment fragment);
    void inject(co.valmera.app.ui.live.GoLiveActivity activity);
    /**
     * SessionPreviewActivity and LiveSessionActivity each need their own method; sharing one
     * through a common superclass would leave the fields they declare unset.
     */
    void inject(co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity activity);

    /**
     * Adding a screen means adding a method here; Dagger then generates an injector for that type
     * in the subcomponent's implementation.
     */
    void inject(co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity activity);
}
