package com.almero.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The "remove" button of the drop-target bar. Dropping a home-screen or hotseat item here deletes
 * it from the database; the source's onDropCompleted(success = true) then removes its view. In the
 * page switcher it takes dragged pages, which PanelManager removes.
 */
public class DeleteDropTarget extends ButtonDropTarget {
    /** Indicator kind shown on the drag view while it is over this target. */
    private static final int HOVER_INDICATOR = 1;

    private ImageView mBackgroundView;

    public DeleteDropTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeleteDropTarget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHoverColor = getResources().getColor(R.color.delete_target_hover_tint);
    }

    /** view must be non-null. It gets the normal colour at once and the hover colour while hovered. */
    public void setBackgroundView(ImageView backgroundView) {
        mBackgroundView = backgroundView;
        mBackgroundView.setBackgroundColor(mNormalColor);
    }

    /**
     * Active for items of sources that support the delete target (the workspace and hotseat) and,
     * in the page switcher, for dragged pages. An inactive target is hidden.
     */
    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        boolean switcher = mLauncher != null && mLauncher.isSwitcherEnabled();
        mActive = switcher || (source != null && source.supportsDeleteDropTarget() && info instanceof ItemInfo);
        int visibility = mActive ? View.VISIBLE : View.GONE;
        setVisibility(visibility);
        if (mBackgroundView != null) {
            mBackgroundView.setVisibility(visibility);
            mBackgroundView.setBackgroundColor(mNormalColor);
        }
    }

    @Override
    public void onDragEnd() {
        super.onDragEnd();
        mActive = false;
        if (mBackgroundView != null) {
            mBackgroundView.setBackgroundColor(mNormalColor);
        }
    }

    @Override
    public boolean acceptDrop(DragObject d) {
        return mActive;
    }

    @Override
    public void onDragEnter(DragObject d) {
        if (mActive) {
            super.onDragEnter(d);
            if (mBackgroundView != null) {
                mBackgroundView.setBackgroundColor(mHoverColor | 0xff000000);
            }
            if (d.dragView != null) {
                d.dragView.setAdditionalIcon(HOVER_INDICATOR);
            }
        }
    }

    @Override
    public void onDragExit(DragObject d) {
        if (mActive) {
            super.onDragExit(d);
            if (!d.dragComplete) {
                if (mBackgroundView != null) {
                    mBackgroundView.setBackgroundColor(mNormalColor);
                }
                if (d.dragView != null) {
                    d.dragView.setAdditionalIcon(0);
                }
            }
        }
    }

    /** Deletes the item at once; the drag view is removed without an animation. */
    @Override
    public void onDrop(DragObject d) {
        if (!mActive) {
            return;
        }
        if (mBackgroundView != null) {
            mBackgroundView.setBackgroundColor(mNormalColor);
        }
        d.deferDragViewCleanupPostAnimation = false;
        if (!mLauncher.isSwitcherEnabled() && d.dragInfo instanceof ItemInfo) {
            deleteFromHomeScreen((ItemInfo) d.dragInfo);
        }
    }

    /**
     * Deletes an item saved on the home screen, in the hotseat or in a folder (container >= 0); a
     * folder takes its contents with it, a widget is released.
     */
    private void deleteFromHomeScreen(ItemInfo item) {
        boolean saved = item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP
                || item.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT
                || item.container >= 0;
        if (!saved) {
            return;
        }
        if (item instanceof FolderInfo) {
            FolderInfo folder = (FolderInfo) item;
            LauncherModel.deleteFolderContentsFromDatabase(mLauncher, folder);
            mLauncher.removeFolder(folder);
            LauncherModel.deleteItemFromDatabase(mLauncher, folder);
        } else if (item instanceof LauncherAppWidgetInfo) {
            mLauncher.deleteAppWidget((LauncherAppWidgetInfo) item);
        } else if (item instanceof ShortcutInfo) {
            LauncherModel.deleteItemFromDatabase(mLauncher, item);
        }
    }
}
