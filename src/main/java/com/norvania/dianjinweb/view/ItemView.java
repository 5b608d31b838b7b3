/*
 * Builds one list row in code: an icon on the left, a StateButton pinned to the right, and between
 * them a name, a progress bar and two small message lines. setUpView fills the row for one of two
 * row kinds, and updateState refreshes only the progress and message texts while a download runs.
 * A row can be reused by calling resetViews and then setUpView again. The middle block is placed
 * between the icon and the button through the ids 10001 and 10002, so those ids tie the helper
 * methods together. Every AppDownloadInfo passed in is also handed to the state button, which
 * keeps its label in step with the row.
 */
package com.norvania.dianjinweb.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvania.dianjinweb.core.AppDownloadInfo;
import com.norvania.dianjinweb.core.AppUtils;
import com.norvania.dianjinweb.core.DensityUtil;
import com.norvania.dianjinweb.core.ButtonState;
import com.norvania.dianjinweb.core.DrawableLoader;
import com.norvania.dianjinweb.core.DrawableUtils;
import com.norvania.dianjinweb.core.ImageLoader;
import com.norvania.dianjinweb.core.NinePatchUtils;
import com.norvania.dianjinweb.core.ServiceLocator;
import com.norvania.dianjinweb.core.ThemeColors;

public class ItemView extends LinearLayout {

    private ImageView iconView;
    private StateButton stateButton;
    private TextView nameTextView;
    private CustomProgressBar progressBar;
    private TextView appMsgTextView;
    private TextView downloadMsgTextView;

    /**
     * Shared by every ItemView and reloaded by each constructor; it is the placeholder icon shown
     * until ImageLoader sets the real one, and again after resetViews.
     */
    private static Drawable defaultIcon;

