package org.zenvevex.neshan.activities;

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
import org.zenvevex.neshan.helpers.ProfileManager;
import org.zenvevex.neshan.tools.RegistrationDialog;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.job.JobManager;
import org.zenvevex.neshan.zurich.request.RoadEntity;
import org.zenvevex.neshan.zurich.request.RoadErrorsEntity;

/**
 * Reports errors on one road, the sibling of ErrorPointReportActivity. The extras are the road
 * ("road", may be null) and the touched point ("X", "Y", EPSG:3857). The user ticks what is wrong:
 * the name (with a new name), the shape, the direction (one of three), the access limit (one of
 * two), a public road, a closed road or a u-turn at the point, and may describe it. The report is
 * queued as one road error job, and the screen ends with a thanks toast.
 */
public class ErrorRoadReportActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView nextButton, subtitle;
    private ImageButton closeButton;
    private TextView invalidName;
    private TextView shapeError;
    private TextView oneWay;
    private TextView twoWay;
    private TextView reverse;
    private TextView limited;
    private TextView unlimited;
    private TextView roadPublic;
    private TextView closed;
    private TextView uturn;
    private EditText etNewName;
    private EditText etDescription;
    /**
     * Every option, in layout order. An option is ticked when its view is selected.
     */
    private TextView[] options;
    private RoadEntity road;
    private double x;
    private double y;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_road_report);

        bindViews();

        TypefaceManager.applyFont(this);
        // The submit icon is mutated first, so its tint stays off other users of that drawable.
        nextButton.getCompoundDrawables()[0].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        updateOptions();

        readIntent();

        setListeners();
    }

    private void bindViews() {
        nextButton = (TextView) findViewById(R.id.tvNext);
        subtitle = (TextView) findViewById(R.id.tvSubtitle);
        closeButton = (ImageButton) findViewById(R.id.ibClose);

        invalidName = (TextView) findViewById(R.id.tvInvalidName);
        shapeError = (TextView) findViewById(R.id.tvShapeError);
        oneWay = (TextView) findViewById(R.id.tvOneWay);
        twoWay = (TextView) findViewById(R.id.tvTwoWay);
        reverse = (TextView) findViewById(R.id.tvReverse);
        limited = (TextView) findViewById(R.id.tvLimited);
        unlimited = (TextView) findViewById(R.id.tvUnlimited);
        roadPublic = (TextView) findViewById(R.id.tvRoadPublic);
        closed = (TextView) findViewById(R.id.tvClosed);
        uturn = (TextView) findViewById(R.id.tvUturn);
        options = new TextView[]{invalidName, shapeError, oneWay, twoWay, reverse, limited, unlimited, roadPublic, closed, uturn};

        etNewName = (EditText) findViewById(R.id.etNewName);
        etDescription = (EditText) findViewById(R.id.etDescription);
        // Keep the keyboard closed until a text field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void readIntent() {
        // The intent must carry extras. The road is null when the caller had none to give.
        road = getIntent().getExtras().getParcelable("road");
        x = getIntent().getExtras().getDouble("X");
        y = getIntent().getExtras().getDouble("Y");
        subtitle.setText(road != null && road.hasName(this) ? road.name : getString(R.string.road_no_name));
    }

    private void setListeners() {
        for (TextView option : options) {
            option.setOnClickListener(this);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A report needs at least one ticked option or a description.
                boolean anyOption = false;
                for (TextView option : options) {
                    anyOption |= option.isSelected();
                }
                if (anyOption || etDescription.getText().toString().trim().length() > 0)
                    submitReport();
                else
                    Toast.makeText(ErrorRoadReportActivity.this, R.string.please_select_one_item, Toast.LENGTH_SHORT).show();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        boolean wasSelected = v.isSelected();
        // The direction options and the access options are each one choice: ticking one clears
        // the others of its group, and ticking the chosen one again clears it. The rest toggle.
        if (v == oneWay || v == twoWay || v == reverse) {
            oneWay.setSelected(false);
            twoWay.setSelected(false);
            reverse.setSelected(false);
        } else if (v == limited || v == unlimited) {
            limited.setSelected(false);
            unlimited.setSelected(false);
        }
        v.setSelected(!wasSelected);
        updateOptions();
    }

    /**
     * Shows each option's state with the radio icons of the point report. A freshly set drawable
     * carries no tint, so each is tinted again. The new name field shows only while the name is
     * ticked.
     */
    private void updateOptions() {
        for (TextView option : options) {
            option.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(option.isSelected() ? R.drawable.ic_radio_button_checked_white_24dp : R.drawable.ic_radio_button_unchecked_white_24dp), null);
            option.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        }
        etNewName.setVisibility(invalidName.isSelected() ? View.VISIBLE : View.GONE);
    }

    /**
     * The road's id, class and name, the ticked options and the touched point.
     */
    private RoadErrorsEntity buildEntity() {
        RoadErrorsEntity entity = new RoadErrorsEntity();
        if (road != null) {
            entity.roadId = road.id;
            entity.highway = road.highway;
            entity.oldName = road.name;
        }
        entity.invalidName = invalidName.isSelected();
        if (entity.invalidName)
            entity.newName = etNewName.getText().toString().trim();
        entity.shapeError = shapeError.isSelected();
        if (oneWay.isSelected())
            entity.directionError = RoadErrorsEntity.DirectionError.OneWay;
        else if (twoWay.isSelected())
            entity.directionError = RoadErrorsEntity.DirectionError.TwoWay;
        else if (reverse.isSelected())
            entity.directionError = RoadErrorsEntity.DirectionError.Reverse;
        else
            entity.directionError = RoadErrorsEntity.DirectionError.None;
        if (limited.isSelected())
            entity.limitAccessError = RoadErrorsEntity.LimitAccessError.Limited;
        else if (unlimited.isSelected())
            entity.limitAccessError = RoadErrorsEntity.LimitAccessError.Unlimited;
        else
            entity.limitAccessError = RoadErrorsEntity.LimitAccessError.None;
        entity.roadPublic = roadPublic.isSelected();
        entity.closed = closed.isSelected();
        entity.uturn = uturn.isSelected();
        entity.description = etDescription.getText().toString().trim();
        entity.x = x;
        entity.y = y;
        return entity;
    }

    private void submitReport() {
        // Without a profile, registration is offered first. Its callback re-enters this method, so
        // the profile check runs again before anything is queued.
        if (ProfileManager.hasProfile(getBaseContext())) {
            JobManager.getInstance(getBaseContext()).addRoadErrorJob(buildEntity());
            Toast.makeText(ErrorRoadReportActivity.this, getString(R.string.error_report_tnx), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            new RegistrationDialog(this, new Runnable() {
                @Override
                public void run() {
                    submitReport();
                }
            }).show4();
        }
    }
}
