/*
 * Confirm-and-download dialog for an update package. onCreate sizes the window, inflates the
 * progress and alert views, then readIntentData checks the six required extras and derives
 * packagePath under the download directory, and showUpdateInfo renders the summary. Tapping yes
 * checks storage and network, sets updating and posts ExistingPackageChecker. onUpdate then works
 * out the resume offset and free space and starts PackageDownloadThread. Progress and status reach
 * UpdateMessageHandler as MSG_* messages on handler, and installApk hands the finished file to the
 * system installer. The updating flag, packagePath, extras and the app-wide updating flag on
 * ProtectEyesApp form the shared state, which resetDownloadState and stopDownload unwind.
 */
package com.netease.protecteyes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.log.Logger;
import com.netease.protecteyes.app.ProtectEyesApp;
import com.netease.protecteyes.update.CheckVersionService;
import com.netease.protecteyes.update.HttpDownloader;
import com.netease.protecteyes.update.ProgressInfo;
import com.netease.protecteyes.util.BrowserLauncher;
import com.netease.protecteyes.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PRISActivityUpdate extends BaseActivity implements View.OnClickListener {

    static String TAG = "UpdateConfirm";
    static boolean DEBUG = false;
    private static final String EXTRA_PLUGIN_NAME = "plugin_name";
    private static final String EXTRA_PLUGIN_VER = "plugin_ver";
    private static final String EXTRA_FORCE_UPDATE = "force_update";
    static final int NO_VALUE = -1;
    static final int MSG_INSTALL = 0;
    static final int MSG_SHOW_DIALOG = 1;
    static final int MSG_PROGRESS = 2;
    static final int MSG_ERROR = 3;
    static final int MSG_RESET = 4;
    static final int MSG_NEW_PROGRESS_INFO = 5;
    static boolean sIsUpdating = false;
    Bundle extras;
    String packagePath;
    boolean updating = false;
    String packageName = null;
    ProgressInfo progressInfo = null;
    private Context context = null;
    private Button yesButton;
    private Button noButton;
    private View progressView;
    private View alertView;
    private TextView percentText;
    private TextView alertMsgView;
    private ProgressBar progressBar;
    ProgressDialog progressDialog;
    NotificationManager notificationManager = null;
    private Thread downloadThread;

    /**
     * Every MSG_* message sent from this class, including those from the download thread through
     * sendHandlerMessage and sendDownloadCount, is processed by this UpdateMessageHandler built
     * with this activity.
     */
    Handler handler = new UpdateMessageHandler(this);

    /**
     * Called when user interface elements should be updated.
     */
    void sendHandlerMessage(final int percent, final int progress) {
        // Send msg to handler, updating UI.
        Message msg = handler.obtainMessage(MSG_PROGRESS, percent, progress);
        // Percent travels in arg1 and progress in arg2; sendDownloadCount uses the same
        // MSG_PROGRESS code with NO_VALUE in arg2, so the two senders differ only in arg2.
        handler.sendMessage(msg);
    }

    public static void start(Context context, Bundle bundle) {
        // FLAG_ACTIVITY_NEW_TASK is required when the caller is not an Activity context, such as a
        // service.
        Intent intent = new Intent(context, PRISActivityUpdate.class);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 启动当前 Activity 进行更新
     *
     * @param name    要更新的 pkg name
     * @param ver     要更新的 pkg ver.
     */
    public static void startUpdate(Context context, String name, int ver) {
        Intent intent;

        // Despite the doc comment, this starts CheckVersionService rather than this activity,
        // passing the force flag and the package name and version as extras.
        intent = new Intent(context, CheckVersionService.class);
        intent.putExtra(EXTRA_FORCE_UPDATE, true);
        intent.putExtra(EXTRA_PLUGIN_NAME, name);
        intent.putExtra(EXTRA_PLUGIN_VER, ver);

        context.startService(intent);
    }

    /**
     * Relies on the context and notificationManager fields that onCreate assigns, so it must not
     * be called earlier. The progress bar is indeterminate when info.getMax() is -1. Because
     * notify is keyed on info.getId() cast to int, repeated calls for the same ProgressInfo
     * replace one notification instead of stacking new ones.
     */
    void showDownloadNotification(ProgressInfo info) {
        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        notification.tickerText = getString(R.string.update_being_loading_text,
                context.getText(R.string.app_name));

        RemoteViews contentView = new RemoteViews(
                getPackageName(),
                R.layout.status_bar_ongoing_event_progress_bar);
        contentView.setTextViewText(R.id.title,
                context.getText(R.string.app_name));
        contentView.setProgressBar(R.id.progress_bar, info.getMax(), info.getProgress(), info
                .getMax() == -1);
        contentView.setTextViewText(R.id.progress_text, info.getProgressText());
        contentView.setImageViewResource(R.id.appIcon, R.drawable.ic_launcher);
        notification.contentView = contentView;

        final Intent intent = new Intent();

        intent.setClass(context, PRISActivityUpdate.class);

        notification.contentIntent = PendingIntent.getBroadcast(context, 0,
                intent, 0);
        notificationManager.notify((int) info.getId(), notification);
    }

    private void startDownload(String url, String path, String md5,
                               long existedSize, long totalSize) {
        // The app-wide updating flag is raised before the thread starts; stopDownload is the only
        // place here that lowers it.
        ProtectEyesApp.getInstance().setUpdating(true);

        // The thread receives existedSize and totalSize as worked out in onUpdate; downloadThread
        // is kept so stopDownload can interrupt it.
        downloadThread = new PackageDownloadThread(this, url, path, md5,
                existedSize, totalSize);
        downloadThread.start();
    }

    private boolean hasEnoughSpace(final long size) {
        File file = new File(Environment.getExternalStorageDirectory().getPath());
        StatFs sf = new StatFs(file.getPath());
        long blockSize = sf.getBlockSize();
        // Eight blocks are held back as a reserve, and the comparison is strict. For example, 1000
        // available blocks of 4096 bytes give (1000 − 8) × 4096 = 4,063,232 bytes, so a request of
        // exactly that size is refused. blockSize is a long, so the product is computed in long
        // arithmetic.
        long diskSize = (sf.getAvailableBlocks() - 8) * blockSize;
        return (diskSize > size);
    }

    private boolean isTouchOutside(Activity activity, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int slopBounds = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
        View decorView = activity.getWindow().getDecorView();
        // A point counts as outside only when it lies beyond the decor view by more than the
        // window touch slop; with a slop of 16 and a width of 600, x = −17 or 617 is outside, but
        // x = −16 is not.
        return (x < -slopBounds) || (y < -slopBounds)
                || (x > (decorView.getWidth() + slopBounds))
                || (y > (decorView.getHeight() + slopBounds));
    }

    boolean checkMd5(final String file, final String remoteMd5) {
        boolean ret = false;

        // Returns false for an empty path, a null remote hash or a missing file. The match is a
        // case-sensitive equals, so remoteMd5 must use the same letter case as
        // HttpDownloader.toHexString produces.
        if (!TextUtils.isEmpty(file) && null != remoteMd5) {
            FileInputStream fis = null;
            try {
                File packageFile = new File(file);
                fis = new FileInputStream(packageFile);
            } catch (FileNotFoundException e) {
                Logger.log(TAG, "file not exist at " + file);
                return ret;
            }

            final String computedMd5 = HttpDownloader.toHexString(HttpDownloader.computeMd5(fis));

            if (DEBUG) {
                Logger.log(TAG, "computed-md5==" + computedMd5);
            }

            ret = computedMd5.equals(remoteMd5);

            try {
                if (null != fis) {
                    fis.close();
                }
            } catch (IOException e) {
                Logger.logError(TAG, "failed to close file input stream of file " + file);
                e.printStackTrace();
            }
        }

        return ret;
    }

    final void setDialogMessage(int msgResid) {
        // A no-op until onCreateDialog has created progressDialog.
        if (null != progressDialog) {
            progressDialog.setMessage(getResources().getText(msgResid));
        }
    }

    /**
     * 显示正在更新的状态提示模式
     */
    final void showAlertView(int msgResid) {
        // Swaps the whole window content for alertView, so initViews must already have inflated
        // it.
        alertMsgView.setText(msgResid);
        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(alertView, lay);
    }

    private Dialog createErrorDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getText(messageId)).setPositiveButton(getResources().getText(android.R.string.yes), new ConfirmDialogListener(this));

        return builder.create();
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // Canonical paths resolve ".." segments and symbolic links before the prefix test.
            // Appending the separator stops a sibling such as "download2", or the directory
            // itself, from matching. For example, a name of "../x.apk" resolves outside "download"
            // and is rejected, and any IOException is also treated as outside.
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void disableFinishOnTouchOutside() {
        // setFinishOnTouchOutside exists only from HONEYCOMB on; onTouchEvent gives older versions
        // the same behaviour by consuming outside touches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);
        }
    }

    private void readIntentData() {
        extras = getIntent().getExtras();

        // All six keys must be present. finish() does not stop onCreate from going on to
        // showUpdateInfo, so extras is nulled here to make that method skip its work.
        if (null == extras
                || !extras.containsKey("location")
                || !extras.containsKey("size")
                || !extras.containsKey("name")
                || !extras.containsKey("md5")
                || !extras.containsKey("version")
                || !extras.containsKey("expv")) {
            ToastUtil.show(this, R.string.unable_to_fetch_new_package, Toast.LENGTH_LONG);
            extras = null;
            finish();
            return;
        }

        final String pkgName = extras.getString("name");
        packageName = pkgName;
        if (DEBUG) {
            Logger.log(TAG, "getData: pkgName == " + pkgName);
        }
        File sdCardDir = new File(HttpDownloader.ROOT_DIR);

        if (null == sdCardDir) {
            showDialog(R.string.no_sd_card_update_failed);
        } else {
            // The package lands at ROOT_DIR + "/download/" + name. Because matches tests the whole
            // string case-sensitively, "app" becomes "app.apk", "app.apk" is unchanged and
            // "app.APK" becomes "app.APK.apk".
            packagePath = sdCardDir.getPath() + "/download/" + pkgName;
            if (DEBUG) {
                Logger.log(TAG, "packagePath==" + packagePath);
            }
            if (!packagePath.matches(".*\\.apk")) {
                packagePath = packagePath + ".apk";
            }
            // A name that resolves outside the download directory leaves packagePath null, so
            // onUpdate would throw and installApk would only show a toast. That is why the
            // activity finishes here.
            if (!isInsideDirectory(new File(sdCardDir, "download"), new File(packagePath))) {
                packagePath = null;
                ToastUtil.show(this, R.string.unable_to_fetch_new_package, Toast.LENGTH_LONG);
                finish();
            }
        }
    }

    private void showUpdateInfo() {
        if (null != extras) {

            StringBuilder sb = new StringBuilder();
            sb
                    .append(getText(R.string.update_confirm_info_title))
                    .append("\n\n").append(
                    getText(R.string.version_number));
            String version = extras.getString("version");
            if (version != null) {
                // The version is cut at its first space and "." plus expv is appended; for example
                // "2.1 beta" with expv 5 and plain "2.1" both become "2.1.5".
                int index = version.indexOf(' ');
                if (index < 0) {
                    version = version
                            + '.'
                            + extras.getInt("expv");
                } else {
                    version = version.substring(
                            0, index)
                            + '.'
                            + extras.getInt("expv");
                }
                sb.append(version);
            }
            sb.append("\n\n").append(getText(R.string.size));

            // size arrives as a string of bytes; a non-numeric value makes Long.parseLong throw
            // NumberFormatException.
            String formatedSize = BrowserLauncher.formatSize(Long.parseLong(
                    extras.getString("size")));
            sb.append(formatedSize);

            // Each optional section (function, bugfix, others) is added only when its key is
            // present and its list is non-empty, and each item goes on its own line under the
            // section heading.
            if (extras.containsKey("function")) {
                ArrayList<String> function = extras
                        .getStringArrayList("function");
                if (function != null && function.size() > 0) {
                    sb.append("\n\n");
                    sb.append(getText(R.string.function));
                    for (String item : function) {
                        sb.append("\n").append(item);
                    }
                }
            }

            if (extras.containsKey("bugfix")) {
                ArrayList<String> bugfix = extras.getStringArrayList("bugfix");
                if (bugfix != null && bugfix.size() > 0) {
                    sb.append("\n\n");
                    sb.append(getText(R.string.bug_fix));
                    for (String item : bugfix) {
                        sb.append("\n").append(item);
                    }
                }
            }

            if (extras.containsKey("others")) {
                ArrayList<String> other = extras.getStringArrayList("others");
                if (other != null && other.size() > 0) {
                    sb.append("\n\n");
                    sb.append(getText(R.string.others));
                    for (String item : other) {
                        sb.append("\n").append(item);
                    }
                }
            }

            String message = sb.toString();
            ((TextView) findViewById(R.id.update_confirm_info)).setText(message);
        }
    }

    private void initViews() {
        noButton = (Button) findViewById(R.id.update_confirm_no);
        noButton.setOnClickListener(this);
        yesButton = (Button) findViewById(R.id.update_confirm_yes);
        yesButton.setOnClickListener(this);

        // 下载进度提示
        progressView = LayoutInflater.from(this).inflate(R.layout.ui_update_process, null, false);
        percentText = (TextView) progressView.findViewById(R.id.update_percent);
        progressBar = (ProgressBar) progressView.findViewById(R.id.update_processbar);

        // 提示更新信息
        alertView = LayoutInflater.from(this).inflate(R.layout.ui_update_alert, null, false);
        alertMsgView = (TextView) alertView.findViewById(R.id.alert_msg);
    }

    /**
     * 点击更新按钮后调用的方法
     */
    private void onConfirmUpdate() {
        // Guards against repeated taps; updating is cleared again only by resetDownloadState.
        if (updating) {
            return;
        }

        // 检查SD卡，如果没有SD卡则不能下载更新包。
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            showDialog(R.string.no_sd_card_update_failed);
        } else if (!HttpDownloader.isNetworkAvailable(this)) {
            showDialog(R.string.net_disconnected_retry_later);
        } else {
            // The "no" button stays disabled during the update until resetDownloadState re-enables
            // it.
            if (noButton != null) {
                noButton.setEnabled(false);
            }
            updating = true;
            checkExistingPackage();
        }
    }

    /**
     * Requires readIntentData to have produced a non-empty packagePath; otherwise it throws
     * RuntimeException. totalSize actually holds the current local file length. When that length
     * is at least the expected size, the file is deleted and the download restarts from zero.
     * Otherwise the partial file is kept and free space is checked only for the remainder. For
     * example, size "5000000" with 2,000,000 bytes on disk needs more than 3,000,000 free bytes
     * and resumes at 2,000,000.
     */
    final void onUpdate() {
        final String url = extras.getString("location");
        final String size = extras.getString("size");
        if (TextUtils.isEmpty(packagePath)) {
            throw new RuntimeException(
                    "packagePath is null or empty when calling onUpdate()!");
        }
        final File packageFile = new File(packagePath);
        long existedSize = 0;
        // 检查文件是否已完整下载，若已完整，则删除文件，重新下载。
        final long totalSize = packageFile.length();
        if (totalSize >= Long.valueOf(size)) {
            packageFile.delete();
        } else {
            // 检查SD卡的剩余空间，确保能够写入。
            // calculate long value "size - totalSize" before call hasEnoughSpace()
            if (!hasEnoughSpace(Long.valueOf(size) - totalSize)) {
                showDialog(R.string.sd_card_not_enough_space);
                return;
            }
            existedSize = packageFile.length();
        }
        if (DEBUG) {
            Logger.log(TAG,
                    "be about to update. Size of package to download is: "
                            + size
                            + ", old packet size is: " + existedSize);
        }
        final String md5 = extras.getString("md5");
        startDownload(url, packagePath, md5, existedSize,
                Long.valueOf(size));
    }

    private void checkExistingPackage() {
        if (DEBUG) {
            Logger.log(TAG, "checkExist: packagePath == " + packagePath);
        }

        // The check is posted rather than run inline, so it executes on handler's thread after the
        // current click handling returns.
        handler.post(new ExistingPackageChecker(this));
    }

    final void deleteDownloadedPackage() {
        // delete package
        if (!TextUtils.isEmpty(packagePath)) {
            (new File(packagePath)).delete();
        }
    }

    protected void setProgressPercent(int percent) {
        // Values of zero or below are ignored, so a 0 never resets the text or the bar.
        if (percent > 0) {
            percentText.setText(percent + "%");
            progressBar.setProgress(percent);
        }
    }

    protected void setDialogProgress(int progress) {
        // Ignored for non-positive counts and before the progress dialog has been created.
        if (progress > 0 && null != progressDialog) {
            progressDialog.setProgress(progress);
            if (DEBUG) {
                Logger.log(TAG, "set download dialog progress, count == " + progress);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_confirm_yes:
                onConfirmUpdate();
                break;
            case R.id.update_confirm_no:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so that, from HONEYCOMB on, an outside tap cannot dismiss the dialog-styled
        // activity.
        disableFinishOnTouchOutside();
        context = this;

        setContentView(R.layout.update_confirm_dialog);

        // modify window value
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window is 85% of the screen width; for example 1080 px gives 918 px.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
        getWindow().setAttributes(lp);

        // initViews and the notificationManager lookup run before readIntentData so every view and
        // service is ready if the later steps show a dialog or notification.
        initViews();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        readIntentData();
        showUpdateInfo();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // MSG_SHOW_DIALOG (1) and application string resource ids share one id space; app resource
        // ids are large values, so they do not collide with 1. Each listed string id gets an
        // AlertDialog showing that string, and any other id returns null.
        switch (id) {
            case MSG_SHOW_DIALOG:
                progressDialog = new UpdateProgressDialog(this, this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getText(R.string.start_connect));
                progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getResources().getText(R.string.no_text), new CancelClickListener(this));
                dialog = progressDialog;
                break;
            case R.string.no_sd_card_update_failed:
            case R.string.net_disconnected_retry_later:
            case R.string.download_fail_retry_later:
            case R.string.sd_card_not_enough_space:
            case R.string.sd_card_save_failed_as_stream_exceed:
            case R.string.sd_card_save_failed_install_cancel:
            case R.string.new_package_download_md5_error:
            case R.string.net_not_available_download_fail:
            case R.string.network_time_out:
                dialog = createErrorDialog(id);
                break;
        }// end switch
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts the download thread and lowers the app-wide flag when the activity is
        // destroyed.
        stopDownload();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During an update, back first stops the download, and the default handling still runs
        // afterwards.
        if (updating && KeyEvent.KEYCODE_BACK == keyCode) {
            stopDownload();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // A managed dialog is reused on later showDialog calls, so the field is reassigned and the
        // message reset to the connecting text each time it is shown.
        switch (id) {
            case MSG_SHOW_DIALOG:
                progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getText(R.string.start_connect));
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    final void resetDownloadState() {
        // Stops the thread, then clears updating and re-enables "no" so the user can confirm again
        // or leave.
        stopDownload();
        updating = false;
        noButton.setEnabled(true);
    }

    final void sendDownloadCount(int count) {
        // The count travels in arg1 and NO_VALUE marks arg2 as unused.
        Message msg = handler.obtainMessage(MSG_PROGRESS, count, NO_VALUE);
        handler.sendMessage(msg);
        if (DEBUG) {
            Logger.log(TAG, "send message to handler to update download dialog"
                    + ", count == " + count);
        }
    }

    final void stopDownload() {
        ProtectEyesApp.getInstance().setUpdating(false);
        if (downloadThread != null) {
            // interrupt only signals the thread, so it stops only where PackageDownloadThread
            // checks for interruption. The field keeps pointing at the old thread.
            downloadThread.interrupt();
        }
    }

    final void showProgressView() {
        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(progressView, lay);
    }

    final void installApk() {
        // A null path or a missing file both end with a toast and finish instead of an install
        // attempt.
        if (packagePath == null) {
            ToastUtil.show(this, R.string.no_new_package_in_sd_card_install_cancel, Toast.LENGTH_LONG);
            this.finish();
            return;
        }
        File file = new File(packagePath);
        if (!file.exists()) {
            ToastUtil.show(this, R.string.no_new_package_in_sd_card_install_cancel, Toast.LENGTH_LONG);
            this.finish();
            return;
        }
        Uri uri = Uri.parse("file://" + packagePath);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 在 API 11 以下，消费对话框之外区域的点击事件
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Below HONEYCOMB, an ACTION_DOWN outside the window is consumed so the dialog-styled
            // activity is not closed by outside taps.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && isTouchOutside(this, event)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
