package com.almero.launcher3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An application shortcut on the home screen, the hotseat, in a folder or in the secret panel:
 * the icon image (R.id.icon), the label (R.id.icon_title, a BubbleTextView) and the unread-count
 * badge (R.id.icon_info). Its tag is the ShortcutInfo it shows.
 */
public class ShortcutIcon extends FrameLayout {
    /** Time each live-icon frame stays on screen, in ms. */
    private static final int LIVE_ICON_FRAME_DURATION = 100;
    /** Colour of the glow drawn behind a pressed or focused icon. */
    private static final int PRESSED_OR_FOCUSED_GLOW_COLOR = 0xFF33B5E5;
    /** Shadow the label gets when the icon-label shadow setting is on. */
    private static final float LABEL_SHADOW_RADIUS = 4.0f;
    private static final float LABEL_SHADOW_DY = 2.0f;
    /**
     * Value of HomeSettingsManager.getIconLabelApplyOption() (apps only) for which the label
     * options (shown parts, colour, shadow) are not applied here or to a FolderIcon's label.
     */
    static final int LABEL_APPLY_OPTION_IGNORED = 2;

    /** The running live-icon animation (an AnimationDrawable), or null while none runs. */
    public Object mLiveIconAnimation;

    private ImageView mIcon;
    private BubbleTextView mTitle;
    /** The label colour of the layout, kept while the label options do not apply here. */
    private ColorStateList mDefaultTitleColors;
    private TextView mCountInfo;
    private boolean mIsTextIcon;

    private Drawable[] mAnimFrames;
    // The shortcut last applied; the tag may already be set to a new one by the caller.
    private ShortcutInfo mAppliedInfo;

    private boolean mPressedOrFocused;
    private Bitmap mPressedOrFocusedBackground;

    public ShortcutIcon(Context context) {
        super(context);
    }

