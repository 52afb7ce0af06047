/*
 * Builds a title-less, tinted dialog that asks for a name and offers login depending on a stored
 * connectivity flag. Submitting a non-blank name saves it to the user profile, queues a
 * registration job, closes the dialog and then posts the success callback. The login and
 * network-error views read "ping_state" from the NESHAN shared preferences and either open login,
 * reveal the error state, or start the ping service and re-check the flag. The dialog appears only
 * when show4 is called.
 */
package org.zenvevex.neshan.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.job.JobManager;
import org.zenvevex.neshan.zurich.session.UserProfile;

public class RegistrationDialog {

    private Activity activity;
    private Runnable onSuccess;
    private Dialog dialog;

    public RegistrationDialog(final Activity activity, Runnable onSuccess) {
        this.activity = activity;
        this.onSuccess = onSuccess;

        dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        if (window != null) {
            // Window features must be requested before setContentView adds content, which is why
            // this comes first.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_registeration);
        LinearLayout llBase = dialog.findViewById(R.id.llBase);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        ImageButton ibClose = dialog.findViewById(R.id.ibClose);
        final EditText etName = dialog.findViewById(R.id.etName);
        TextView tvSubmit = dialog.findViewById(R.id.tvSubmit);
        final TextView tvLogin = dialog.findViewById(R.id.tvLogin);
        final TextView tvNetError = dialog.findViewById(R.id.tvNetError);


        TypefaceManager.applyFontToViews(activity, llBase);
        tvSubmit.getBackground().setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        tvLogin.getBackground().setColorFilter(activity.getResources().getColor(R.color.other_action), PorterDuff.Mode.SRC_ATOP);
        // mutate gives each of these three drawables its own state so the tint does not reach
        // other users of the same drawable; index 2 of getCompoundDrawables is the right-hand
        // drawable.
        ibClose.getDrawable().mutate().setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        tvTitle.getCompoundDrawables()[2].mutate().setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        tvNetError.getCompoundDrawables()[2].mutate().setColorFilter(activity.getResources().getColor(R.color.error), PorterDuff.Mode.SRC_ATOP);

        final SharedPreferences sharedPreferences = activity.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        // Any stored value other than "online", including a missing one read as "", shows the
        // error text and greys the login button.
        if (!sharedPreferences.getString("ping_state","").equals("online")) {
            tvNetError.setVisibility(View.VISIBLE);
            tvLogin.setBackgroundColor(activity.getResources().getColor(R.color.gray));
        }

        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitName(etName.getText().toString());
            }
        });
        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent event) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    submitName(etName.getText().toString());
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // of it still runs.
                return false;
            }
        });
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three states: online opens login and closes; offline with the error hidden first
                // reveals it and starts the ping service; offline with the error already shown
                // restarts the service and re-reads the flag to toast or restore the button.
                if (sharedPreferences.getString("ping_state","").equals("online")) {
                    ActivityNavigator.openLogin(activity);
                    dialog.dismiss();
                } else if(!tvNetError.isShown()){
                    tvNetError.setVisibility(View.VISIBLE);
                    tvLogin.setBackgroundColor(activity.getResources().getColor(R.color.gray));
                    ActivityNavigator.startPingService(activity);
                }
                else{
                    ActivityNavigator.startPingService(activity);
                    // The flag is read right after startPingService is called, so this sees
                    // whatever value is stored at that moment.
                    if (!sharedPreferences.getString("ping_state","").equals("online")){
                        Toast.makeText(activity, activity.getResources().getString(R.string.no_ping), Toast.LENGTH_LONG).show();
                    }
                    else{
                        tvNetError.setVisibility(View.GONE);
                        tvLogin.setBackgroundColor(activity.getResources().getColor(R.color.other_action));
                    }
                }
            }
        });
        tvNetError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same retry as the third login branch: start the ping service, then toast or
                // clear the error state based on the current flag.
                ActivityNavigator.startPingService(activity);
                if (!sharedPreferences.getString("ping_state","").equals("online")){
                    Toast.makeText(activity, activity.getResources().getString(R.string.no_ping), Toast.LENGTH_LONG).show();
                }
                else{
                    tvNetError.setVisibility(View.GONE);
                    tvLogin.setBackgroundColor(activity.getResources().getColor(R.color.other_action));
                }
            }
        });
    }

    private void submitName(String name) {
        // Only the blank check uses the trimmed text; the name is stored and sent untrimmed.
        if (name.trim().length() > 0) {
            UserProfile userProfile = UserProfile.getInstance(activity);
            userProfile.setFullName(name);
            userProfile.save();

            JobManager.getInstance(activity).addRegisterJob(name);

            dialog.dismiss();

            if (onSuccess != null) {
                // Posting through a Handler on the calling thread's Looper runs onSuccess in a
                // later message, after this method and the dismiss call have returned.
                new Handler().post(onSuccess);
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.register_dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    public void show4() {
        dialog.show();
    }
}
