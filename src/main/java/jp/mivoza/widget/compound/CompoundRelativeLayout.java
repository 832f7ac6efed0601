/*
 * Turns a RelativeLayout into a checkable container. A click flips a boolean flag, drawables see
 * the flag as the checked state, and the flag survives instance-state save and restore through
 * SavedState. Every change goes through setChecked, which refreshes the drawable state and then
 * calls the public listener followed by the package-private widget listener.
 */
package jp.mivoza.widget.compound;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CompoundRelativeLayout extends RelativeLayout implements Checkable, CheckableCompound {

    /**
     * Single-entry state array merged into the drawable state while checked, so drawables keyed on
     * state_checked switch appearance.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean checked;
    private OnCheckedChangeListener listener, widgetListener;
    /**
     * True only while setChecked is calling listeners. A setChecked call made from inside a
     * listener still updates the flag and the drawables, but it sends no further callbacks.
     */
    private boolean notifying;

    public CompoundRelativeLayout(final Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public CompoundRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public CompoundRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Called from every constructor. It reads index 0 of the CompoundRelativeLayout styleable as
     * the initial checked value, defaulting to false. No listener is set yet, so this never
     * notifies, and because checked starts false, a false attribute changes nothing.
     */
    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        TypedArray typedArray = null;
        try {
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundRelativeLayout, defStyleAttr, 0);
            setChecked(typedArray.getBoolean(0, false));
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    @Override
    public void setChecked(final boolean checked) {
        // Setting the current value again does nothing: no drawable refresh and no callbacks.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            if (notifying) {
                return;
            }
            notifying = true;
            if (listener != null) {
                listener.onCheckedChanged(this, this.checked);
            }
            if (widgetListener != null) {
                widgetListener.onCheckedChanged(this, this.checked);
            }
            notifying = false;
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        // Toggles before super.performClick, so any click listener run by the superclass already
        // sees the new checked value.
        toggle();
        return super.performClick();
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // Asks for one extra slot so that mergeDrawableStates has room to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Expects the SavedState built by onSaveInstanceState. Restoring through setChecked fires
        // the listeners when the saved value differs from the current one.
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setChecked(ss.checked);
        requestLayout();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.checked = checked;
        return ss;
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Second listener slot, called after the public one on each change. Setting it leaves the
     * public listener in place.
     */
    void setOnCheckedChangeWidgetListener(final OnCheckedChangeListener listener) {
        this.widgetListener = listener;
    }

    static class SavedState extends BaseSavedState {
        boolean checked;

        private SavedState(final Parcel in) {
            super(in);
            checked = (in.readInt() == 1);
        }

        SavedState(final Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            // Written as an int after the superclass fields, 1 for checked and 0 otherwise. The
            // parcel constructor reads it back in the same order.
            out.writeInt(checked ? 1 : 0);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }
}
