package jp.mivoza.widget.compound;

/**
 * A compound view with a checked state that tells a listener when the state changes.
 */
public interface CheckableCompound {

    interface OnCheckedChangeListener {
        /**
         * Called after the checked state of compound has changed to isChecked.
         */
        void onCheckedChanged(CheckableCompound compound, boolean isChecked);
    }
}
