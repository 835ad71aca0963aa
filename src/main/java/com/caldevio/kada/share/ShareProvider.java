package com.caldevio.kada.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caldevio.kada.R;

/**
 * Shares what the parent-channel page hands over (JsBridgeController.share) through Android's
 * share sheet: an ACTION_SEND text with the title as subject and title, content and link as text.
 */
public class ShareProvider {

    public interface Listener {
        void onComplete(boolean success);
    }

    /**
     * The page's share JSON: {"title":..,"content":..,"url":..,"imageUrl":..}. The share sheet
     * sends text only, so imageUrl is sent as a link when there is no url.
     */
    public static class JsBridgeShareVO {
        private String title;
        private String content;
        private String url;
        private String imageUrl;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getUrl() {
            return url;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * Opens the chooser on the main thread. The listener hears true once the chooser is shown (the
     * system does not report whether the user went on to share), and false when there is nothing to
     * share or no app can take it. It is called after this method returns, because the bridge
     * registers the "JsBridgeShare" answer token only after share() returns.
     */
    public static void share(final Activity activity, final JsBridgeShareVO shareVO, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean success = startChooser(activity, shareVO);
                if (listener != null) {
                    listener.onComplete(success);
                }
            }
        });
    }

    static boolean startChooser(Activity activity, JsBridgeShareVO shareVO) {
        boolean success = false;
        if (activity != null && shareVO != null) {
            String link = !TextUtils.isEmpty(shareVO.getUrl()) ? shareVO.getUrl() : shareVO.getImageUrl();
            StringBuilder text = new StringBuilder();
            for (String part : new String[]{shareVO.getTitle(), shareVO.getContent(), link}) {
                if (!TextUtils.isEmpty(part)) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(part);
                }
            }
            if (text.length() > 0) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (!TextUtils.isEmpty(shareVO.getTitle())) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, shareVO.getTitle());
                }
                intent.putExtra(Intent.EXTRA_TEXT, text.toString());
                try {
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title_default)));
                    success = true;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }
}
