package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zenvevex.neshan.activities.ImageCropperActivity;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.database.PointStore;
import org.zenvevex.neshan.zurich.job.JobManager;
import org.zenvevex.neshan.zurich.session.UserProfile;
import org.zenvevex7.core.MapPos;

/**
 * Details step: one field per metadata of the point's layer (METADATA_DIC, except online values),
 * filled with the point's stored values when it is edited. An image field takes a camera photo from
 * the image cropper (request 1000, handed back through setImage) and stores it in the cache directory
 * under the file name its value holds. Submit saves the point.
 */
public class AddPointStep4Fragment extends Fragment {

    private LinearLayout fieldsLayout;
    private final Map<Integer, EditText> textFields = new LinkedHashMap<>();
    private ImageView imageView;
    private int imageFieldId;
    private String imageFileName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_point_step4, container, false);
        fieldsLayout = (LinearLayout) view.findViewById(R.id.llFields);
        view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<Integer, String> data = new HashMap<>();
                for (Map.Entry<Integer, EditText> field : textFields.entrySet()) {
                    data.put(field.getKey(), field.getValue().getText().toString().trim());
                }
                if (imageFileName != null) {
                    data.put(imageFieldId, imageFileName);
                }
                savePoint((AddPointActivity) getActivity(), data);
            }
        });
        if (getUserVisibleHint()) {
            loadFields();
        }
        return view;
    }

    /**
     * The fields are built when the step is shown, because the layer step may choose the layer
     * after this page was created.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && fieldsLayout != null) {
            loadFields();
        }
    }

    private void loadFields() {
        final AddPointActivity activity = (AddPointActivity) getActivity();
        fieldsLayout.removeAllViews();
        textFields.clear();
        imageView = null;
        imageFieldId = 0;
        imageFileName = null;
        try {
            Map<Integer, String> values = activity.getPointId() > 0
                    ? new PointStore(activity).loadMetadata(activity.getPointId()) : new HashMap<Integer, String>();
            PreparedStatement statement = ApiFactory.openDatabase(activity).prepareStatement(
                    "SELECT id, fieldviewname, `type` FROM metadata_dic WHERE layer_id=? AND (`type` IS NULL OR `type`<>'online') ORDER BY id");
            try {
            statement.setInt(1, activity.getLayerId());
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                if ("image".equalsIgnoreCase(rs.getString(3))) {
                    imageFieldId = rs.getInt(1);
                    Button button = new Button(activity);
                    button.setText(R.string.add_point_image);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityNavigator.openImageCropper(activity, ImageCropperActivity.IMAGE_TYPE_CAMERA, false, true, 1000);
                        }
                    });
                    imageView = new ImageView(activity);
                    imageView.setAdjustViewBounds(true);
                    fieldsLayout.addView(button);
                    fieldsLayout.addView(imageView);
                } else {
                    EditText field = new EditText(activity);
                    field.setHint(rs.getString(2));
                    field.setText(values.get(rs.getInt(1)));
                    textFields.put(rs.getInt(1), field);
                    fieldsLayout.addView(field);
                }
            }
            rs.close();
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the cropped photo and writes it to the cache directory, where the event upload reads
     * it back by the file name stored as the image field's value.
     */
    public void setImage(Bitmap image) {
        if (imageView == null) {
            return;
        }
        String name = "point_" + System.currentTimeMillis();
        BitmapUtils2.saveAsPng(image, getActivity().getCacheDir().getPath(), name);
        imageFileName = name + ".png";
        imageView.setImageBitmap(image);
    }

    /**
     * Moves the wizard the given number of steps on (pages run right to left), or saves the point
     * with its stored details when the step on screen is the last one.
     */
    static void showNextStep(AddPointActivity activity, int steps) {
        ViewPager pager = activity.getPager();
        if (pager.getCurrentItem() == 0) {
            savePoint(activity, null);
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - steps);
        }
    }

    /**
     * Stores the point and queues its upload, then closes the wizard with RESULT_OK. A new point
     * (no point id) is inserted in the chosen layer for the current player and queued as addEvent
     * for type 12, as addPoint otherwise. An edit is stored as a new local copy of the point
     * (PointStore.refreshPoint, same layer and group, edited by the current player) and queued as
     * an edit of the original, or as addPoint while the original has no server id yet; the result
     * then carries the original's id as "point_id". The given values are laid over the stored
     * ones; null keeps the stored ones.
     */
    static void savePoint(AddPointActivity activity, Map<Integer, String> data) {
        try {
            PointStore store = new PointStore(activity);
            JobManager jobManager = JobManager.getInstance(activity);
            MapPos position = new MapPos(activity.getPointX(), activity.getPointY());
            Intent result = new Intent();
            int pointId = activity.getPointId();
            if (pointId > 0) {
                Map<Integer, String> values = store.loadMetadata(pointId);
                if (data != null) {
                    values.putAll(data);
                }
                int copyId = store.refreshPoint(pointId, position, values);
                if (store.getServerId(pointId) > 0) {
                    jobManager.addEditPointJob(copyId, pointId);
                } else {
                    jobManager.addPointJob(copyId);
                }
                result.putExtra("point_id", pointId);
            } else {
                UserProfile profile = UserProfile.getInstance(activity);
                int id = store.savePoint(position, activity.getLayerId(), false, profile.getPlayerId(), profile.getFullName(),
                        0, 0, 0, null, 0, data == null ? new HashMap<Integer, String>() : data, false);
                if (activity.getPointType() == 12) {
                    jobManager.addEventJob(id);
                } else {
                    jobManager.addPointJob(id);
                }
            }
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.add_point_save_error, Toast.LENGTH_SHORT).show();
        }
    }
}
