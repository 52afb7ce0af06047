/*
 * Shows groups of map points one at a time for the user to judge, and records each verdict as
 * background jobs for every point in the group. onCreate picks a mode from the intent extras.
 * initViews fills an ordered set of group ids, prepares the shared SQL statements, then calls
 * loadNextBatch, which starts an AsyncTask that reads the next group's points, numbers their icons
 * and shows them as markers and list items. The answer buttons call submitAnswer, and only a
 * recorded answer advances to the next batch. After 6 to 8 answers, a trap point is loaded in
 * place of the next group, and then the count starts over.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.BaseLayer;
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.ui.adapters.PointGroupAdapter;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.helpers.NotificationHelper;
import org.zenvevex.neshan.helpers.ProfileManager;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.odmatrix.OdMatrixStorage;
import org.zenvevex.neshan.tools.RegistrationDialog;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.tools.api.PointQueries;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.job.JobManager;
import org.zenvevex.neshan.zurich.session.UserProfile;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.layers.VectorLayer;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Marker;

public class PointSubmissionActivity extends AppCompatActivity {

    private PointMode mode;
    private PointGroupAdapter adapter;
    private ProgressBar progressBar;
    private MapView mapView;
    private Typeface typeface;
    private RecyclerView recyclerView;
    private FloatingActionButton editFab;
    private PreparedStatement userPointsStatement;
    private PreparedStatement groupPointsStatement;
    private int answerCount = 0;
    private int answerLimit = 0;
    /**
     * Holds group ids in insertion order with duplicates dropped; the loaders bind these values to
     * the `group` column.
     */
    private final Set<Integer> pendingPointIds = new LinkedHashSet<>();
    /**
     * Shared by both loader tasks; each group load consumes one id, and the trap loader only
     * checks hasNext.
     */
    private Iterator<Integer> pendingIterator = null;
    /**
     * Incremented once per recorded answer; read and written from outside through getCurrentIndex
     * and setCurrentIndex.
     */
    private int currentIndex = 0;
    /**
     * Created lazily by showMarkers and added to the map only once; later batches reuse it.
     */
    private BaseLayer markerLayer = null;
    private PreparedStatement trapPointStatement;
    /**
     * -1 means a batch is loading, and submitAnswer refuses answers while it holds. Otherwise it
     * holds the id of the first shown node, not a group id; getGroupOfPoint resolves the group
     * from it.
     */
    private int currentGroupId = -1;
    /**
     * Set by answerGroup or deleteGroupPoints on SQLException, and read by submitAnswer right
     * after the call to decide its return value.
     */
    private boolean answerFailed = false;
    private int rapidTapCount = 0;
    private ArrayList<Long> recentTapTimes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A nonzero point_id takes precedence over is_near_by, which takes precedence over
        // isStopDetectApprovePoint; otherwise the mode is Normal. For example, point_id=0 with
        // is_near_by=true gives NearBy.
        if (getIntent().hasExtra("point_id") && getIntent().getExtras().getInt("point_id", 0) != 0) {
            mode = PointMode.SinglePoint;

        } else {
            if(getIntent().hasExtra("is_near_by") && getIntent().getExtras().getBoolean("is_near_by")){
                mode = PointMode.NearBy;
            }else{
                if(getIntent().getBooleanExtra("isStopDetectApprovePoint",false))
                    mode = PointMode.StopDetectApprovePoint;
                else
                    mode = PointMode.Normal;
            }
        }
        // Created before any tap can reach isRapidTapping, which appends to it without a null
        // check.
        recentTapTimes = new ArrayList<>();
        initViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        // Closes the three statements from prepareStatements; closeStatement tolerates null for
        // the case where preparing threw or never ran.
        closeStatement(userPointsStatement);
        closeStatement(groupPointsStatement);
        closeStatement(trapPointStatement);
        super.onDestroy();
    }

    private static void closeStatement(PreparedStatement statement) {
        if (statement == null) {
            return;
        }
        try {
            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        setContentView(R.layout.activity_point_submission);

        Random random = new Random();
        // nextInt(3) yields 0 to 2, so the trap comes after 6, 7 or 8 answers.
        answerLimit = random.nextInt(3) + 6;

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        editFab = (FloatingActionButton) findViewById(R.id.fabEdit);

        Button noButton = (Button) findViewById(R.id.noButton);
        Button dontKnowButton = (Button) findViewById(R.id.dontKnowButton);
        noButton.setTypeface(typeface);
        dontKnowButton.setTypeface(typeface);
        mapView = (MapView) findViewById(R.id.map);
        // Forwards every event to the MapView and consumes it. Between down and up, ancestors are
        // told not to intercept, so a drag on the map is not taken over by an enclosing scroll
        // container.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keep the parent from intercepting touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Let the parent intercept touch events again.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Handle MapView's touch events.
                v.onTouchEvent(event);
                return true;
            }
        });

        // Must run before loadNextBatch, because the loader reads pendingIterator.
        // prepareStatements must also run first, since the loaders execute its statements. If
        // preparing throws, no batch is ever loaded.
        loadPointIds();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        try {
            prepareStatements();
            loadNextBatch();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances only when the answer was recorded; a false result means the
                // registration dialog is showing or the answer could not be stored.
                if (submitAnswer(2, currentGroupId)) {
                    currentIndex++;
                    loadNextBatch();
                }
            }
        });
        dontKnowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action 3 is the "don't know" answer, which queues a don't-know job for each
                // point in the group.
                if (submitAnswer(3, currentGroupId)) {
                    currentIndex++;
                    loadNextBatch();
                }
            }
        });

        editFab.setBackgroundTintList(getResources().getColorStateList(R.color.theme_color));
    }

    private void prepareStatements() throws SQLException {
        Connection connection = ApiFactory.openDatabase(this);
        // The numbered placeholders let ?2 bind the player id once for both player_id and
        // editor_id. The loader sets ?1 to a group id from pendingPointIds.
        userPointsStatement = connection.prepareStatement("select id from points where `group`=?1 and " +
                "(player_id=?2 or editor_id=?2) and is_trap=0");
        groupPointsStatement = connection.prepareStatement("select id from points where `group`=? and " +
                "is_trap=0");

        // Selects at most one trap row that has no is_validate value; the loader reads only the id
        // column.
        trapPointStatement = connection.prepareStatement("select id,server_id from points where is_trap=1 and " +
                "is_validate is null limit 1");

    }

    private void loadPointIds() {
        pendingPointIds.clear();
        // NearBy and Normal tolerate a missing entity_list and leave the set empty.
        // StopDetectApprovePoint also postpones the approve prompt and cancels notification 50.
        // SinglePoint asks PointQueries for the groups of the given point id.
        if (mode == PointMode.NearBy || mode == PointMode.Normal) {
            ArrayList<Integer> entityIdList = getIntent().getIntegerArrayListExtra("entity_list");
            if (entityIdList != null)
                pendingPointIds.addAll(entityIdList);

        }else if(mode == PointMode.StopDetectApprovePoint) {
            OdMatrixStorage odMatrixStorage = OdMatrixStorage.getInstance(this);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Calendar.HOUR adds 60 hours; for example, 10:00 on day 1 becomes 22:00 on day 3.
            calendar.add(Calendar.HOUR,60);
            odMatrixStorage.setDismissApproveTime(calendar.getTimeInMillis());
            NotificationHelper.cancelNotification(this,50);
            double mapX = getIntent().getDoubleExtra("X",0);
            double mapY = getIntent().getDoubleExtra("Y",0);
            ArrayList<Integer> entityIdList = getIntent().getIntegerArrayListExtra("entity_list");
            pendingPointIds.addAll(entityIdList);

        }else {
            int pointId = getIntent().getExtras().getInt("point_id", 0);
            List<Integer> idList = PointQueries.getGroupsById(this, pointId);
            pendingPointIds.addAll(idList);
        }
        // The iterator is created only after the set is filled. Adding to the set later would make
        // the next iterator call throw ConcurrentModificationException.
        pendingIterator = pendingPointIds.iterator();
    }

    private void showNoPointError() {
        // Only Normal mode closes the screen. In the other modes, an empty or failed load leaves
        // the progress bar showing and currentGroupId at -1.
        if (mode == PointMode.Normal) {
            finish();
            Toast.makeText(this, R.string.validation_nopoint_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when an answer went through without SQLException. Action 1 marks the point
     * correct with RESULT_OK, 2 marks the group wrong, and 3 queues don't-know jobs. In
     * SinglePoint mode, a user without a profile still gets here, and answerGroup shows the dialog
     * itself.
     */
    public boolean submitAnswer(final int actionId, final int pointId) {
        // No answer while the next batch is loading.
        if (currentGroupId == -1)
            return false;
        if (ProfileManager.hasProfile(getBaseContext()) || mode == PointMode.SinglePoint) {
            answerFailed = false;
            // The counter rises before any job is queued, so an answer that fails still counts
            // toward the trap limit.
            answerCount++;
            switch (actionId) {
                case 1:
                    setResult(Activity.RESULT_OK);
                    answerGroup(pointId,true);
                    break;
                case 2:
                    setResult(Activity.RESULT_CANCELED);
                    answerGroup(pointId,false);
                    break;
                case 3:
                    setResult(Activity.RESULT_CANCELED);
                    deleteGroupPoints(pointId);
                    break;
            }
            return !answerFailed;
        } else {
            // The dialog's Runnable retries the same answer, but its return value is dropped, so a
            // retried answer does not advance the batch by itself.
            new RegistrationDialog(this, new Runnable() {
                @Override
                public void run() {
                    submitAnswer(actionId, pointId);
                }
            }).show4();
            return false;
        }
    }

    public void focusOnNode(POINode node) {
        mapView.moveTo(node.getPosition(), 17, 0.5f);
    }

    /**
     * Queues a don't-know job for every point in the group of pointId, using its own connection
     * rather than the shared statements. In SinglePoint mode the screen closes afterwards.
     */
    private void deleteGroupPoints(int pointId) {
        try {
            Connection connection = ApiFactory.openDatabase(this);
            PreparedStatement statement = connection.prepareStatement("SELECT id from points WHERE `group`=?");
            statement.setInt(1, getGroupOfPoint(pointId));
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                JobManager.getInstance(this).addDontKnowJob(rs.getInt(1));

            }
            rs.close();
            statement.close();
            connection.close();
            if (mode == PointMode.SinglePoint) {
                finish();
            }

        } catch (SQLException e) {
            e.printStackTrace();
            answerFailed = true;
        }
    }

    /**
     * Returns 0 when no row has this id, so callers then query group 0.
     */
    private int getGroupOfPoint(int pointId) throws SQLException {
        Connection connection = ApiFactory.openDatabase(this);
        PreparedStatement statement = connection.prepareStatement("SELECT `group` from points WHERE id=?");
        statement.setInt(1, pointId);
        ResultSet rs = statement.executeQuery();

        int group;
        if (rs.next()) {
            group = rs.getInt(1);
        } else {
            group = 0;
        }
        rs.close();
        statement.close();
        connection.close();
        return group;
    }

    /**
     * With answer true, pointId's job gets true and every other point in the group gets false. For
     * example, group 7 holding 11, 12 and 13, answered for 11, yields (11,true), (12,false),
     * (13,false). With answer false, correctPointId is 0, so each job is false unless some point's
     * id is 0.
     */
    private void answerGroup(final int pointId, final boolean answer) {
        if (ProfileManager.hasProfile(PointSubmissionActivity.this)) {
            try {
                int groupId = getGroupOfPoint(pointId);
                updateGroupPoints(groupId, answer ? pointId : 0);
            } catch (SQLException e) {
                e.printStackTrace();
                answerFailed = true;
                return;
            }
            // SinglePoint mode closes after recording, with the thank-you toast only for a yes.
            if (mode == PointMode.SinglePoint) {
                if (answer) {
                    Toast.makeText(this, R.string.validation_nopoint_tanks, Toast.LENGTH_LONG).show();

                }
                finish();
            }
        } else {
            new RegistrationDialog(this, new Runnable() {
                @Override
                public void run() {
                    answerGroup(pointId, answer);
                }
            }).show4();
        }
    }

    private void updateGroupPoints(int groupId, int correctPointId) throws SQLException {
        Connection connection = ApiFactory.openDatabase(this);
        PreparedStatement statement = connection.prepareStatement("SELECT id from points WHERE `group`=?");
        statement.setInt(1, groupId);
        ResultSet rs = statement.executeQuery();
        while (rs.next()) {
            JobManager.getInstance(this).addValidateJob(rs.getInt(1), rs.getInt(1) == correctPointId);
        }
        rs.close();
        statement.close();
        connection.close();
    }

    /**
     * nodes must be non-empty, since the camera code reads index 0; both callers check this first.
     * Several nodes give zoom 14 on the first one. A single node gives zoom 16 when the current
     * zoom is below 15; otherwise the map only recentres and keeps its zoom.
     */
    private void showMarkers(List<POINode> nodes) {
        if (markerLayer == null) {
            markerLayer = new BaseLayer(MapView.projection);
            mapView.getLayers().add(new VectorLayer(markerLayer));
        }
        // Clearing before adding ensures only the current batch's markers stay on the map.
        markerLayer.removeAll();
        for (POINode node : nodes) {
            markerLayer.add(new Marker(node.getPosition(), createMarkerStyle(node.getBitmap())));
        }
        if (nodes.size() > 1) {
            mapView.moveTo(nodes.get(0).getPosition(), 14, 0.5f);
        } else {
            if (mapView.getZoom() < 15) {
                mapView.moveTo(nodes.get(0).getPosition(), 16, 0.5f);
            } else {
                mapView.setFocusPos(nodes.get(0).getPosition(), 0.5f);

            }
        }
        markerLayer.notifyChanged();
    }

    /**
     * Builds a size 50 marker that is never hidden when it overlaps others, tinted white at alpha
     * 200.
     */
    private MarkerStyle createMarkerStyle(Bitmap markerBitmap) {
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(markerBitmap));
        markerStyleBuilder.setSize(50);
        markerStyleBuilder.setHideIfOverlapped(false);
        markerStyleBuilder.setColor(new Color(android.graphics.Color.argb(200, 255, 255, 255)));
        markerStyleBuilder.setPlacementPriority(2);
        return markerStyleBuilder.buildStyle();
    }

    private Bitmap createNumberedIcon(int number) {
        Bitmap bitmap = BitmapConverter.drawableToBitmap(getResources().getDrawable(R.drawable.ic_point_edit));
        // Canvas can draw only on a mutable bitmap, so the decoded drawable is copied into a
        // mutable ARGB_8888 bitmap.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setFakeBoldText(true);
        paint.setTextSize(140);
        paint.setColor(android.graphics.Color.WHITE);
        // Wider numbers start further left. On a 200-pixel-wide icon, "7" starts at x=80 and "12"
        // at x=60. The y value is the text baseline, 10 pixels above the middle.
        float xFraction = number >= 10 ? .3f : .4f;
        canvas.drawText(String.valueOf(number), bitmap.getWidth() * xFraction, bitmap.getHeight() / 2 - 10, paint);
        return bitmap;
    }

    private enum PointMode {
        Normal,
        SinglePoint,
        NearBy,
        StopDetectApprovePoint
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    // After a random number of answers a trap point is shown instead of the next group.
    public void loadNextBatch() {
        // Clearing the id here blocks submitAnswer at once, before the task runs. For example,
        // with a limit of 7, the seventh recorded answer makes answerCount 7, so the trap loader
        // runs.
        currentGroupId = -1;
        if(answerCount < answerLimit) {
            new GroupPointLoaderTask().execute();
        } else {
            new TrapPointLoaderTask().execute();
        }
    }

    /**
     * Reads the next group off the UI thread; onPostExecute shows it on the UI thread.
     */
    public class GroupPointLoaderTask extends AsyncTask<Object, Object, List<POINode>> {

        @Override
        protected List<POINode> doInBackground(Object[] params) {
            currentGroupId = -1;
            try {

                return loadGroupNodes();

            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<POINode> nodes) {
            showGroupNodes(nodes);
        }



        /**
         * Returns an empty list once the iterator is exhausted. In Normal mode, a group where the
         * player already submitted or edited a point is skipped. A group with no resolvable points
         * is also skipped. Each skipped group adds one recursive call before the next id is tried.
         */
        private ArrayList<POINode> loadGroupNodes() throws SQLException {
            ArrayList<POINode> nodes = new ArrayList<>();
            if (pendingIterator != null && pendingIterator.hasNext()) {
                int playerId = UserProfile.getInstance(PointSubmissionActivity.this).getPlayerId();
                int workingPointId = pendingIterator.next();
                userPointsStatement.setInt(1, workingPointId);
                userPointsStatement.setInt(2, playerId);
                ResultSet rs = userPointsStatement.executeQuery();
                // Only Normal mode skips the user's own groups; the other modes show them anyway.
                if (rs.next()) {
                    if (mode == PointMode.Normal) {
                        rs.close();
                        return loadGroupNodes();
                    }
                }
                groupPointsStatement.setInt(1, workingPointId);
                rs = groupPointsStatement.executeQuery();
                while (rs.next()) {
                    POINode node = LayerResources.getPoiById(PointSubmissionActivity.this, rs.getInt(1));
                    if (node != null) {
                        // Numbers follow position among resolved nodes. For example, if rows 5, 6
                        // and 9 come back and 6 does not resolve, 5 gets icon 1 and 9 gets icon 2.
                        node.setBitmap(createNumberedIcon(nodes.size() + 1));
                        nodes.add(node);
                    }

                }
                rs.close();
                if (nodes.size() == 0) {
                    return loadGroupNodes();
                }
            }
            return nodes;
        }

        /**
         * A null list means the query threw, and an empty list means nothing is left; both go to
         * showNoPointError. Setting currentGroupId re-enables answering. The adapter is created
         * once and refilled on later batches.
         */
        protected void showGroupNodes(List<POINode> nodes) {
            if (nodes == null || nodes.size() == 0) {
                showNoPointError();
            } else {
                showMarkers(nodes);
                currentGroupId = nodes.get(0).getId();
                if (adapter == null) {
                    adapter = new PointGroupAdapter(PointSubmissionActivity.this, nodes);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.clearItems();
                    adapter.addItems(nodes);
                    adapter.refreshItems();
                }
                progressBar.setVisibility(View.GONE);
                // The edit button follows the first node only. Level 2 opens the editor with 2,
                // and level 3 or higher with 3. Any other level does nothing on click. The call
                // passes the node's position and id plus the map's current zoom, rotation and
                // focus.
                if (nodes.get(0).canEdit(PointSubmissionActivity.this)) {
                    editFab.setVisibility(View.VISIBLE);
                    editFab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = PointSubmissionActivity.this;
                            int level = UserProfile.getInstance(context).getUserLevel();
                            if (level == 2) {
                                ActivityNavigator.openAddPoint(context, 2, nodes.get(0).getPosition().getX(), nodes.get(0).getPosition().getY(), nodes.get(0).getId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                            } else if (level >= 3) {
                                ActivityNavigator.openAddPoint(context, 3, nodes.get(0).getPosition().getX(), nodes.get(0).getPosition().getY(), nodes.get(0).getId(), -1, mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                            }
                        }
                    });
                } else {
                    editFab.setVisibility(View.GONE);
                }
            }
        }
    }



    /**
     * Loads at most one trap point, and only while pending groups remain; otherwise it returns an
     * empty list.
     */
    public class TrapPointLoaderTask extends AsyncTask<Object, Object, List<POINode>> {

        @Override
        protected List<POINode> doInBackground(Object[] params) {
            currentGroupId = -1;
            try {

                return loadTrapNodes();

            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<POINode> nodes) {
            showTrapNodes(nodes);
        }

        private ArrayList<POINode> loadTrapNodes() throws SQLException {
            ArrayList<POINode> nodes = new ArrayList<>();
            // hasNext is checked without calling next, so loading a trap does not use up a group
            // id.
            if (pendingIterator != null && pendingIterator.hasNext()) {

                ResultSet rs = trapPointStatement.executeQuery();
                while (rs.next()) {
                    POINode node = LayerResources.getPoiById(PointSubmissionActivity.this, rs.getInt(1));
                    if (node != null) {
                        node.setBitmap(createNumberedIcon(nodes.size() + 1));
                        nodes.add(node);
                    }
                }
                rs.close();
            }
            return nodes;
        }

        protected void showTrapNodes(List<POINode> nodes) {

            // The counter and a new limit of 6 to 8 are set whether or not a trap was found. When
            // none was found, a group loader starts directly, so the user still gets the next
            // group.
            answerCount = 0;
            Random random = new Random();
            answerLimit = random.nextInt(3) + 6;

            if (nodes == null || nodes.size() == 0) {
                new GroupPointLoaderTask().execute();
            } else {
                showMarkers(nodes);
                // Answers given now are recorded against the trap point's group through the same
                // submitAnswer path.
                currentGroupId = nodes.get(0).getId();
                if (adapter == null) {
                    adapter = new PointGroupAdapter(PointSubmissionActivity.this, nodes);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.clearItems();
                    adapter.addItems(nodes);
                    adapter.refreshItems();
                }
                progressBar.setVisibility(View.GONE);
                if (nodes.get(0).canEdit(PointSubmissionActivity.this)) {
                    editFab.setVisibility(View.VISIBLE);
                    editFab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = PointSubmissionActivity.this;
                            int level = UserProfile.getInstance(context).getUserLevel();
                            if (level == 2) {
                                ActivityNavigator.openAddPoint(context, 2, nodes.get(0).getPosition().getX(), nodes.get(0).getPosition().getY(), nodes.get(0).getId(), -1,
                                        mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                            } else if (level >= 3) {
                                ActivityNavigator.openAddPoint(context, 3, nodes.get(0).getPosition().getX(), nodes.get(0).getPosition().getY(), nodes.get(0).getId(), -1,
                                        mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                            }
                        }
                    });
                } else {
                    editFab.setVisibility(View.GONE);
                }
            }
        }
    }

    // True when the last five taps came within three seconds.
    public boolean isRapidTapping() {
        boolean isRapidTapping = false;
        // Keeps a sliding window of the last five timestamps, and each call records one tap. For
        // example, taps at 0, 500, 1000, 1500 and 2900 ms span 2900 < 3000, so the result is true
        // and rapidTapCount becomes 1. A sixth tap at 3200 drops the 0, giving a span of 2700,
        // which is true again.
        if (recentTapTimes.size() == 5) {
            recentTapTimes.remove(0);
        }

        recentTapTimes.add(System.currentTimeMillis());

        if (recentTapTimes.size() == 5) {
            if (recentTapTimes.get(4) - recentTapTimes.get(0) < 3000) {
                isRapidTapping = true;
                rapidTapCount++;
            }
        }
        return isRapidTapping;

    }

    /**
     * Shows a dialog the user cannot cancel. It is dismissed from the Timer's own thread after
     * 2000 ms, and the Timer then cancels itself after that single run.
     */
    public void showWaitDialog() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(getString(R.string.please_wait));
        dialog.setMessage("Please wait.");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dialog.dismiss();
                timer.cancel();

            }
        }, 2000);
    }

    public int getRapidTapCount() {
        return rapidTapCount;
    }
}
