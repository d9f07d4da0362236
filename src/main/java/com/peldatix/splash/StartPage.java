/*
 * Shows a full-screen dialog over MainActivity that cannot be cancelled while a chain of startup
 * steps runs, then asks the activity to load its main page. show() starts the chain. Stale
 * installed-package entries are removed first, with a popup the user confirms when any were found.
 * Then, on a pool thread, come an optional used-channel check for activated devices, the client
 * config, the VCI bin file check, the local package install and the UI package install, each
 * started from the previous step's completion callback. Steps report progress and errors through
 * updatePageUi, which posts to a main-looper handler so views change only on the UI thread.
 */
package com.peldatix.splash;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;
import com.peldatix.R;
import com.peldatix.splash.biz.ClientConfigController;
import com.peldatix.splash.biz.LocalPackageInstaller;
import com.peldatix.splash.biz.UIPackageInstaller;
import com.peldatix.splash.biz.VciBinFileChecker;
import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ThreadPoolUtil;
import com.draronex.diagnostic.fwcom.io.CompressHelper;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.OnUnzipProgressListener;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStorage;

import java.io.File;
import java.util.Locale;

public class StartPage implements View.OnClickListener {

    /**
     * Activity that owns the dialog; it supplies strings and resources, receives loadMainPage and
     * forceFinish, and starts the Wi-Fi settings screen.
     */
    private MainActivity mContext;
    private AlertDialog mDialog;
    private View mContentView;
    /**
     * Stays in its layout state until the first progress message makes it visible.
     */
    private View mPageProgressContainer;
    private ProgressBar mPageProgress;
    private AppCompatTextView mPageTips;

    /**
     * One popup is shared by the error messages and the stale-package notice; every handler
     * message hides it before acting.
     */
    private View mPagePopup;
    private AppCompatTextView tvPopupContent;
    private Button btnPopupCancel;
    private Button btnPopupOK;

    /**
     * Null until startPageBiz runs, so nothing that reads the environment may run before show().
     */
    private DiagnosticApplication mDraroNexApp;

    /**
     * Step helpers are created on first use and reused when the chain is restarted from the popup;
     * hide() drops them.
     */
    private UsedChannelChecker mUsedChannelChecker;
    private ClientConfigController mClientConfigController;
    private VciBinFileChecker mVciBinFileChecker;
    private LocalPackageInstaller mLocalPackageInstaller;
    private UIPackageInstaller mUIPackageInstaller;

    /**
     * Codes 1 to 3 carry an Integer progress, code 5 an optional String, and codes 4 and 6 no
     * data.
     */
    private static final int LOCAL_PACKAGE_INSTALL = 1;
    private static final int UI_VERSION_UPGRADE = 2;
    private static final int UI_VERSION_UPGRADE_RESTORING = 3;
    private static final int LOADING_MAIN_PAGE = 4;
    private static final int USED_CHANNEL_CHECK_ERROR = 5;
    private static final int UI_INSTALL_ERROR = 6;

