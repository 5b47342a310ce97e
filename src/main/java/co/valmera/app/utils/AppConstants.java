package co.valmera.app.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import co.valmera.app.data.analytics.events.AnalyticsTracker;
import co.valmera.app.data.network.config.OrgConfig;

/**
 * The app's shared codes (flags, user types, tabs, notification types and the other values the
 * backend sends or the screens exchange) and the shorthand analytics calls the screens make.
 */
public final class AppConstants {

    private AppConstants() {
    }

    /** The position a player reports when it has none, compared with the player's position. */
    public static final long PLAYER_POSITION_UNKNOWN = -1L;

    /**
     * The name of the environment the app talks to (for example "production" or "staging"), read
     * from the environment setting at the time of the call; empty before the application set it.
     */
    public static final Supplier<String> envName = () -> {
        try {
            return OrgConfig.getStore().getSelectedItem().getName();
        } catch (RuntimeException notReady) {
            return "";
        }
    };

    // ---- analytics shorthands: each logs one event through AnalyticsTracker ----

    public static void log(String event) {
        track(null, event, "log");
    }

    public static void logEvent(String event) {
        track(null, event, "event");
    }

    public static void logEvent(@Nullable Context context, String event) {
        track(context, event, "event");
    }

    public static void logEventFor(@Nullable Context context, String event) {
        track(context, event, "event");
    }

    public static void logEventWithContext(@Nullable Context context, String event) {
        track(context, event, "event");
    }

    public static void logClick(@Nullable Context context, String event) {
        track(context, event, "click");
    }

    public static void logScreen(String screenName) {
        track(null, screenName, "screen");
    }

    public static void setScreenName(String screenName) {
        track(null, screenName, "screen");
    }

    public static void sendEvent(@Nullable Context context, String event) {
        track(context, event, "event");
    }

    public static void trackEvent(@Nullable Context context, String event) {
        track(context, event, "event");
    }

    public static void trackEvent(String event) {
        track(null, event, "event");
    }

