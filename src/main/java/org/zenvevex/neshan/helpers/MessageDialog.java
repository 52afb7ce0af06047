/*
 * Builds and shows a styled dialog in its constructor, with an optional title, text input,
 * checkbox row and left button, and a right button that must be supplied. When a button is tapped,
 * its DialogResult is filled with the dialog, the current input text and the checkbox state, then
 * posted to the main thread; closing the dialog is left to that action. An optional runnable is
 * posted whenever the dialog is dismissed, however that happens.
 */
package org.zenvevex.neshan.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * The constructor keeps no reference to the dialog; afterwards it can be reached only through a
 * DialogResult or the dismiss listener.
 */
public class MessageDialog {
    public MessageDialog(Activity activity, String title, String text, String inputTitle, String checkboxTitle, final DialogButton btnLeft, final DialogButton btnRight, final Runnable onDismissAction) {
        final Dialog dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        // requestFeature must be called before setContentView, or Android throws, which is why the
        // window is configured first.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside taps and the back key cancel the dialog, and cancelling also fires the dismiss
        // listener below.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_base);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        TextView tv1 = (TextView) dialog.findViewById(R.id.tv1);
        TextView tvLeft = (TextView) dialog.findViewById(R.id.tvLeft);
        TextView tvRight = (TextView) dialog.findViewById(R.id.tvRight);
        final AppCompatEditText etInput = (AppCompatEditText) dialog.findViewById(R.id.etInput);
        RelativeLayout rlChecked = (RelativeLayout) dialog.findViewById(R.id.rlChecked);
        final AppCompatCheckBox chk1 = (AppCompatCheckBox) dialog.findViewById(R.id.chk1);
        View vSep = dialog.findViewById(R.id.vSep);
        tvTitle.setTypeface(TypefaceManager.getInstance(activity).getTypeface());
        tvMessage.setTypeface(TypefaceManager.getInstance(activity).getTypeface());
        tv1.setTypeface(TypefaceManager.getInstance(activity).getTypeface());
        tvLeft.setTypeface(TypefaceManager.getInstance(activity).getTypeface());
        tvRight.setTypeface(TypefaceManager.getInstance(activity).getTypeface());
        etInput.setTypeface(TypefaceManager.getInstance(activity).getTypeface());
        // Title, input and checkbox row are made visible only when their strings have text;
        // otherwise they keep the visibility set in the layout.
        if (StringUtils.hasText(title)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
        tvMessage.setText(text);
        if (StringUtils.hasText(inputTitle)) {
            etInput.setVisibility(View.VISIBLE);
            etInput.setHint(inputTitle);
        }
        if (StringUtils.hasText(checkboxTitle)) {
            rlChecked.setVisibility(View.VISIBLE);
            tv1.setText(checkboxTitle);
        }
        // btnLeft is optional and shows its separator vSep along with it; btnRight below has no
        // null check, so a null right button throws NullPointerException.
        if (btnLeft != null) {
            tvLeft.setVisibility(View.VISIBLE);
            vSep.setVisibility(View.VISIBLE);
            tvLeft.setText(btnLeft.getText());
            tvLeft.setTextColor(activity.getResources().getColor(btnLeft.getColorRes()));
            tvLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's single DialogResult instance is reused on every tap, so its
                    // dialog, input and checked values are overwritten before each post; the click
                    // itself does not dismiss the dialog.
                    DialogResult action = btnLeft.getAction();
                    action.setDialog(dialog);
                    action.setInput(etInput.getText().toString());
                    action.setChecked(chk1.isChecked());
                    // Posting runs the action after this click callback returns; the new Handler
                    // binds to the main looper because clicks arrive on the main thread.
                    new Handler().post(action);
                }
            });
        }
        tvRight.setText(btnRight.getText());
        tvRight.setTextColor(activity.getResources().getColor(btnRight.getColorRes()));
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogResult action = btnRight.getAction();
                action.setDialog(dialog);
                action.setInput(etInput.getText().toString());
                action.setChecked(chk1.isChecked());
                new Handler().post(action);
            }
        });
        // A tap anywhere on the row flips the checkbox, not only on the box itself.
        rlChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chk1.setChecked(!chk1.isChecked());
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs the same way for a cancel, an outside touch or an explicit dismiss.
                if (onDismissAction != null)
                    new Handler().post(onDismissAction);
            }
        });
        dialog.show();
    }

    /**
     * Holds a label and its action; the constructor always sets colorRes to R.color.text and the
     * class has no setter for it.
     */
    public static class DialogButton {
        private String text;
        private int colorRes;
        private DialogResult action;

        public DialogButton(String text, DialogResult action) {
            this.text = text;
            this.colorRes = R.color.text;
            this.action = action;
        }

        public String getText() {
            return text;
        }

        public int getColorRes() {
            return colorRes;
        }

        public DialogResult getAction() {
            return action;
        }
    }

    /**
     * Base callback for a button: subclasses override run and read getInput and getDialog; before
     * the first tap, input is "", dialog is null and checked is false.
     */
    public static class DialogResult implements Runnable {
        private boolean checked = false;
        private Dialog dialog = null;
        private String input = "";

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public Dialog getDialog() {
            return dialog;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public String getInput() {
            return input;
        }

        public void setInput(String input) {
            this.input = input;
        }

        /**
         * Empty by default, so a plain DialogResult does nothing, not even close the dialog.
         */
        @Override
        public void run() {
        }
    }
}