    /**
     * Bound to the main looper, so messages sent from pool threads or installer callbacks are
     * handled on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mPagePopup.setVisibility(View.INVISIBLE);
            switch (msg.what) {
                case LOCAL_PACKAGE_INSTALL:
                case UI_VERSION_UPGRADE:
                case UI_VERSION_UPGRADE_RESTORING:
                    // For these three codes obj must be an Integer. A value equal to the last one
                    // shown, with the same text, is skipped, so repeated progress reports do not
                    // redraw.
                    int progress = (int) msg.obj;
                    // The tag keeps the last progress shown, and the text is compared as well: 50
                    // under LOCAL_PACKAGE_INSTALL followed by 50 under UI_VERSION_UPGRADE gives a
                    // new text and is redrawn.
                    if (mPageProgress.getTag() != null && ((Integer) mPageProgress.getTag()).intValue() == progress
                            && getProgressText(msg.what, progress).contentEquals(mPageTips.getText())) {
                        break;
                    }
                    if (mPageProgressContainer.getVisibility() != View.VISIBLE) {
                        mPageProgressContainer.setVisibility(View.VISIBLE);
                    }
                    mPageProgress.setTag(progress);
                    mPageProgress.setProgress(progress);
                    mPageTips.setText(getProgressText(msg.what, progress));
                    break;
                // Only the progress bar and the tips are hidden; the dialog itself stays until
                // hide() is called.
                case LOADING_MAIN_PAGE:
                    if (mPageProgressContainer.getVisibility() != View.INVISIBLE) {
                        mPageProgressContainer.setVisibility(View.INVISIBLE);
                    }
                    if (mPageTips.getVisibility() != View.INVISIBLE) {
                        mPageTips.setVisibility(View.INVISIBLE);
                    }
                    break;
                case USED_CHANNEL_CHECK_ERROR:
                    // A non-null message is put into the channel-error text; null is shown as the
                    // network-unavailable text.
                    if (msg.obj != null) {
                        tvPopupContent.setText(mContext.getString(R.string.tips_start_page_check_used_channel_error, msg.obj.toString()));
                    } else {
                        tvPopupContent.setText(R.string.tips_start_page_network_unavailable);
                    }
                    mPagePopup.setVisibility(View.VISIBLE);
                    break;
                case UI_INSTALL_ERROR:
                    tvPopupContent.setText(R.string.tips_start_page_ui_install_error);
                    mPagePopup.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * At 100 or more the completed text, which has no number, is used; below that the number is
     * formatted in, e.g. 42 gives the install or upgrade text with 42. Both upgrade modes share
     * one completed text, and an unknown code yields an empty string.
     */
    private String getProgressText(int what, int progress) {
        String text = "";
        switch (what) {
            case LOCAL_PACKAGE_INSTALL:
                if (progress >= 100) {
                    text = mContext.getString(R.string.tips_start_page_local_package_install_completed);
                } else {
                    text = mContext.getString(R.string.tips_start_page_local_package_install, progress);
                }
                break;
            case UI_VERSION_UPGRADE:
                if (progress >= 100) {
                    text = mContext.getString(R.string.tips_start_page_ui_version_upgrade_completed);
                } else {
                    text = mContext.getString(R.string.tips_start_page_ui_version_upgrade, progress);
                }
                break;
            case UI_VERSION_UPGRADE_RESTORING:
                if (progress >= 100) {
                    text = mContext.getString(R.string.tips_start_page_ui_version_upgrade_completed);
                } else {
                    text = mContext.getString(R.string.tips_start_page_ui_version_upgrade_restoring, progress);
                }
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * Callers on any thread use this instead of touching views; data null sends an empty message,
     * which suits codes 4 and 6.
     */
    private void updatePageUi(int what, Object data) {
        if (mUIHandler == null) {
            return;
        }
        if (data == null) {
            mUIHandler.sendEmptyMessage(what);
        } else {
            Message msg = new Message();
            msg.what = what;
            msg.obj = data;
            mUIHandler.sendMessage(msg);
        }
    }

    /**
     * Builds the views but shows nothing yet; show() attaches them to the dialog window.
     */
    public StartPage(MainActivity context) {
        mContext = context;
        mDialog = new AlertDialog.Builder(mContext, R.style.StartPageDialog).create();
        mDialog.setCancelable(false);
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.layout_start_page, null);
        mPageProgressContainer = mContentView.findViewById(R.id.page_progress_container);
        mPageProgress = mContentView.findViewById(R.id.page_progress);
        mPageTips = mContentView.findViewById(R.id.tv_page_tips);
        mPagePopup = mContentView.findViewById(R.id.page_popup);
        tvPopupContent = mContentView.findViewById(R.id.tv_popup_content);
        btnPopupOK = mContentView.findViewById(R.id.btn_popup_ok);
        // showCheckInstalledPackageResult later replaces this OK listener, after which OK resumes
        // the chain instead of restarting it.
        btnPopupOK.setOnClickListener(this::onClick);
        btnPopupCancel = mContentView.findViewById(R.id.btn_popup_cancel);
        btnPopupCancel.setOnClickListener(this::onClick);
        mContentView.findViewById(R.id.btn_popup_exit).setOnClickListener(this::onClick);
        // The stored locale is applied before the first tip is set, so the tip and every later
        // string resolve in the user's language.
        updateConfigurationLocal();
        mPageTips.setText(R.string.tips_start_page_init);
        // The bottom spacer takes layout space only on F500-series devices and is GONE on all
        // others.
        mContentView.findViewById(R.id.bottom_interval_4_f500).setVisibility(DeviceCompat.isF500Series() ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps the profile culture to a locale: "xx-cn" gives simplified Chinese, "xx-hk" or "xx-tw"
     * traditional Chinese, and any other region keeps just the language, e.g. "de-AT" gives "de".
     * An empty culture leaves the locale unchanged.
     */
    private void updateConfigurationLocal() {
        String language = getProfileCulture();
        if (TextUtils.isEmpty(language)) {
            return;
        }
        Locale locale = null;
        // indexOf must be above 0, so a culture that starts with a hyphen, like "-cn", takes the
        // plain-language branch instead.
        if (language.indexOf("-") > 0) {
            String[] cultures = language.split("-");
            switch (cultures[1].toLowerCase(Locale.ENGLISH)) {
                case "cn":
                    locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case "hk":
                case "tw":
                    locale = Locale.TRADITIONAL_CHINESE;
                    break;
                default:
                    locale = new Locale(cultures[0].toLowerCase(Locale.ENGLISH));
                    break;
            }
        } else {
            locale = new Locale(language.toLowerCase(Locale.ENGLISH));
            // Only the exact lowercase "br" becomes Portuguese (Brazil), and only on API 21 and
            // later, where Locale.Builder exists.
            if (language.equals("br") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                locale = new Locale.Builder().setLanguage("pt").setRegion("BR").build();
            }
        }
        // The process default and the resource configuration are both changed, so later getString
        // calls use the new locale.
        Locale.setDefault(locale);
        Configuration configuration = mContext.getResources().getConfiguration();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        configuration.locale = locale;
        mContext.getResources().updateConfiguration(configuration, dm);
    }

    /**
     * mDraroNexApp is still null when the constructor calls this, so the stored profile is loaded
     * from disk instead.
     */
    private String getProfileCulture() {
        String culture = "";
        if (mDraroNexApp != null && mDraroNexApp.getEnvironment().getSettings().getUserProfile() != null) {
            culture = mDraroNexApp.getEnvironment().getSettings().getUserProfile().getCulture();
        } else {
            // When no stored profile is found, the empty culture makes updateConfigurationLocal
            // keep the current locale.
            ApplicationProfile profile = ApplicationProfileStorage.load(mContext, true);
            if (profile != null) {
                culture = profile.getUserProfile().getCulture();
            }
        }

        return culture;
    }

    public void show() {
        // Runs only while the dialog is not showing. After hide() mDialog is null, so this
        // instance cannot be shown again.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
            // The window content is set after show() so that it replaces the layout the alert
            // dialog installs when it is first shown.
            initPageWindow();
            startPageBiz();
        }
    }

    /**
     * The handler is not cleared, so messages already queued, such as the delayed
     * LOADING_MAIN_PAGE, still reach the views.
     */
    public void hide() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (mUsedChannelChecker != null) {
            mUsedChannelChecker = null;
        }
        if (mClientConfigController != null) {
            mClientConfigController = null;
        }
        if (mVciBinFileChecker != null) {
            mVciBinFileChecker = null;
        }
        if (mLocalPackageInstaller != null) {
            mLocalPackageInstaller = null;
        }
        if (mUIPackageInstaller != null) {
            mUIPackageInstaller = null;
        }
    }

    /**
     * Fills the screen with a transparent background. The flags assignment replaces every existing
     * window flag, and a dim amount of 0 keeps the screen behind from darkening.
     */
    private void initPageWindow() {
        Window window = mDialog.getWindow();
        window.setContentView(mContentView);
        window.setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.windowAnimations = R.style.StartPageAnim;
        window.setAttributes(layoutParams);
        window.setDimAmount(0.0f);
    }

    private void startPageBiz() {
        // The application is fetched here, before any step reads its environment; OK on the error
        // popup calls this again.
        mDraroNexApp = (DiagnosticApplication) this.mContext.getApplication();
        mDraroNexApp.getEnvironmentBuilder().setContext(mContext);
        startCheckInstalledPackage();
    }

    private void startCheckInstalledPackage() {
        try {
            String installedRoot = DiagnosticPackageFileManager.getInstalledPackageRoot(mContext);
            File rootDir = new File(installedRoot);
            if (rootDir.exists()) {
                // Entries whose names contain backslash paths are removed along with the package directory they name
                File[] packages = rootDir.listFiles(file -> {
                    // The match is on a literal backslash in the entry name, not on a path
                    // separator.
                    return file.getName().contains("Vehicles\\");
                });
                if (!ArrayUtil.isArrayNullOrEmpty(packages)) {
                    for (File packageFile : packages) {
                        String fileName = packageFile.getName();
                        boolean deleteResult = FileUtils.deleteFile(packageFile.getPath());
                        Log.d("StartPage", "File: " + packageFile.getPath() + ", Delete: " + deleteResult);
                        if (!TextUtils.isEmpty(fileName)) {
                            // The name is split on backslashes and its first three parts, joined
                            // with the platform separator, name the package directory, e.g.
                            // "Vehicles\Brand\Model\info" gives Vehicles/Brand/Model. With fewer
                            // than three parts only the entry itself is deleted.
                            String[] packageInfos = fileName.split("\\\\");
                            if (packageInfos.length >= 3) {
                                String packageName = packageInfos[0] + File.separator + packageInfos[1] + File.separator + packageInfos[2];
                                deleteResult = FileUtils.deleteDirectory(installedRoot + File.separator + packageName);
                                Log.d("StartPage", "Package: " + packageName + ", Delete: " + deleteResult);
                            }
                        }
                    }
                    // When anything matched, the chain waits on the popup until OK is pressed;
                    // otherwise it goes straight on to startCoreBiz.
                    showCheckInstalledPackageResult();
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure during cleanup is logged and startup continues, so this check never
            // blocks the chain.
            e.printStackTrace();
        }
        startCoreBiz();
    }

    /**
     * Each lookup is guarded. If the popup or the OK button is missing, the chain continues
     * without asking the user.
     */
    private void showCheckInstalledPackageResult() {
        if (mContentView != null && mContentView.findViewById(R.id.page_popup) != null) {
            mContentView.findViewById(R.id.page_popup).setVisibility(View.VISIBLE);
        } else {
            startCoreBiz();
            return;
        }
        if (mContentView != null && mContentView.findViewById(R.id.btn_popup_ok) != null) {
            mContentView.findViewById(R.id.btn_popup_ok).setOnClickListener((View view) -> {
                mContentView.findViewById(R.id.page_popup).setVisibility(View.INVISIBLE);
                startCoreBiz();
            });
            ((Button) mContentView.findViewById(R.id.btn_popup_ok)).setText(R.string.button_ok);
        } else {
            startCoreBiz();
            return;
        }
        if (mContentView != null && mContentView.findViewById(R.id.tv_popup_title) != null) {
            ((AppCompatTextView) mContentView.findViewById(R.id.tv_popup_title)).setText(R.string.title);
        }
        if (mContentView != null && mContentView.findViewById(R.id.tv_popup_content) != null) {
            ((AppCompatTextView) mContentView.findViewById(R.id.tv_popup_content)).setText(R.string.tips_start_page_check_package_tips);
        }
    }

    private void startCoreBiz() {
        // The activation check and every later step start on a pool thread, which is why they
        // reach the UI only through updatePageUi.
        ThreadPoolUtil.execute(() -> {
            boolean isActivated = DeviceCompat.isActivated(mContext);
            if (isActivated) {
                startCheckUsedChannelBiz();
            } else {
                startGetClientConfigBiz();
            }
        });
    }

    /**
     * An error stops the chain at the popup. From there OK reruns everything from startPageBiz,
     * Cancel opens Wi-Fi settings and Exit finishes the activity.
     */
    private void startCheckUsedChannelBiz() {
        if (mUsedChannelChecker == null) {
            mUsedChannelChecker = new UsedChannelChecker(mDraroNexApp.getEnvironment(), new UsedChannelChecker.OnUsedChannelCheckListener() {
                @Override
                public void onCheckStart() {
                }

                @Override
                public void onCheckCompleted() {
                    startGetClientConfigBiz();
                }

                @Override
                public void onCheckError(String msg) {
                    updatePageUi(USED_CHANNEL_CHECK_ERROR, msg);
                }
            });
        }
        mUsedChannelChecker.checkUsedChannel();
    }

    private void startGetClientConfigBiz() {
        if (mClientConfigController == null) {
            mClientConfigController = new ClientConfigController(mDraroNexApp.getEnvironment());
        }
        // Only onUnzipCompleted moves the chain forward; the progress, entry and error callbacks
        // do nothing here.
        mClientConfigController.getClientConfig(new CompressHelper.OnUnzipProgressListener() {
            @Override
            public void onUnzipProgress(int progress) {
            }

            @Override
            public void onUnzipEntryName(String entryName) {
            }

            @Override
            public void onUnzipCompleted() {
                startCheckVciBinFileBiz();
            }

            @Override
            public void onUnzipError() {
            }
        });
    }

    private void startCheckVciBinFileBiz() {
        if (mVciBinFileChecker == null) {
            mVciBinFileChecker = new VciBinFileChecker(mDraroNexApp.getEnvironment());
        }
        // As with the client config, only completion leads to the next step.
        mVciBinFileChecker.checkVciBinFile(new CompressHelper.OnUnzipProgressListener() {
            @Override
            public void onUnzipProgress(int progress) {
            }

            @Override
            public void onUnzipEntryName(String entryName) {
            }

            @Override
            public void onUnzipCompleted() {
                startInstallLocalPackageBiz();
            }

            @Override
            public void onUnzipError() {
            }
        });
    }

    private void startInstallLocalPackageBiz() {
        if (mLocalPackageInstaller == null) {
            mLocalPackageInstaller = new LocalPackageInstaller();
        }
        // This is the splash.biz installer, driven by a listener. Its progress is shown with the
        // local-package text, and completion starts the UI install in normal mode.
        mLocalPackageInstaller.installPackage(new OnUnzipProgressListener() {
            @Override
            public void onUnzipProgress(int progress) {
                updatePageUi(LOCAL_PACKAGE_INSTALL, progress);
            }

            @Override
            public void onUnzipEntryName(String entryName) {
            }

            @Override
            public void onUnzipCompleted() {
                startInstallUIBiz(false);
            }

            @Override
            public void onUnzipError() {
            }
        });
    }

    /**
     * The application context is created once, before the first UI install. An error starts one
     * more attempt in restoring mode, whose progress shows the restoring text; if that fails too,
     * the popup tells the user, whose OK starts the chain again.
     */
    private void startInstallUIBiz(final boolean restoring) {
        // The installer is kept, so the restoring retry reuses it, and the application context is
        // started only on this first creation.
        if (mUIPackageInstaller == null) {
            mUIPackageInstaller = new UIPackageInstaller(mDraroNexApp.getEnvironment());
            initApplicationContext();
        }
        mUIPackageInstaller.installLatestUI(restoring, new CompressHelper.OnUnzipProgressListener() {
            @Override
            public void onUnzipProgress(int progress) {
                // The mode selects the message code, so a retry shows the restoring text and the
                // same number redraws under the new text.
                updatePageUi(restoring ? UI_VERSION_UPGRADE_RESTORING : UI_VERSION_UPGRADE, progress);
            }

            @Override
            public void onUnzipEntryName(String entryName) {
            }

            @Override
            public void onUnzipCompleted() {
                Log.e("PluginCore", "onUnzipCompleted=====" + Thread.currentThread().getName());
                startLoadMainPageBiz();
            }

            @Override
            public void onUnzipError() {
                // Together with the first attempt this allows two tries per chain run; after the
                // restoring attempt fails, only the popup's OK starts a new run.
                if (restoring) {
                    updatePageUi(UI_INSTALL_ERROR, null);
                } else {
                    startInstallUIBiz(true);
                }
            }
        });
    }

    private void initApplicationContext() {
        // The static null check keeps a single ApplicationContext across restarts and StartPage
        // instances. It is started before VCI detection is asked to begin.
        if (DiagnosticApplicationPlugin.applicationContext == null) {
            Log.d("PluginCore", "initApplicationContext>>>>>>>>>>>>>>>>>>>");
            DiagnosticApplicationPlugin.applicationContext = new ApplicationContext(mDraroNexApp.getEnvironmentBuilder());
            DiagnosticApplicationPlugin.applicationContext.start();
            DiagnosticApplicationPlugin.applicationContext.getLegacyVCIDetector().startDetectImmediately(1500);
        }
    }

    /**
     * The main page is loaded at once, and one second later the progress bar and tips are hidden
     * through the handler.
     */
    private void startLoadMainPageBiz() {
        if (mContext != null) {
            mContext.loadMainPage();
            if (mUIHandler == null) {
                return;
            }
            mUIHandler.sendEmptyMessageDelayed(LOADING_MAIN_PAGE, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        // OK reaches this switch only while this class is still its listener. It restarts the
        // whole chain, including the stale-package check. Cancel leaves the popup open so OK can
        // be pressed on return from Wi-Fi settings.
        switch (v.getId()) {
            case R.id.btn_popup_exit:
                mContext.forceFinish();
                break;
            case R.id.btn_popup_ok:
                mPagePopup.setVisibility(View.INVISIBLE);
                startPageBiz();
                break;
            case R.id.btn_popup_cancel:
                mContext.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                break;
        }
    }
}
