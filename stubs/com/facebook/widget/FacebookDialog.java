/*
 * Stand-in for the Facebook SDK (see com.facebook.Session): the share dialog, presented by the app
 * on the device that answers the SHARE_ACTION intent. That app gets the post's name, link and
 * description as extras and gives back the completion gesture ("post", with the post's id, or
 * "cancel"), or an error.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {
    public static final String SHARE_ACTION = "com.facebook.stub.SHARE_DIALOG";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String RESULT_COMPLETION_GESTURE = "completionGesture";
    public static final String RESULT_POST_ID = "postId";
    public static final String RESULT_ERROR = "error";
    private static final int REQUEST_CODE = 64206;

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    private final Activity activity;
    private final Intent intent;

    private FacebookDialog(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * This stub ignores the features argument and returns true whenever some activity answers
     * SHARE_ACTION. The SDK instead checks whether the installed Facebook app supports the
     * requested features.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return !context.getPackageManager().queryIntentActivities(new Intent(SHARE_ACTION), 0).isEmpty();
    }

    public PendingCall present() {
        activity.startActivityForResult(intent, REQUEST_CODE);
        return new PendingCall(REQUEST_CODE);
    }

    public static String getNativeDialogCompletionGesture(Bundle result) {
        return result.getString(RESULT_COMPLETION_GESTURE);
    }

    public static String getNativeDialogPostId(Bundle result) {
        return result.getString(RESULT_POST_ID);
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private final Intent intent = new Intent(SHARE_ACTION);

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setName(String name) {
            intent.putExtra(EXTRA_NAME, name);
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            intent.putExtra(EXTRA_LINK, link);
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            intent.putExtra(EXTRA_DESCRIPTION, description);
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(activity, intent);
        }
    }

    public static class PendingCall {
        private final int requestCode;

        public PendingCall(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }
}
