/*
 * Builds an alert dialog with one full-size text field and a single positive button that passes
 * the field's text to an optional listener. The constructors set the title, message and input
 * view. The listener is read only at click time, so it can be set at any point before the user
 * presses Ok.
 */
package com.galsator.application.bluemeter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

public class EnterSerialNumberAlertDialog extends AlertDialog {
    private EditText serialNumberEditText;
    private OnSerialnumberEnteredListener mOnSerialnumberEnteredListener;

    protected EnterSerialNumberAlertDialog(@NonNull Context context) {
        // A theme of 0 lets AlertDialog resolve its default alert theme from the context.
        this(context, 0);
    }


    protected EnterSerialNumberAlertDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setTitle(R.string.custom_serialnumber_dialog_title);
        setMessage(context.getString(R.string.custom_serialnumber_dialog_text));
        serialNumberEditText = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        serialNumberEditText.setLayoutParams(lp);
        setView(serialNumberEditText);
        // Field initialisers run after super(...) and before the rest of the constructor body, so
        // mOnClickListener is already set here even though it is declared further down.
        setButton(AlertDialog.BUTTON_POSITIVE, "Ok", mOnClickListener);
    }

    /**
     * Interface to handle the text that was entered by the user
     */
    public interface OnSerialnumberEnteredListener {
        void onSerialnumberEntered(String serialNumber);
    }

    public void setOnSerialnumberEnteredListener(OnSerialnumberEnteredListener onSerialnumberEnteredListener) {
        mOnSerialnumberEnteredListener = onSerialnumberEnteredListener;
    }

    /**
     * Generic event handler for all pushed buttons
     */
    private final DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Send out message with serial number
            if (mOnSerialnumberEnteredListener != null) {
                // The text is passed on as typed, untrimmed and possibly empty; with no listener
                // set, the button only dismisses the dialog.
                mOnSerialnumberEnteredListener.onSerialnumberEntered(serialNumberEditText.getText().toString());
            }
        }
    };
}
