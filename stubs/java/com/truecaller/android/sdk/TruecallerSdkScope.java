// Stand-in for the Truecaller SDK, which is not served: only the members the app calls.
package com.truecaller.android.sdk;

import android.content.Context;

/** The options the app sets up once: the callback plus a few display flags, kept as given. */
public class TruecallerSdkScope {
    final Context context;
    final ITrueCallback callback;
    /**
     * Only the callback is read, by TruecallerSDK.getUserProfile; these display options are stored
     * and never read in this stub, so no consent screen is drawn, unlike the Truecaller SDK, which
     * shows its own consent screen styled by them.
     */
    final int consentMode;
    final int loginTextPrefix;
    final int loginTextSuffix;
    final int ctaTextPrefix;
    final int buttonShapeOptions;
    final int footerType;
    final int consentTitleOption;
    final int sdkOptions;

    private TruecallerSdkScope(Builder b) {
        context = b.context;
        callback = b.callback;
        consentMode = b.consentMode;
        loginTextPrefix = b.loginTextPrefix;
        loginTextSuffix = b.loginTextSuffix;
        ctaTextPrefix = b.ctaTextPrefix;
        buttonShapeOptions = b.buttonShapeOptions;
        footerType = b.footerType;
        consentTitleOption = b.consentTitleOption;
        sdkOptions = b.sdkOptions;
    }

    public static class Builder {
        private final Context context;
        private final ITrueCallback callback;
        private int consentMode;
        private int loginTextPrefix;
        private int loginTextSuffix;
        private int ctaTextPrefix;
        private int buttonShapeOptions;
        private int footerType;
        private int consentTitleOption;
        private int sdkOptions;

        public Builder(Context context, ITrueCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        public Builder consentMode(int value) {
            consentMode = value;
            return this;
        }

        public Builder loginTextPrefix(int value) {
            loginTextPrefix = value;
            return this;
        }

        public Builder loginTextSuffix(int value) {
            loginTextSuffix = value;
            return this;
        }

        public Builder ctaTextPrefix(int value) {
            ctaTextPrefix = value;
            return this;
        }

        public Builder buttonShapeOptions(int value) {
            buttonShapeOptions = value;
            return this;
        }

        public Builder footerType(int value) {
            footerType = value;
            return this;
        }

        public Builder consentTitleOption(int value) {
            consentTitleOption = value;
            return this;
        }

        public Builder sdkOptions(int value) {
            sdkOptions = value;
            return this;
        }

        public TruecallerSdkScope build() {
            return new TruecallerSdkScope(this);
        }
    }
}