    public ItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        RelativeLayout container = new RelativeLayout(context);
        // The row content is 68dp tall; the middle block uses the same height so its top-aligned
        // and bottom-aligned children span the whole row.
        container.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(context, 68)));

        // Loaded before createIconView runs, because that method installs defaultIcon as the
        // initial image.
        defaultIcon = DrawableLoader.loadDrawable(getContext(),
                ServiceLocator.getSdkCore().getTheme(), "default_icon.png");

        // createNameLayout places its block between these two views by their ids 10001 and 10002,
        // so those ids must stay in step with its rules.
        iconView = createIconView();
        stateButton = createStateButton();

        setBackgroundColor(Color.WHITE);
        container.addView(iconView);
        container.addView(stateButton);
        container.addView(createNameLayout());

        addView(container);
        // The outer layout is vertical, so the divider sits directly below the 68dp container.
        addView(createDivider());
    }

    /**
     * Returns a recycled row to a blank look: placeholder icon, empty texts and a hidden progress
     * bar. The state button is left as it was, so setUpView must follow before the row is shown.
     */
    public void resetViews() {
        iconView.setImageDrawable(defaultIcon);
        downloadMsgTextView.setText("");
        nameTextView.setText("");
        appMsgTextView.setText("");
        downloadMsgTextView.setText("");
        // INVISIBLE rather than GONE keeps the bar's space reserved in the middle block.
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Refreshes a running row without touching its name or icon. While DOWNLOADING, the left text
     * shows appSize minus completedCount, e.g. 10,000 minus 4,000 gives the formatted size of
     * 6,000. The right text shows speed and remaining time only when speed is positive, and is
     * cleared otherwise. In any other state only the right text changes, to the state name, and
     * the progress bar keeps its last value.
     */
    public void updateState(AppDownloadInfo appDownloadInfo) {
        if (appDownloadInfo.state == ButtonState.DOWNLOADING) {
            progressBar.setProgress(appDownloadInfo.percentage);
            appMsgTextView.setText(String.format("剩%s",
                    AppUtils.formatSize(appDownloadInfo.appSize - appDownloadInfo.completedCount)
            ));
            if (appDownloadInfo.speed > 0) {
                downloadMsgTextView.setText(String.format("%s 需%s",
                        AppUtils.formatSpeed(appDownloadInfo.speed),
                        AppUtils.formatDuration(appDownloadInfo.remainTime)
                ));
            } else {
                downloadMsgTextView.setText("");
            }
        } else {
            downloadMsgTextView.setText(appDownloadInfo.state.stateName);
        }
        // Called last; bindAppInfo changes the button label only while the button has no CANCEL or
        // DELETE override.
        stateButton.bindAppInfo(appDownloadInfo);
    }

    /**
     * type 0 shows the progress bar and download figures, type 1 shows the app's detail text and
     * leaves the progress bar as it was, and any other type changes nothing. deletable switches
     * the button into its override mode; false puts it back to NORMAL, so a recycled row loses an
     * earlier override.
     */
    public void setUpView(AppDownloadInfo appInfo, int type, boolean deletable) {
        if (type == 0) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(appInfo.percentage);
            nameTextView.setText(appInfo.name);

            ImageLoader.getInstance().display(appInfo.iconUrl, iconView);

            // Bound before setButtonState below, so that when deletable is false the NORMAL branch
            // there has an app to rebind.
            stateButton.bindAppInfo(appInfo);

            if (appInfo.state == ButtonState.DOWNLOADING) {
                appMsgTextView.setText(String.format("剩%s",
                        AppUtils.formatSize(appInfo.appSize - appInfo.completedCount)
                ));
                // Unlike updateState, a zero speed here leaves the right text as it was, which
                // after resetViews is empty.
                if (appInfo.speed > 0) {
                    downloadMsgTextView.setText(String.format("%s 需%s",
                            AppUtils.formatSpeed(appInfo.speed),
                            AppUtils.formatDuration(appInfo.remainTime)
                    ));
                }
            } else {
                downloadMsgTextView.setText(appInfo.state.stateName);
            }
            // A deletable download row gets the CANCEL override, while a type 1 row gets DELETE.
            stateButton.setButtonState(deletable ? StateButton.ButtonState.CANCEL:StateButton.ButtonState.NORMAL);
        } else if (type == 1) {
            nameTextView.setText(appInfo.name);
            // Bound before setButtonState for the same reason as in the type 0 branch.
            stateButton.bindAppInfo(appInfo);
            // The detail text takes the left line in place of the remaining size; the right line
            // is not set in this branch.
            appMsgTextView.setText(appInfo.detail);
            ImageLoader.getInstance().display(appInfo.iconUrl, iconView);
            stateButton.setButtonState(deletable ? StateButton.ButtonState.DELETE:StateButton.ButtonState.NORMAL);
        }
    }

    public ImageView getIconImageView() {
        return iconView;
    }

    public StateButton getStateButton() {
        return stateButton;
    }

    public TextView getNameTextView() {
        return nameTextView;
    }

    public CustomProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getAppMsgTextView() {
        return appMsgTextView;
    }

    public TextView getDownloadMsgTextView() {
        return downloadMsgTextView;
    }

    /**
     * A 52dp square, 16dp from the left and centred vertically in the 68dp row; FIT_XY stretches
     * any loaded image to fill that square.
     */
    private ImageView createIconView() {
        ImageView view = new ImageView(getContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(getContext(), 52),
                DensityUtil.dpToPx(getContext(), 52));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = DensityUtil.dpToPx(getContext(), 16);
        view.setLayoutParams(params);
        view.setScaleType(ImageView.ScaleType.FIT_XY);

        view.setImageDrawable(defaultIcon);

        // The anchor that the middle block's RIGHT_OF rule refers to.
        view.setId(10001);
        return view;
    }

    /**
     * Spans the full row height at the right edge, so the whole right column takes taps.
     */
    private StateButton createStateButton() {
        StateButton stateButton = new StateButton(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        stateButton.setLayoutParams(params);
        DrawableUtils.setStateColorBackground(getContext(), stateButton, ThemeColors.Palette.selectedLightColor,
                0, 0);
        // The anchor that the middle block's LEFT_OF rule refers to.
        stateButton.setId(10002);
        return stateButton;
    }

    /**
     * Stretches between the icon and the button with 8dp gaps on each side, and stacks its
     * children by rule: name at the top, progress bar centred, messages at the bottom.
     */
    private RelativeLayout createNameLayout() {
        RelativeLayout layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, DensityUtil.dpToPx(getContext(), 68));
        params.addRule(RelativeLayout.RIGHT_OF, 10001);
        params.addRule(RelativeLayout.LEFT_OF, 10002);
        params.leftMargin = DensityUtil.dpToPx(getContext(), 8);
        params.rightMargin = DensityUtil.dpToPx(getContext(), 8);
        layout.setLayoutParams(params);

        // The fields are assigned here, so they hold views only after the constructor has called
        // this method; resetViews, updateState and setUpView depend on that.
        nameTextView = createNameTextView();
        progressBar = createProgressBar();
        layout.addView(nameTextView);
        layout.addView(progressBar);
        layout.addView(createMsgLayout());

        return layout;
    }

    private TextView createNameTextView() {
        TextView textView = new TextView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = DensityUtil.dpToPx(getContext(), 4);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textView.setLayoutParams(params);
        textView.setTextSize(16);
        textView.setTextColor(Color.BLACK);
        return textView;
    }

    /**
     * 10dp tall and as wide as the middle block; with a maximum of 100, progress is given out of
     * 100, as the percentage field is used by setUpView and updateState.
     */
    private CustomProgressBar createProgressBar() {
        CustomProgressBar progressBar = new CustomProgressBar(getContext());

        progressBar.setProgressDrawable(new ColorDrawable(ThemeColors.Palette.yellowColor));

        progressBar.setBackgroundDrawable(NinePatchUtils.loadNinePatchDrawable(getContext(),
                "progress_background.9.png"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(getContext(), 10));
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        progressBar.setLayoutParams(params);
        progressBar.setMax(100);
        progressBar.setProgress(0.0F);

        return progressBar;
    }

    /**
     * Bottom line of the middle block, 8dp above the row's bottom edge. Both texts are
     * single-line, so long text does not make the row taller.
     */
    private RelativeLayout createMsgLayout() {
        RelativeLayout layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = DensityUtil.dpToPx(getContext(), 8);
        layout.setLayoutParams(params);

        TextView nTextView = new TextView(getContext());
        RelativeLayout.LayoutParams nParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        nTextView.setLayoutParams(nParams);
        nTextView.setTextColor(ThemeColors.Palette.textLightColor);
        nTextView.setTextSize(12);
        nTextView.setSingleLine();

        TextView sTextView = new TextView(getContext());
        RelativeLayout.LayoutParams sParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sTextView.setLayoutParams(sParams);
        sTextView.setTextColor(ThemeColors.Palette.textLightColor);
        sTextView.setTextSize(12);
        sTextView.setSingleLine();

        // The left text becomes appMsgTextView and the right one downloadMsgTextView.
        appMsgTextView = nTextView;
        downloadMsgTextView = sTextView;

        layout.addView(appMsgTextView);
        layout.addView(downloadMsgTextView);

        return layout;
    }

    private View createDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(ThemeColors.Palette.dividerColor);
        // A 1px line in the theme's divider colour across the full width.
        divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        return divider;
    }
}
