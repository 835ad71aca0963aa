package com.caldevio.kada.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevio.KaDaApplication;
import com.caldevio.kada.R;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.mediaserver.MediaServer2;
import com.caldevio.kada.settings.Settings;
import com.caldevio.utils.FileUtils;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;

import de.greenrobot.event.EventBus;

/**
 * Asks before clearing the offline content. "Yes" cancels the downloads, removes the download
 * items and deletes the five cache folders behind a ClearCacheDialog, then posts
 * Settings.ClearCacheEvent and calls Callback.refresh(). "No" only closes the dialog.
 */
public class ClearCacheDialog2 extends BaseDialog {

    public interface Callback {
        void refresh();
    }

    private final Callback mCallback;
    private String mText;
    private TextView mTextView;

    public ClearCacheDialog2(Context context, Callback callback) {
        super(context, R.style.popup_dialog);
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_clear_cache2);
        initViews();
    }

    @Override
    void initViews() {
        mTextView = (TextView) findViewById(R.id.title);
        if (mText != null) {
            mTextView.setText(mText);
        }
        findViewById(R.id.btn_yes).setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                dismiss();
                clearCache();
            }
        });
        findViewById(R.id.btn_no).setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                dismiss();
            }
        });
    }

    /**
     * The message; it may be set before the dialog is first shown.
     */
    public void setText(String text) {
        mText = text;
        if (mTextView != null) {
            mTextView.setText(text);
        }
    }

    void clearCache() {
        // Downloads stop before their folders are deleted, so no task writes into a folder being
        // deleted.
        DownloadManager.getInstance().removeAllPendingTasks();
        DownloadManager.getInstance().removeAllItems();
        final ClearCacheDialog progress = new ClearCacheDialog(mContext);
        progress.show();
        new Thread() {
            @Override
            public void run() {
                FileUtils.deleteFolderFile(KaDaApplication.getImageCachePath(), false);
                FileUtils.deleteFolderFile(KaDaApplication.getBooksCachePath(), false);
                FileUtils.deleteFolderFile(KaDaApplication.getTmpCachePath(), false);
                FileUtils.deleteFolderFile(MediaServer2.getRootPath(), false);
                FileUtils.deleteFolderFile(KaDaApplication.getListenCachePath(), false);
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        EventBus.getDefault().post(new Settings.ClearCacheEvent());
                        Toast.makeText(mContext, "清理缓存成功", Toast.LENGTH_SHORT).show();
                        if (mCallback != null) {
                            mCallback.refresh();
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void start(Effectstype type) {
    }
}