    public ShortcutIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIcon = (ImageView) findViewById(R.id.icon);
        mTitle = (BubbleTextView) findViewById(R.id.icon_title);
        if (mTitle != null) {
            mDefaultTitleColors = mTitle.getTextColors();
        }
        mCountInfo = (TextView) findViewById(R.id.icon_info);
    }

    /** The icon and its label sit together, centred in the cell; the badge keeps to the icon's corner. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        centerIconAndLabel(this, mIcon, mTitle);
        if (mIcon != null && mCountInfo != null) {
            mCountInfo.layout(mIcon.getRight() - mCountInfo.getMeasuredWidth(), mIcon.getTop(),
                    mIcon.getRight(), mIcon.getTop() + mCountInfo.getMeasuredHeight());
        }
    }

    /**
     * Lays the icon out above its label (if it shows one), the two centred vertically as with a
     * one-line label, so that the icons of a row line up; a second label line hangs below while
     * the view has room.
     */
    static void centerIconAndLabel(View parent, View icon, TextView label) {
        if (icon == null || label == null) {
            return;
        }
        boolean labelShown = label.getVisibility() != View.GONE && label.length() > 0;
        int labelHeight = labelShown ? label.getMeasuredHeight() : 0;
        int firstLine = labelHeight / Math.max(1, label.getLineCount());
        int room = parent.getHeight() - icon.getMeasuredHeight();
        int top = Math.max(0, Math.min((room - firstLine) / 2, room - labelHeight));
        icon.layout(icon.getLeft(), top, icon.getRight(), top + icon.getMeasuredHeight());
        label.layout(label.getLeft(), icon.getBottom(), label.getRight(),
                icon.getBottom() + label.getMeasuredHeight());
    }

    /**
     * Shows the icon, label and count of the shortcut and makes it the tag. The icon and label
     * follow the icon-label settings: a hidden app icon is replaced by the title drawn as an
     * image, the label shows only when both icon and label are on, in the label colour. A
     * live-icon animation of another shortcut stops; one of the same shortcut keeps running.
     */
    public void applyFromShortcutInfo(ShortcutInfo info, IconCache iconCache) {
        boolean showLabel = true;
        boolean showIcon = true;
        HomeSettingsManager settings = getHomeSettingsManager(getContext());
        boolean apply = settings != null && settings.getIconLabelApplyOption() != LABEL_APPLY_OPTION_IGNORED;
        if (apply) {
            showLabel = settings.getShowIconLabel();
            showIcon = settings.getShowAppIcon();
        }

        boolean keepLiveIcon = mLiveIconAnimation != null && mAppliedInfo == info && showIcon;
        mAppliedInfo = info;
        if (!keepLiveIcon) {
            stopLiveIconAnimation();
        }

        Bitmap icon = info.getIcon(iconCache);
        if (mIcon != null && !keepLiveIcon) {
            if (showIcon) {
                mIcon.setImageBitmap(icon);
                mIsTextIcon = false;
            } else {
                mIcon.setImageBitmap(Utilities.createIconText(info.title == null ? "" : info.title.toString(),
                        settings.getIconLabelColor(), settings.getShowIconLabelShadow(), getContext(), null));
                mIsTextIcon = true;
            }
        }

        if (mTitle != null) {
            mTitle.setText(showLabel && showIcon ? info.title : "");
            if (apply) {
                applyLabelColorAndShadow(mTitle, settings);
            } else if (mDefaultTitleColors != null) {
                mTitle.setTextColor(mDefaultTitleColors);
            }
        }

        setTag(info);
        setContentDescription(info.title);
        applyCountInfoView();
    }

    /** Gives a home-screen label (a shortcut's or a folder's) the label colour and shadow of the settings. */
    static void applyLabelColorAndShadow(TextView label, HomeSettingsManager settings) {
        label.setTextColor(settings.getIconLabelColor());
        if (settings.getShowIconLabelShadow()) {
            label.setShadowLayer(LABEL_SHADOW_RADIUS, 0.0f, LABEL_SHADOW_DY, Color.BLACK);
        } else {
            label.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
        }
    }

    static HomeSettingsManager getHomeSettingsManager(Context context) {
        if (context instanceof Launcher) {
            LauncherHelper helper = ((Launcher) context).getLauncherHelper();
            if (helper != null) {
                return helper.getHomeSettingsManager();
            }
        }
        return null;
    }

    public void setBubbleTextView(BubbleTextView textView) {
        mTitle = textView;
    }

    public void setCountInfoView(TextView countView) {
        mCountInfo = countView;
    }

    /** Shows the unread count of the tagged shortcut in the badge, or hides the badge at 0. */
    public void applyCountInfoView() {
        if (mCountInfo == null) {
            return;
        }
        Object tag = getTag();
        int count = (tag instanceof ShortcutInfo) ? ((ShortcutInfo) tag).countInfo : 0;
        if (count > 0) {
            mCountInfo.setText(String.valueOf(count));
            mCountInfo.setVisibility(View.VISIBLE);
        } else {
            mCountInfo.setVisibility(View.GONE);
        }
    }

    /** Marks the icon image as the title drawn as text (the app icon is hidden). */
    public void setIsTextIcon(boolean isTextIcon) {
        mIsTextIcon = isTextIcon;
    }

    public boolean isTextIcon() {
        return mIsTextIcon;
    }

    /** Scale of the icon image at rest; the press animation starts from it. */
    public float getIconScale() {
        return 1.0f;
    }

    /** The view holding the icon image, which the press and release animations scale. */
    public View getShortcutImageView() {
        return mIcon != null ? mIcon : this;
    }

    /** Margin of the pressed/focused glow around this view, in px. */
    public int getPressedOrFocusedBackgroundPadding() {
        return HolographicOutlineHelper.obtain(getContext()).getGlowPadding();
    }

    /**
     * The glow to draw behind the icon while it is pressed or focused, placed at
     * (getLeft() - padding, getTop() - padding) in the parent; null otherwise.
     */
    public Bitmap getPressedOrFocusedBackground() {
        return mPressedOrFocusedBackground;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean pressedOrFocused = isPressed() || isFocused();
        if (pressedOrFocused == mPressedOrFocused) {
            return;
        }
        mPressedOrFocused = pressedOrFocused;
        mPressedOrFocusedBackground = pressedOrFocused ? createPressedOrFocusedBackground() : null;

        // The secret-panel grid draws the glow of its pressed or focused icon itself.
        ViewParent parent = getParent();
        if (parent instanceof SecretPanelGridView) {
            ((SecretPanelGridView) parent).setPressedOrFocusedIcon(pressedOrFocused ? this : null);
        }
    }

    private Bitmap createPressedOrFocusedBackground() {
        if (mIcon == null || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        HolographicOutlineHelper helper = HolographicOutlineHelper.obtain(getContext());
        int padding = helper.getGlowPadding();
        Bitmap shape = Bitmap.createBitmap(getWidth() + 2 * padding, getHeight() + 2 * padding,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shape);
        canvas.translate(padding + mIcon.getLeft(), padding + mIcon.getTop());
        mIcon.draw(canvas);
        Bitmap glow = helper.createGlowingOutline(shape, PRESSED_OR_FOCUSED_GLOW_COLOR);
        shape.recycle();
        return glow;
    }

    /** Sets the frames of the live icon; a running animation restarts with them. */
    public void setAnimFrame(Drawable[] frames) {
        mAnimFrames = frames;
        if (mLiveIconAnimation != null) {
            stopLiveIconAnimation();
            startLiveIconAnimation();
        }
    }

    /** Cycles the icon image through the frames given to setAnimFrame, until stopped. */
    public void startLiveIconAnimation() {
        if (mIcon == null || mAnimFrames == null || mAnimFrames.length < 1 || mLiveIconAnimation != null) {
            return;
        }
        AnimationDrawable animation = new AnimationDrawable();
        for (Drawable frame : mAnimFrames) {
            if (frame == null) {
                continue;
            }
            // Several icons may show the same frames; each gets its own copy where possible.
            Drawable.ConstantState state = frame.getConstantState();
            animation.addFrame(state != null ? state.newDrawable(getResources()) : frame,
                    LIVE_ICON_FRAME_DURATION);
        }
        if (animation.getNumberOfFrames() < 1) {
            return;
        }
        animation.setOneShot(false);
        mIcon.setImageDrawable(animation);
        mLiveIconAnimation = animation;
        animation.start();
    }

    /** Stops the live-icon animation; the icon keeps showing the frame it stopped on. */
    public void stopLiveIconAnimation() {
        if (mLiveIconAnimation == null) {
            return;
        }
        AnimationDrawable animation = (AnimationDrawable) mLiveIconAnimation;
        mLiveIconAnimation = null;
        animation.stop();
        if (mIcon != null && mIcon.getDrawable() == animation && animation.getCurrent() != null) {
            mIcon.setImageDrawable(animation.getCurrent());
        }
    }
}
