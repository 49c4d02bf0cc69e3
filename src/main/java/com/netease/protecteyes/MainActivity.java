/*
 * Main screen: onCreate restores the saved seek bar position from BootStartSettings, wires the
 * close-area views and a conditional prompt banner, then starts ScreenService, CheckVersionService
 * and the StartupHelper sequence. Clicks on the banner, its close icon and the "more" icon come to
 * onClick, which opens a settings popup built fresh by showSettingPopup. The popup's item views
 * are kept in package-visible fields and routed to the shared clickListener rather than to this
 * class. The three helper listeners are built at field initialisation with this activity, so they
 * exist before onCreate runs and are shared by every popup built afterwards.
 */
package com.netease.protecteyes;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.he.StartupHelper;

import com.netease.protecteyes.settings.BootStartSettings;
import com.netease.protecteyes.service.ScreenService;
import com.netease.protecteyes.update.CheckVersionService;
import com.netease.protecteyes.util.BrowserLauncher;
import com.netease.protecteyes.util.MiuiUtil;
import com.netease.protecteyes.view.CloseListener;
import com.netease.protecteyes.view.HelpForClickCloseView;
import com.umeng.example.analytics.MyUm;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    View mainLayout;
    SeekBar seekBar;
    ImageView bootCheckImage;
    View bootLayout;
    View updateLayout;
    View miuiPromptItemLayout;
    View exitLayout;
    View goodWayLayout;
    PopupWindow settingPopup;
    View miuiPromptLayout;
    /**
     * Created once per activity instance and attached in onCreate, so the helper receives every
     * change to the bar, including the one made when the saved progress is restored.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarListener(this);
    /**
     * One listener instance serves every item in every popup built by showSettingPopup; onClick in
     * this class handles only the views registered with this.
     */
    View.OnClickListener clickListener = new MainActivityClickListener(this);
    CloseListener closeListener = new CloseHelper(this);

    /**
     * Builds a new popup only when none exists yet or the previous one is no longer showing, so
     * repeated taps on the "more" icon while it is open do nothing. Each build re-inflates the
     * layout and rereads BootStartSettings, so the checkbox and the new-version badge reflect
     * stored state at the moment the popup opens.
     */
    private void showSettingPopup() {
        if (settingPopup == null || !settingPopup.isShowing()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int win_width = wm.getDefaultDisplay().getWidth();
            // The popup is as wide as the screen minus the margin on both sides; for example a
            // 1080 px display with a 24 px margin gives 1080 − 48 = 1032 px.
            win_width -= getResources().getDimensionPixelSize(R.dimen.setting_left_and_right_margin) * 2;
            settingPopup = new PopupWindow(this);
            settingPopup.setWidth(win_width);
            settingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = layoutInflater.inflate(R.layout.setting, null);
            settingPopup.setContentView(v);

            boolean bStart = BootStartSettings.isBootStartEnabled(this);
            bootCheckImage = (ImageView) v.findViewById(R.id.imageView_boot_completed_start_check);
            if (bStart) {
                bootCheckImage.setImageResource(R.drawable.eyes_popupview_checkbox_select);
            } else {
                bootCheckImage.setImageResource(R.drawable.eyes_popupview_checkbox_normal);
            }

            bootLayout = v.findViewById(R.id.linearLayout_boot_completed_start);
            bootLayout.setOnClickListener(clickListener);
            updateLayout = v.findViewById(R.id.linearLayout_check_update);
            updateLayout.setOnClickListener(clickListener);
            ImageView v_newversion = (ImageView) v.findViewById(R.id.imageView_new_version);
            // A null result hides the badge; otherwise element 0 and element 1 parsed as an int go
            // to BrowserLauncher.isNewVersion, and a non-numeric element 1 throws
            // NumberFormatException from parseInt.
            String[] newVersionInfo = BootStartSettings.getNewVersionInfo(this);
            if (newVersionInfo == null) {
                v_newversion.setVisibility(View.GONE);
            } else if (BrowserLauncher.isNewVersion(newVersionInfo[0], Integer.parseInt(newVersionInfo[1]))) {
                v_newversion.setVisibility(View.VISIBLE);
            } else {
                v_newversion.setVisibility(View.GONE);
            }

            miuiPromptItemLayout = v.findViewById(R.id.linearLayout_mi_ui_prompt_in_set);
            View line = v.findViewById(R.id.view_line_mi_ui_prompt);
            // The item and its separator line are shown or hidden together, and the item receives
            // a click listener only when it is visible.
            if (MiuiUtil.isMiui()) {
                miuiPromptItemLayout.setOnClickListener(clickListener);
                miuiPromptItemLayout.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
            } else {
                miuiPromptItemLayout.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
            }
            goodWayLayout = v.findViewById(R.id.linearLayout_good_way_for_protect_eyes);
            goodWayLayout.setOnClickListener(clickListener);
            exitLayout = v.findViewById(R.id.linearLayout_exit);
            exitLayout.setOnClickListener(clickListener);
            // A non-null background together with setFocusable(true) lets the PopupWindow take
            // focus and be dismissed by the back key or a touch outside it.
            settingPopup.setBackgroundDrawable(new BitmapDrawable());
            settingPopup.setFocusable(true);
            settingPopup.setOnDismissListener(new DismissListener(this));
            // Anchored to mainLayout, which onCreate assigns, so this must not run before onCreate
            // has set the content view.
            settingPopup.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_more:
                showSettingPopup();
                break;
            case R.id.linearLayout_mi_ui_prompt:
                // On KITKAT and later, a non-empty "ro.miui.ui.version.name" property opens the
                // system app-details screen for this package, and the inner break skips the help
                // page. In every other case control falls through to BrowserLauncher.openUrl.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String conf_str = BrowserLauncher.getSystemProperty("ro.miui.ui.version.name");
                    if (!TextUtils.isEmpty(conf_str)) {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        break;
                    }
                }
                BrowserLauncher.openUrl(this, "http://help.example/special/easyeye_miui.html");
                break;
            case R.id.imageView_close_prompt:
                // Hides the banner at once and stores false through setShowMiuiPrompt so the
                // choice is kept beyond this screen.
                miuiPromptLayout.setVisibility(View.GONE);
                BootStartSettings.setShowMiuiPrompt(this, false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyUm.ac(this);
        // requestWindowFeature must be called before setContentView; the platform throws if a
        // window feature is requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main1);
        mainLayout = findViewById(R.id.relativeLayout_main);
        int progress = BootStartSettings.getProgress(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The listener is attached before setProgress, so restoring the saved value also reaches
        // it (with fromUser false) whenever that value differs from the bar's current one.
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setProgress(progress);
        ImageView setting = (ImageView) findViewById(R.id.imageView_more);
        setting.setOnClickListener(this);
        ImageView close = (ImageView) findViewById(R.id.imageView_close_prompt);
        close.setOnClickListener(this);
        miuiPromptLayout = findViewById(R.id.linearLayout_mi_ui_prompt);
        // The banner appears only when both MiuiUtil.isMiui() and the stored flag allow it; its
        // text is chosen by the same KITKAT and system-property test that onClick uses to pick its
        // target.
        if (MiuiUtil.isMiui() && BootStartSettings.shouldShowMiuiPrompt(this)) {
            miuiPromptLayout.setVisibility(View.VISIBLE);
            miuiPromptLayout.setOnClickListener(this);
            TextView content = (TextView) findViewById(R.id.textView_mi_ui_prompt);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String conf_str = BrowserLauncher.getSystemProperty("ro.miui.ui.version.name");
                if (!TextUtils.isEmpty(conf_str)) {
                    content.setText(R.string.miui_user_need_open_float_window);
                } else {
                    content.setText(R.string.how_to_use_it_for_mi_ui_user);
                }
            } else {
                content.setText(R.string.how_to_use_it_for_mi_ui_user);
            }
        } else {
            miuiPromptLayout.setVisibility(View.GONE);
        }
        HelpForClickCloseView topView = (HelpForClickCloseView) findViewById(R.id.helpForCloseView_top);
        HelpForClickCloseView leftView = (HelpForClickCloseView) findViewById(R.id.helpForCloseView_left);
        HelpForClickCloseView rightView = (HelpForClickCloseView) findViewById(R.id.helpForCloseView_right);
        HelpForClickCloseView bottomView = (HelpForClickCloseView) findViewById(R.id.helpForCloseView_bottom);
        // All four edge views share one closeListener, so a close from any edge takes the same
        // path.
        topView.setCloseListener(closeListener);
        leftView.setCloseListener(closeListener);
        rightView.setCloseListener(closeListener);
        bottomView.setCloseListener(closeListener);
        // These services and the StartupHelper calls run on every creation of the activity,
        // including re-creation after a configuration change; the StartupHelper calls run in the
        // order init, register, start.
        ScreenService.startWithUpdate(this, true);
        CheckVersionService.start(this, false);
        StartupHelper.init(this);
        StartupHelper.register(this);
        StartupHelper.start(this);
    }
}
