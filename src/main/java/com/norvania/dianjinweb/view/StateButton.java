/*
 * A tappable right-hand column that shows an icon and a short label and turns taps into download
 * actions. In NORMAL mode the look and the action follow the bound app's download state:
 * bindAppInfo copies that state's label, icon and clickability, and a tap starts, pauses or
 * installs through DownloadController. setButtonState can override this with CANCEL or DELETE,
 * which fix the label and icon and make a tap remove the task; setting NORMAL hands control back
 * to the app state. An outer listener, if set, runs after the button's own action.
 */
package com.norvania.dianjinweb.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvania.dianjinweb.core.AppDownloadInfo;
import com.norvania.dianjinweb.core.DensityUtil;
import com.norvania.dianjinweb.core.DownloadController;
import com.norvania.dianjinweb.core.DrawableLoader;
import com.norvania.dianjinweb.core.ServiceLocator;
import com.norvania.dianjinweb.core.ThemeColors;

public class StateButton extends LinearLayout {

    private ImageView iconView;
    private TextView labelView;

    /**
     * Last app bound; the click handler and setButtonState(NORMAL) read it, so bindAppInfo must
     * run before either.
     */
    private AppDownloadInfo appInfo = null;

    /**
     * Override mode; while it is not NORMAL, bindAppInfo only records the app and leaves the label
     * and icon alone.
     */
    private ButtonState state = ButtonState.NORMAL;

    private OnClickListener outerOnClickListener = null;

    /**
     * stateName and drawableRes give the fixed label and icon file of an override; NORMAL's are
     * empty because setButtonState never shows them.
     */
    public enum ButtonState {
        NORMAL(0, "", ""),
        CANCEL(1, "取消", "btn_cancel.png"),
        DELETE(2, "删除", "btn_cancel.png");

        public int code;
        public String stateName;
        public String drawableRes;

        ButtonState(int code, String stateName, String drawableRes) {
            this.code = code;
            this.stateName = stateName;
            this.drawableRes = drawableRes;
        }
    }

    public StateButton(Context context) {
        super(context);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.BOTTOM);

        View line = new View(context);
        // A 1px vertical border on the button's left side, inset 20 raw pixels top and bottom, not
        // dp.
        LinearLayout.LayoutParams lineParams = new LayoutParams(1, LayoutParams.MATCH_PARENT);
        lineParams.bottomMargin = 20;
        lineParams.topMargin = 20;
        line.setBackgroundColor(ThemeColors.Palette.borderColor);
        line.setLayoutParams(lineParams);
        addView(line);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        iconView = new ImageView(context);
        LinearLayout.LayoutParams iParams = new LayoutParams(DensityUtil.dpToPx(getContext(), 20),
                DensityUtil.dpToPx(getContext(), 20));
        iParams.topMargin = DensityUtil.dpToPx(getContext(), 16);
        iconView.setLayoutParams(iParams);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);

        labelView = new TextView(context);
        labelView.setTextSize(12);
        labelView.setTextColor(ThemeColors.Palette.textSecondaryColor);
        // The fixed 56dp label width keeps the button the same width whatever the label text.
        LinearLayout.LayoutParams lParams = new LayoutParams(DensityUtil.dpToPx(getContext(), 56),
                LayoutParams.WRAP_CONTENT);
        lParams.topMargin = DensityUtil.dpToPx(getContext(), 4);
        lParams.bottomMargin = DensityUtil.dpToPx(getContext(), 8);
        labelView.setGravity(Gravity.CENTER);
        labelView.setLayoutParams(lParams);

        buttonLayout.addView(iconView);
        buttonLayout.addView(labelView);

        addView(buttonLayout);

        // Callers add behaviour through setOuterOnClickListener; replacing this listener would
        // drop the download actions.
        setOnClickListener(createClickListener());
    }

    public void setOuterOnClickListener(OnClickListener onClickListener) {
        this.outerOnClickListener = onClickListener;
    }

    /**
     * Refreshes the look only in NORMAL mode and only when the label text differs, so repeated
     * calls during a download do not reload the icon. The app is stored in every mode.
     */
    public void bindAppInfo(AppDownloadInfo appInfo) {
        if (state == ButtonState.NORMAL && (
                !TextUtils.equals(labelView.getText(), appInfo.state.stateLabel))) {
            labelView.setText(appInfo.state.stateLabel);
            iconView.setImageDrawable(DrawableLoader.loadDrawable(getContext(),
                    ServiceLocator.getSdkCore().getTheme(),
                    appInfo.state.drawableRes));
            // In NORMAL mode a state marked not clickable makes taps do nothing.
            setClickable(appInfo.state.clickable);
        }
        this.appInfo = appInfo;
    }

    public ButtonState getState() {
        return state;
    }

    public AppDownloadInfo getAppInfo() {
        return appInfo;
    }

    /**
     * An override always makes the button clickable, so CANCEL or DELETE can be tapped whatever
     * the app state; NORMAL needs a bound app, since it rebinds the stored one.
     */
    public void setButtonState(ButtonState state) {
        this.state = state;
        if (this.state == ButtonState.NORMAL) {
            // The label still shows the override text at this point, so the text test in
            // bindAppInfo passes and the app state's label and icon are restored.
            bindAppInfo(appInfo);
        } else {
            labelView.setText(this.state.stateName);
            iconView.setImageDrawable(DrawableLoader.loadDrawable(getContext(),
                    ServiceLocator.getSdkCore().getTheme(),
                    this.state.drawableRes));
            setClickable(true);
        }
    }

    private OnClickListener createClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two-level dispatch: the override mode picks the action first, and only NORMAL
                // looks at the app's own state.
                switch (state) {
                    case NORMAL: //按钮正常，点击动作跟APP状态走
                        switch (appInfo.state) {
                            case DISPLAY: //未下载
                            case PAUSE: //暂停
                            case FAILED: //失败
                            case UPDATEABLE: //可更新
                                DownloadController.getInstance().startDownload(getContext(),
                                        appInfo);
                                // Rebinds after the call so the label reflects appInfo.state as it
                                // stands once the controller returns.
                                bindAppInfo(appInfo);
                                break;
                            case DOWNLOADING: //下载中
                                DownloadController.getInstance().pauseDownload(getContext(),
                                        appInfo);
                                bindAppInfo(appInfo);
                                break;
                            // No rebind here, so the label stays until the next bindAppInfo call.
                            case COMPLETED: //完成
                                DownloadController.getInstance().installApk(getContext(),
                                        appInfo);
                                break;
                            default:
                                break;
                        }
                        break;
                    case CANCEL: //取消
                        // CANCEL and DELETE both remove the task and differ only in the third
                        // argument: true here, false for DELETE.
                        DownloadController.getInstance().removeTask(getContext(),
                                appInfo, true);
                        break;
                    case DELETE: //删除
                        DownloadController.getInstance().removeTask(getContext(),
                                appInfo, false);
                        break;
                    default:
                        break;
                }
                // Runs after the built-in action in every mode, including states that take no
                // action.
                if (outerOnClickListener != null) {
                    outerOnClickListener.onClick(v);
                }
            }
        };
    }
}
