/*
 * Lets a user report a problem with one point of interest, named by the "poiID" intent extra, by
 * picking one of five radio-style options and pressing next. The pick is kept as an ErrorType
 * ordinal in errorType, which updateNextButton and the next handler turn back into the enum. For
 * Transferred and IncorrectInformation, a user with a high enough level whose point is found is
 * sent to the add-point screen. Every other case queues a point-error job through JobManager,
 * first offering registration if there is no profile. A queued report, or an OK result from a
 * launched screen, shows a thanks toast and closes the activity.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.helpers.ProfileManager;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.tools.RegistrationDialog;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.job.JobManager;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;
import org.zenvevex.neshan.zurich.session.UserProfile;

public class ErrorPointReportActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView nextButton, subtitle;
    private ImageButton closeButton;
    private TextView permanentClose;
    private TextView doesNotExist;
    private TextView transferred;
    private TextView incorrectInformation;
    private TextView duplicate;
    private EditText etDescription;
    /**
     * Set from the intent in readIntent; 0 until then, and also 0 if the extra is absent, as
     * Bundle.getInt defaults to 0.
     */
    private int poiID = 0;
    /**
     * -1 means nothing is picked yet; the next handler checks for this before indexing
     * ErrorType.values().
     */
    private int errorType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_point_report);

        // Must come first: applyTint, readIntent and setListeners all use the fields it fills.
        bindViews();

        applyTint();

        readIntent();

        setListeners();
    }

    private void setListeners() {
        permanentClose.setOnClickListener(this);
        doesNotExist.setOnClickListener(this);
        transferred.setOnClickListener(this);
        incorrectInformation.setOnClickListener(this);
        duplicate.setOnClickListener(this);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user tapped tvTransferred, errorType holds Transferred.ordinal(), and
                // values()[errorType] below gives Transferred back.
                if (errorType > -1) {
                    POINode poiNode = LayerResources.getPoiById(getBaseContext(), poiID);
                    switch (PointErrorsEntity.ErrorType.values()[errorType]) {
                        case Transferred:
                            // Level above 1 matches readIntent, which shows this option only from
                            // level 2. If getPoiById finds no node, the report is submitted
                            // directly instead.
                            if (UserProfile.getInstance(ErrorPointReportActivity.this).getUserLevel() > 1 && poiNode != null) {
                                // Request code 10 (11 below) opens the add-point screen with the
                                // node's x, y and id; onActivityResult ignores the request code,
                                // so both end the same way.
                                ActivityNavigator.openAddPoint(ErrorPointReportActivity.this, 10, poiNode.getPosition().getX(), poiNode.getPosition().getY(), poiNode.getId(), -1, 15.5f, 0, poiNode.getPosition().getX(), poiNode.getPosition().getY());
                            } else {
                                submitReport();
                            }
                            break;
                        case IncorrectInformation:
                            // Level above 2 matches readIntent, which hides this option below
                            // level 3.
                            if (UserProfile.getInstance(ErrorPointReportActivity.this).getUserLevel() > 2 && poiNode != null) {
                                ActivityNavigator.openAddPoint(ErrorPointReportActivity.this, 11, poiNode.getPosition().getX(), poiNode.getPosition().getY(), poiNode.getId(), -1, 15.5f, 0, poiNode.getPosition().getX(), poiNode.getPosition().getY());
                            } else {
                                submitReport();
                            }
                            break;
                        default:
                            submitReport();
                            break;
                    }
                } else
                    Toast.makeText(ErrorPointReportActivity.this, R.string.please_select_one_item, Toast.LENGTH_SHORT).show();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void readIntent() {
        // The intent must carry extras. Here, "detail" fills the subtitle.
        poiID = getIntent().getExtras().getInt("poiID");
        subtitle.setText(getIntent().getExtras().getString("detail"));

        // Hide the options the user's level does not allow
        if (UserProfile.getInstance(this).getUserLevel() < 2) {
            transferred.setVisibility(View.GONE);

        }

        if (UserProfile.getInstance(this).getUserLevel() < 3) {
            incorrectInformation.setVisibility(View.GONE);
        }

    }

    /**
     * Index 2 is the right compound drawable, the radio icon, and index 0 is the left icon.
     * mutate() keeps the next button's tint from reaching other users of the same drawable.
     */
    private void applyTint() {
        TypefaceManager.applyFont(this);
        permanentClose.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        doesNotExist.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        transferred.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        incorrectInformation.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        duplicate.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        nextButton.getCompoundDrawables()[0].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

    }

    private void bindViews() {
        nextButton = (TextView) findViewById(R.id.tvNext);
        subtitle = (TextView) findViewById(R.id.tvSubtitle);
        closeButton = (ImageButton) findViewById(R.id.ibClose);

        permanentClose = (TextView) findViewById(R.id.tvPermanentClose);
        doesNotExist = (TextView) findViewById(R.id.tvDoesNotExist);
        transferred = (TextView) findViewById(R.id.tvTransferred);
        incorrectInformation = (TextView) findViewById(R.id.tvIncorrectInformation);
        duplicate = (TextView) findViewById(R.id.tvDuplicate);

        etDescription = (EditText) findViewById(R.id.etDescription);
        // Keeps the keyboard closed on entry even though the screen has a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Options that can lead to the add-point screen show "next" with a chevron. The others show
     * "submit" with a done icon. errorType must already be 0 or more.
     */
    private void updateNextButton() {
        if (PointErrorsEntity.ErrorType.values()[errorType] == PointErrorsEntity.ErrorType.Transferred) {
            nextButton.setText(R.string.next);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_chevron_left_white_24dp), null, null, null);

        } else if (PointErrorsEntity.ErrorType.values()[errorType] == PointErrorsEntity.ErrorType.IncorrectInformation) {
            nextButton.setText(R.string.next);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_chevron_left_white_24dp), null, null, null);

        } else {
            nextButton.setText(R.string.submit);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_done_white_24dp), null, null, null);
        }
        // The drawable set just above is a fresh one, so the tint has to be applied again.
        nextButton.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * If there is no profile, the dialog's runnable calls this method again, which checks the
     * profile once more before queuing.
     */
    private void submitReport() {
        if (ProfileManager.hasProfile(getBaseContext())) {
            // Sends the ordinal, the trimmed description and null as the last argument.
            JobManager.getInstance(getBaseContext()).addPointErrorJob(poiID, errorType, etDescription.getText().toString().trim(), null);
            showThanksAndFinish();
        } else {
            new RegistrationDialog(this, new Runnable() {
                @Override
                public void run() {
                    submitReport();
                }
            }).show4();
        }
    }

    private void showThanksAndFinish() {
        Toast.makeText(ErrorPointReportActivity.this, getString(R.string.error_report_tnx), Toast.LENGTH_SHORT).show();
        ErrorPointReportActivity.this.finish();
    }

    @Override
    public void onClick(View v) {
        permanentClose.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        doesNotExist.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        transferred.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        incorrectInformation.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        duplicate.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);

        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_checked_white_24dp), null);
        // The drawables set above are new, so each needs its tint reapplied.
        permanentClose.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        doesNotExist.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        transferred.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        incorrectInformation.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        duplicate.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        // An unmatched id leaves errorType unchanged.
        switch (v.getId()) {
            case R.id.tvPermanentClose:
                errorType = PointErrorsEntity.ErrorType.PermanentClose.ordinal();
                break;
            case R.id.tvDoesNotExist:
                errorType = PointErrorsEntity.ErrorType.NotExist.ordinal();
                break;
            case R.id.tvTransferred:
                errorType = PointErrorsEntity.ErrorType.Transferred.ordinal();
                break;
            case R.id.tvIncorrectInformation:
                errorType = PointErrorsEntity.ErrorType.IncorrectInformation.ordinal();
                break;
            case R.id.tvDuplicate:
                errorType = PointErrorsEntity.ErrorType.Duplicate.ordinal();
                break;
        }

        // Safe to index here, since every matched case has set errorType to a valid ordinal.
        updateNextButton();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, from either add-point request, counts as a finished report.
        if (resultCode == RESULT_OK) {
            showThanksAndFinish();
        }
    }
}
