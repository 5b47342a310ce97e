// Written by hand in the form Android's view binding generates for res/layout/activity_live_class.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;

/**
 * Holds the root LinearLayout of activity_live_class and each view that bind requires under it.
 * Only bind reaches the private constructor, and it does so after all null checks, so each public
 * field refers to a found view; no field is reassigned after construction.
 */
public final class ActivityLiveClassBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout layoutPromo;

  @NonNull
  public final LinearLayout llPromoBackground;

  @NonNull
  public final ImageView ivPromoIcon;

  @NonNull
  public final TextView tvPromoText;

  @NonNull
  public final TextView tvCreditsWarning;

  @NonNull
  public final EditText etTitle;

  @NonNull
  public final ImageView ivClearTitle;

  @NonNull
  public final LinearLayout layoutCourses;

  @NonNull
  public final LinearLayout llCourseList;

  @NonNull
  public final TextView tvCourseNames;

  @NonNull
  public final TextView tvAddMoreCourses;

  @NonNull
  public final ImageView ivAddCourses;

  /**
   * Typed as plain View, so whatever widget carries the id dividerCourses is accepted; this lookup
   * can fail only when the id is absent.
   */
  @NonNull
  public final View dividerCourses;

  @NonNull
  public final LinearLayout layoutStudentCount;

  @NonNull
  public final TextView tvStudentCount;

  @NonNull
  public final TextView tvAssigneeLabel;

  @NonNull
  public final LinearLayout llAssignee;

  @NonNull
  public final TextView tvAssigneeName;

  @NonNull
  public final LinearLayout layoutScheduleSwitch;

  /**
   * switchSchedule, switchNotifyStudents, switchAttendFromWeb and switchShowRecording are all
   * SwitchCompat, so a layout that uses the framework Switch for any of them makes bind fail with
   * ClassCastException, because Switch is not a SwitchCompat.
   */
  @NonNull
  public final SwitchCompat switchSchedule;

  @NonNull
  public final LinearLayout layoutScheduleTime;

  @NonNull
  public final LinearLayout llSelectDateTime;

  @NonNull
  public final TextView tvDateTime;

  @NonNull
  public final LinearLayout llMoreOptionsHeader;

  @NonNull
  public final ImageView ivMoreOptionsArrow;

  @NonNull
  public final LinearLayout llMoreOptions;

  @NonNull
  public final SwitchCompat switchNotifyStudents;

  @NonNull
  public final SwitchCompat switchAttendFromWeb;

  @NonNull
  public final SwitchCompat switchShowRecording;

  @NonNull
  public final TextView tvCancelClass;

  @NonNull
  public final Button btnGoLive;

  /**
   * Receives the views in the same order that bind looks them up. Many parameters share a type
   * (TextView, LinearLayout, ImageView, SwitchCompat) and are matched only by position, so bind's
   * call and this parameter list must stay aligned, or views would swap without any error.
   */
  private ActivityLiveClassBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull LinearLayout layoutPromo, @NonNull LinearLayout llPromoBackground, @NonNull ImageView ivPromoIcon, @NonNull TextView tvPromoText, @NonNull TextView tvCreditsWarning, @NonNull EditText etTitle, @NonNull ImageView ivClearTitle, @NonNull LinearLayout layoutCourses, @NonNull LinearLayout llCourseList, @NonNull TextView tvCourseNames, @NonNull TextView tvAddMoreCourses, @NonNull ImageView ivAddCourses, @NonNull View dividerCourses, @NonNull LinearLayout layoutStudentCount, @NonNull TextView tvStudentCount, @NonNull TextView tvAssigneeLabel, @NonNull LinearLayout llAssignee, @NonNull TextView tvAssigneeName, @NonNull LinearLayout layoutScheduleSwitch, @NonNull SwitchCompat switchSchedule, @NonNull LinearLayout layoutScheduleTime, @NonNull LinearLayout llSelectDateTime, @NonNull TextView tvDateTime, @NonNull LinearLayout llMoreOptionsHeader, @NonNull ImageView ivMoreOptionsArrow, @NonNull LinearLayout llMoreOptions, @NonNull SwitchCompat switchNotifyStudents, @NonNull SwitchCompat switchAttendFromWeb, @NonNull SwitchCompat switchShowRecording, @NonNull TextView tvCancelClass, @NonNull Button btnGoLive) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.layoutPromo = layoutPromo;
    this.llPromoBackground = llPromoBackground;
    this.ivPromoIcon = ivPromoIcon;
    this.tvPromoText = tvPromoText;
    this.tvCreditsWarning = tvCreditsWarning;
    this.etTitle = etTitle;
    this.ivClearTitle = ivClearTitle;
    this.layoutCourses = layoutCourses;
    this.llCourseList = llCourseList;
    this.tvCourseNames = tvCourseNames;
    this.tvAddMoreCourses = tvAddMoreCourses;
    this.ivAddCourses = ivAddCourses;
    this.dividerCourses = dividerCourses;
    this.layoutStudentCount = layoutStudentCount;
    this.tvStudentCount = tvStudentCount;
    this.tvAssigneeLabel = tvAssigneeLabel;
    this.llAssignee = llAssignee;
    this.tvAssigneeName = tvAssigneeName;
    this.layoutScheduleSwitch = layoutScheduleSwitch;
    this.switchSchedule = switchSchedule;
    this.layoutScheduleTime = layoutScheduleTime;
    this.llSelectDateTime = llSelectDateTime;
    this.tvDateTime = tvDateTime;
    this.llMoreOptionsHeader = llMoreOptionsHeader;
    this.ivMoreOptionsArrow = ivMoreOptionsArrow;
    this.llMoreOptions = llMoreOptions;
    this.switchNotifyStudents = switchNotifyStudents;
    this.switchAttendFromWeb = switchAttendFromWeb;
    this.switchShowRecording = switchShowRecording;
    this.tvCancelClass = tvCancelClass;
    this.btnGoLive = btnGoLive;
  }

  /**
   * Returns the view given to bind, which was cast to LinearLayout at the end of bind.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent: the root gets no parent layout params and is
   * not attached.
   */
  @NonNull
  public static ActivityLiveClassBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveClassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never done by the inflater itself, because with true it would return the parent
    // and bind would search and cast that. The parent, when given, still determines the root's
    // layout params.
    View root = inflater.inflate(R.layout.activity_live_class, parent, false);
    // parent must be non-null when attachToParent is true; otherwise addView throws
    // NullPointerException and bind is never reached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up every required view in turn and builds the binding only after all of them are found.
   * The first missing id ends the search, and views found before it are discarded.
   */
  @NonNull
  public static ActivityLiveClassBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      // Nothing casts the root before the lookups here. A root that is not a LinearLayout
      // therefore fails only at the constructor call, after every id has been found.
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Ids in this layout are camelCase and match the field names exactly; for example,
      // R.id.layoutPromo is the id for layoutPromo.
      id = R.id.layoutPromo;
      LinearLayout layoutPromo = rootView.findViewById(id);
      if (layoutPromo == null) {
        break missingId;
      }

      id = R.id.llPromoBackground;
      LinearLayout llPromoBackground = rootView.findViewById(id);
      if (llPromoBackground == null) {
        break missingId;
      }

      id = R.id.ivPromoIcon;
      ImageView ivPromoIcon = rootView.findViewById(id);
      if (ivPromoIcon == null) {
        break missingId;
      }

      id = R.id.tvPromoText;
      TextView tvPromoText = rootView.findViewById(id);
      if (tvPromoText == null) {
        break missingId;
      }

      id = R.id.tvCreditsWarning;
      TextView tvCreditsWarning = rootView.findViewById(id);
      if (tvCreditsWarning == null) {
        break missingId;
      }

      id = R.id.etTitle;
      // The view under etTitle must be an EditText or a subclass of it. A plain TextView with this
      // id passes the null check but fails the typed assignment with ClassCastException.
      EditText etTitle = rootView.findViewById(id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.ivClearTitle;
      ImageView ivClearTitle = rootView.findViewById(id);
      if (ivClearTitle == null) {
        break missingId;
      }

      id = R.id.layoutCourses;
      LinearLayout layoutCourses = rootView.findViewById(id);
      if (layoutCourses == null) {
        break missingId;
      }

      id = R.id.llCourseList;
      LinearLayout llCourseList = rootView.findViewById(id);
      if (llCourseList == null) {
        break missingId;
      }

      id = R.id.tvCourseNames;
      TextView tvCourseNames = rootView.findViewById(id);
      if (tvCourseNames == null) {
        break missingId;
      }

      id = R.id.tvAddMoreCourses;
      TextView tvAddMoreCourses = rootView.findViewById(id);
      if (tvAddMoreCourses == null) {
        break missingId;
      }

      id = R.id.ivAddCourses;
      ImageView ivAddCourses = rootView.findViewById(id);
      if (ivAddCourses == null) {
        break missingId;
      }

      id = R.id.dividerCourses;
      View dividerCourses = rootView.findViewById(id);
      if (dividerCourses == null) {
        break missingId;
      }

      id = R.id.layoutStudentCount;
      LinearLayout layoutStudentCount = rootView.findViewById(id);
      if (layoutStudentCount == null) {
        break missingId;
      }

      id = R.id.tvStudentCount;
      TextView tvStudentCount = rootView.findViewById(id);
      if (tvStudentCount == null) {
        break missingId;
      }

      id = R.id.tvAssigneeLabel;
      TextView tvAssigneeLabel = rootView.findViewById(id);
      if (tvAssigneeLabel == null) {
        break missingId;
      }

      id = R.id.llAssignee;
      LinearLayout llAssignee = rootView.findViewById(id);
      if (llAssignee == null) {
        break missingId;
      }

      id = R.id.tvAssigneeName;
      TextView tvAssigneeName = rootView.findViewById(id);
      if (tvAssigneeName == null) {
        break missingId;
      }

      id = R.id.layoutScheduleSwitch;
      LinearLayout layoutScheduleSwitch = rootView.findViewById(id);
      if (layoutScheduleSwitch == null) {
        break missingId;
      }

      id = R.id.switchSchedule;
      // A type mismatch here surfaces as ClassCastException from the assignment, not as the
      // missing-view message, because the null check only runs after the assignment succeeds.
      SwitchCompat switchSchedule = rootView.findViewById(id);
      if (switchSchedule == null) {
        break missingId;
      }

      id = R.id.layoutScheduleTime;
      LinearLayout layoutScheduleTime = rootView.findViewById(id);
      if (layoutScheduleTime == null) {
        break missingId;
      }

      id = R.id.llSelectDateTime;
      LinearLayout llSelectDateTime = rootView.findViewById(id);
      if (llSelectDateTime == null) {
        break missingId;
      }

      id = R.id.tvDateTime;
      TextView tvDateTime = rootView.findViewById(id);
      if (tvDateTime == null) {
        break missingId;
      }

      id = R.id.llMoreOptionsHeader;
      LinearLayout llMoreOptionsHeader = rootView.findViewById(id);
      if (llMoreOptionsHeader == null) {
        break missingId;
      }

      id = R.id.ivMoreOptionsArrow;
      ImageView ivMoreOptionsArrow = rootView.findViewById(id);
      if (ivMoreOptionsArrow == null) {
        break missingId;
      }

      id = R.id.llMoreOptions;
      LinearLayout llMoreOptions = rootView.findViewById(id);
      if (llMoreOptions == null) {
        break missingId;
      }

      id = R.id.switchNotifyStudents;
      SwitchCompat switchNotifyStudents = rootView.findViewById(id);
      if (switchNotifyStudents == null) {
        break missingId;
      }

      id = R.id.switchAttendFromWeb;
      SwitchCompat switchAttendFromWeb = rootView.findViewById(id);
      if (switchAttendFromWeb == null) {
        break missingId;
      }

      id = R.id.switchShowRecording;
      SwitchCompat switchShowRecording = rootView.findViewById(id);
      if (switchShowRecording == null) {
        break missingId;
      }

      id = R.id.tvCancelClass;
      TextView tvCancelClass = rootView.findViewById(id);
      if (tvCancelClass == null) {
        break missingId;
      }

      id = R.id.btnGoLive;
      // This is the last required view. If only btnGoLive is missing, every earlier lookup has
      // already run, and the break drops all of their results.
      Button btnGoLive = rootView.findViewById(id);
      if (btnGoLive == null) {
        break missingId;
      }

      // The LinearLayout cast runs here, once everything else has been found. A wrong root type
      // therefore shows up only at this step, as ClassCastException.
      return new ActivityLiveClassBinding((LinearLayout) rootView, toolbar, layoutPromo, llPromoBackground, ivPromoIcon, tvPromoText, tvCreditsWarning, etTitle, ivClearTitle, layoutCourses, llCourseList, tvCourseNames, tvAddMoreCourses, ivAddCourses, dividerCourses, layoutStudentCount, tvStudentCount, tvAssigneeLabel, llAssignee, tvAssigneeName, layoutScheduleSwitch, switchSchedule, layoutScheduleTime, llSelectDateTime, tvDateTime, llMoreOptionsHeader, ivMoreOptionsArrow, llMoreOptions, switchNotifyStudents, switchAttendFromWeb, switchShowRecording, tvCancelClass, btnGoLive);
    }
    // Example: when tvCourseNames is absent, id still equals R.id.tvCourseNames on leaving the
    // block, so the message ends in :id/tvCourseNames, because getResourceName returns names of
    // the form package:type/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