    private static void track(@Nullable Context context, String event, String kind) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("kind", kind);
        AnalyticsTracker.trackEvent(event, properties, context);
    }

    // ---- flags ----

    /** A yes/no flag as the backend sends it: 1 yes, 0 no, -1 not set. */
    public enum YesNo {
        YES(1), NO(0), INVALID(-1);

        private final int value;

        YesNo(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // ---- users and session ----

    /** The kind of signed-in user; the backend names it ("TUTOR") and the app keeps the number. */
    public enum UserType {
        STUDENT(1), PARENT(2), TUTOR(3), GUEST(4);

        private final int value;

        UserType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The type with this number, or null for -1 and other unknown numbers. */
        @Nullable
        public static UserType getInstance(int value) {
            for (UserType type : values()) {
                if (type.value == value) return type;
            }
            return null;
        }

        /** The type the backend names ("TUTOR", "student"), or null for an unknown name. */
        @Nullable
        public static UserType fromName(@Nullable String name) {
            if (name == null) return null;
            for (UserType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) return type;
            }
            return null;
        }
    }

    /** The role a user signs in with; the numbers match UserType. */
    public enum UserRole {
        STUDENT(1), PARENT(2), TUTOR(3), GUEST(4);

        private final int value;

        UserRole(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Whether a session exists: signed out, signed in, or browsing as a guest. */
    public enum LoginMode {
        MODE_LOGGED_OUT(0), MODE_LOGGED_IN(1), MODE_GUEST(2);

        private final int type;

        LoginMode(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /** Which login ids the org asks a user to save: the mobile number, the email, or both. */
    public enum SaveUserInfoType {
        MOBILE(1), EMAIL(2), BOTH(3);

        private final int value;

        SaveUserInfoType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // ---- errors ----

    /** The error screens a failed call can lead to. */
    public enum ErrorType {
        SOMETHING_WENT_WRONG(1), UPDATE_MODE(2), INTERRUPTION(3), NO_INTERNET(4);

        private final int value;

        ErrorType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The maintenance messages the backend sends instead of data while it is being worked on. */
    public enum MaintenanceMode {
        UPDATE_MODE("UPDATE_MODE"), INTERRUPTION("INTERRUPTION");

        private final String value;

        MaintenanceMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // ---- notifications and chat ----

    /** The "type" a push notification carries; it decides which screen the tap opens. */
    public enum NotificationType {
        BATCH_ANNOUNCEMENT("BATCH_ANNOUNCEMENT"),
        BATCH_ATTENDANCE("BATCH_ATTENDANCE"),
        BATCH_REQUEST("BATCH_REQUEST"),
        BATCH_TEST("BATCH_TEST"),
        BATCH_TIMING("BATCH_TIMING"),
        CLASS_FEEDBACK("CLASS_FEEDBACK"),
        FEES_PAID_ONLINE("FEES_PAID_ONLINE"),
        HELP_SUPPORT("HELP_SUPPORT"),
        HELP_SUPPORT_CHAT("HELP_SUPPORT_CHAT"),
        NEW_MESSAGE("NEW_MESSAGE"),
        NEW_PUSH("NEW_PUSH"),
        OFFLINE_PAY("OFFLINE_PAY"),
        PREMIUM_EXPIRY_REMIND("PREMIUM_EXPIRY_REMIND"),
        RESOURCE_ADDED("RESOURCE_ADDED"),
        SMS_REMINDER("SMS_REMINDER"),
        TEST_MARKS("TEST_MARKS");

        private final String value;

        NotificationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The type with this value, or null when the notification carries another one. */
        @Nullable
        public static NotificationType getInstance(@Nullable String value) {
            for (NotificationType type : values()) {
                if (type.value.equals(value)) return type;
            }
            return null;
        }
    }

    /** The push types the chat service sends; the values share NotificationType's namespace. */
    public enum ChatNotificationType {
        NEW_MESSAGE("NEW_MESSAGE");

        private final String value;

        ChatNotificationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The home tab a chat notification opens, named as the home tabs are ("SCREEN_CHATS"). */
    public enum ChatTabs {
        CHATS("SCREEN_CHATS");

        private final String value;

        ChatTabs(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Whether a conversation is between two people or a group. */
    public enum ConversationType {
        ONE_2_ONE(1), GROUP(2);

        private final int value;

        ConversationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** What a group conversation was made for; a study group is source 8. */
    public enum ConversationSource {
        INDIVIDUAL(2), ONLINE_COURSE(5), STUDY_GROUP(8);

        private final int value;

        ConversationSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The kinds of chat socket message; compared ignoring case. */
    public enum SocketMessageType {
        ADD("add"), SEEN("seen"), DELETE("delete");

        private final String value;

        SocketMessageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // ---- home tabs: the backend names each tab's screen ("SCREEN_HOME"); the number is its menu id ----

    private static final String[] SCREEN_NAMES = {
            "SCREEN_HOME", "SCREEN_BATCHES", "SCREEN_TIMETABLE", "SCREEN_CHATS", "SCREEN_STORE",
            "SCREEN_STORE_OLD", "SCREEN_REPORTS", "SCREEN_REPORTS_TUTOR", "SCREEN_PROFILE", "SCREEN_GROW"
    };

    /** A home tab of the student home; getInstance maps a screen name or a menu id to it. */
    public enum HomeTab {
        HOME(1), BATCHES(2), TIMETABLE(3), CHATS(4), STORE(5), STORE_OLD(6), REPORTS(7),
        REPORTS_TUTOR(8), PROFILE(9), GROW(10), UNKNOWN(-1);

        private final int value;

        HomeTab(int value) {
            this.value = value;
        }

        /** The menu item id of this tab. */
        public int getValue() {
            return value;
        }

        /** The screen name the backend uses for this tab; empty for UNKNOWN. */
        public String getName() {
            return this == UNKNOWN ? "" : SCREEN_NAMES[ordinal()];
        }

        public static HomeTab getInstance(@Nullable String screen) {
            for (HomeTab tab : values()) {
                if (tab != UNKNOWN && tab.getName().equalsIgnoreCase(screen)) return tab;
            }
            return UNKNOWN;
        }

        public static HomeTab getInstance(int menuId) {
            for (HomeTab tab : values()) {
                if (tab.value == menuId) return tab;
            }
            return UNKNOWN;
        }
    }

    /** A home tab of the parent home; getInstance maps a screen name or a menu id to it. */
    public enum TabType {
        HOME(1), BATCHES(2), TIMETABLE(3), CHATS(4), STORE(5), STORE_OLD(6), REPORTS(7),
        REPORTS_TUTOR(8), PROFILE(9), GROW(10), UNKNOWN(-1);

        private final int value;

        TabType(int value) {
            this.value = value;
        }

        /** The menu item id of this tab. */
        public int getValue() {
            return value;
        }

        /** The screen name the backend uses for this tab; empty for UNKNOWN. */
        public String getName() {
            return this == UNKNOWN ? "" : SCREEN_NAMES[ordinal()];
        }

        public static TabType getInstance(@Nullable String screen) {
            for (TabType tab : values()) {
                if (tab != UNKNOWN && tab.getName().equalsIgnoreCase(screen)) return tab;
            }
            return UNKNOWN;
        }

        public static TabType getInstance(int menuId) {
            for (TabType tab : values()) {
                if (tab.value == menuId) return tab;
            }
            return UNKNOWN;
        }
    }

    /** A home tab of the tutor home; getInstance maps a screen name or a menu id to it. */
    public enum ScreenType {
        HOME(1), BATCHES(2), TIMETABLE(3), CHATS(4), STORE(5), STORE_OLD(6), REPORTS(7),
        REPORTS_TUTOR(8), PROFILE(9), GROW(10), UNKNOWN(-1);

        private final int value;

        ScreenType(int value) {
            this.value = value;
        }

        /** The menu item id of this tab. */
        public int getValue() {
            return value;
        }

        /** The screen name the backend uses for this tab; empty for UNKNOWN. */
        public String getName() {
            return this == UNKNOWN ? "" : SCREEN_NAMES[ordinal()];
        }

        public static ScreenType getInstance(@Nullable String screen) {
            for (ScreenType tab : values()) {
                if (tab != UNKNOWN && tab.getName().equalsIgnoreCase(screen)) return tab;
            }
            return UNKNOWN;
        }

        public static ScreenType getInstance(int menuId) {
            for (ScreenType tab : values()) {
                if (tab.value == menuId) return tab;
            }
            return UNKNOWN;
        }
    }

    /**
     * The home tabs by screen name (value "SCREEN_CHATS"), the name a notification or a link asks
     * for; getInstance gives the bottom-bar entry (TabType: menu id and name) for a name or an id.
     */
    public enum TabScreen {
        HOME, BATCHES, TIMETABLE, CHATS, STORE, STORE_OLD, REPORTS, REPORTS_TUTOR, PROFILE, GROW;

        /** The screen name, for example "SCREEN_CHATS". */
        public String getValue() {
            return SCREEN_NAMES[ordinal()];
        }

        public static TabType getInstance(@Nullable String screen) {
            return TabType.getInstance(screen);
        }

        public static TabType getInstance(int menuId) {
            return TabType.getInstance(menuId);
        }
    }

    /** The tabs of a course page as a link names them; each lists the names accepted for it. */
    public enum CourseTab {
        OVERVIEW("overview", "about", "details"),
        CONTENT("content", "contents", "videos", "materials"),
        LIVE("live", "live_classes", "liveclasses"),
        ANNOUNCEMENTS("announcements", "announcement", "notices"),
        UPDATES("updates", "update");

        private final List<String> value;

        CourseTab(String... names) {
            this.value = Collections.unmodifiableList(Arrays.asList(names));
        }

        /** The lower-case names of this tab. */
        public List<String> getValue() {
            return value;
        }

        /** The tab a link's name stands for, ignoring case, or null. */
        @Nullable
        public static CourseTab fromName(@Nullable String name) {
            if (name == null) return null;
            String key = name.trim().toLowerCase(Locale.ROOT);
            for (CourseTab tab : values()) {
                if (tab.value.contains(key)) return tab;
            }
            return null;
        }
    }

    /** The tabs a batch or course page can show; the backend sends them as tabType. */
    public enum BatchTab {
        OVERVIEW("OVERVIEW"), CONTENT("CONTENT"), LIVE("LIVE"), ANNOUNCEMENTS("ANNOUNCEMENTS"),
        STUDENTS("STUDENTS"), UPDATES("UPDATES");

        private final String value;

        BatchTab(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // ---- players and downloads ----

    /** What the home screens ask running players to do as the screen's lifecycle moves. */
    public enum PlayerAction {
        PLAYER_ACTION_PAUSE, PLAYER_ACTION_RESUME, PLAYER_ACTION_STOP
    }

    /** The download progress a web page is told about, as a number. */
    public enum DownloadState {
        DOWNLOAD_START(1), DOWNLOAD_IN_PROGRESS(2), DOWNLOAD_SUCCESS(3), DOWNLOAD_FAILED(4),
        DOWNLOAD_ALREADY_IN_PROGRESS(5), FILE_ALREADY_DOWNLOADED(6);

        private final int state;

        DownloadState(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }

    /** An attachment's upload state (isUploaded): 2 marks a failed upload. */
    public enum AttachmentUploadStatus {
        NOT_UPLOADED(0), UPLOADED(1), UPLOAD_FAILED(2);

        private final int value;

        AttachmentUploadStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The kind of a piece of course content. */
    public enum ContentType {
        VIDEO(1), DOCUMENT(2), IMAGE(3), AUDIO(4), LINK(5), TEST(6);

        private final int value;

        ContentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The events a subscriber's content viewing reports: a view with its duration, or a count. */
    public enum SubscriberEventType {
        VIEW(1), COUNT(2);

        private final int value;

        SubscriberEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // ---- tests ----

    /** The kind of a test. */
    public enum TestType {
        Offline(1), Online(2), Practice(3), TESTBOOK(4);

        private final int value;

        TestType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Who hosts an online test. */
    public enum OnlineTestType {
        CLP_CMS(1), PRO_PROFS(2), TB_CMS(3);

        private final int value;

        OnlineTestType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The screen a test web page asks to return to (PARAM_TEST_STATE). */
    public enum TestScreen {
        TEST_LISTING_SCREEN("TEST_LISTING_SCREEN");

        private final String value;

        TestScreen(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The states a test web page reports through its JavaScript bridge. */
    public enum TestState {
        STARTED("STARTED"), SUBMITTED("SUBMITTED"), QUIT("QUIT");

        private final String value;

        TestState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The answer kinds of a survey question. */
    public enum QuestionType {
        SINGLE_SELECT(1), MULTI_SELECT(2), TEXT(3);

        private final int value;

        QuestionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // ---- batches, courses and live classes ----

    /** What a live class or a link belongs to. */
    public enum EntityType {
        BATCH(1), COURSE(2), MULTIPLE_COURSE(3);

        private final int value;

        EntityType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Whether a live class list is for one course or a session across several; as EntityType. */
    public enum CourseType {
        SINGLE_COURSE(2), MULTIPLE_COURSE(3);

        private final int value;

        CourseType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The students of a batch a list shows: those in it, or those asking to join. */
    public enum StudentStatus {
        CURRENT("current"), REQUESTED("requested"), ARCHIVED("archived");

        private final String value;

        StudentStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** A weekday; dayNumber follows ISO 8601, Monday 1 to Sunday 7. */
    public enum WeekDay {
        MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6), SUNDAY(7);

        private final int dayNumber;

        WeekDay(int dayNumber) {
            this.dayNumber = dayNumber;
        }

        public int getDayNumber() {
            return dayNumber;
        }
    }

    /** The kinds of item the batch creation picker can add. */
    public enum AddOptionType {
        Subject, Course, Category, Faculty, Structure;

        /** The type's name as the picker's texts show it. */
        public String getValue() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** How a filter's options are picked: several (check) or one (radio). */
    public enum SelectionType {
        CHECK, RADIO
    }

    // ---- payments and fees ----

    /** The payment gateway code a cart names. */
    public enum Gateway {
        RAZORPAY("RAZORPAY"), TAZAPAY("TAZAPAY"), RAPIDPAY("RAPIDPAY");

        private final String value;

        Gateway(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The payment gateway code a cart names; the same codes as Gateway. */
    public enum PaymentGateway {
        RAZORPAY("RAZORPAY"), TAZAPAY("TAZAPAY"), RAPIDPAY("RAPIDPAY");

        private final String value;

        PaymentGateway(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** How tax applies to a fee record, with the label shown for it. */
    public enum TaxType {
        NO_TAX(0, "No tax"), FEES_INCLUDING_TAX(1, "Fees including tax"), FEES_EXCLUDING_TAX(2, "Fees excluding tax");

        private final int value;
        private final String name;

        TaxType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** The tax type with this number; an unknown number counts as no tax. */
        public static TaxType valueOfTax(int value) {
            for (TaxType type : values()) {
                if (type.value == value) return type;
            }
            return NO_TAX;
        }
    }

    // ---- enquiries, sharing and help ----

    /** The orders an enquiry list can be sorted in, with the label shown for each. */
    public enum SortType {
        RECENTLY_ADDED("recently_added", "Recently added"),
        LATEST_MODIFIED("latest_modified", "Latest modified"),
        FOLLOWUP_DATE_TIME("followup_date_time", "Follow-up date & time");

        private final String value;
        private final String name;

        SortType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        /** The key the enquiry list request sorts by. */
        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    /** The apps a share sheet offers; compared by name with the backend's share type. */
    public enum ShareType {
        WHATSAPP, FACEBOOK, TELEGRAM, LINKEDIN, TWITTER, MOREAPPS
    }

    /** The screens an org's help videos are made for (HelpVideoData.type). */
    public enum HelpVideoType {
        ENQUIRY("ENQUIRY"), FEES("FEES"), BATCH("BATCH"), TEST("TEST");

        private final String value;

        HelpVideoType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
