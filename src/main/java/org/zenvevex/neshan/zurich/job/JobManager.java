/*
 * Persists pending jobs in a "jobs" table and replays them. Each add*Job method builds a job with
 * id 0 and inserts a row with its serialized data, its type name and a timestamp. runPendingJobs
 * loads up to 100 rows and rebuilds each one by constructing the class for its type with
 * placeholder arguments and calling deserialize. It then calls execute with a running index. Jobs
 * remove their own rows through deleteJob once the server confirms them, so unconfirmed rows stay
 * for the next run. getInstance shares one manager.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;
import android.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.zurich.database.PointStore;
import org.zenvevex.neshan.zurich.request.RoadErrorsEntity;

public class JobManager {

    /**
     * Constant names are stored as-is in the type column and parsed back with valueOf. Renaming a
     * constant makes valueOf throw for existing rows of that type, and loadJobs then skips those
     * rows.
     */
    public enum JobType {
        addPoint,
        Validate,
        Register,
        EditPoint,
        ViewPoint,
        DontKnow,
        Violation,
        DeletePoint,
        confirmToken,
        PointErrorReport,
        RoadErrorReport,
        addEvent,
        LOGOUT,
        pointComment,
        pointImage
    }

    private static JobManager instance;
    private final Context context;

    private JobManager(Context context) {
        this.context = context;
    }

    /**
     * The check is not synchronized. The context from the first call is kept for the life of the
     * instance and used by every job this manager creates.
     */
    public static JobManager getInstance(Context context) {
        if (instance == null) {
            instance = new JobManager(context);
        }
        return instance;
    }

    /**
     * The running index gives each job a distinct result key within the batch, e.g. res0, res1.
     * Rows that fail to load never reach this loop. Requests complete asynchronously, so the lock
     * covers only issuing them, not their responses.
     */
    public synchronized void runPendingJobs() throws SQLException {
        int i = 0;
        for (Job job : loadJobs()) {
            job.execute(i, this);
            i++;
        }
    }

    /**
     * Joins the ids into a comma list, e.g. [4, 7, 9] becomes "DELETE FROM jobs WHERE id in
     * (4,7,9)". An empty list would give "in ()". The only caller calls this only when ids were
     * found.
     */
    private void deleteJobs(List<Integer> ids) {
        StringBuilder idsStr = new StringBuilder();
        boolean hasIds = false;
        for (Integer id : ids) {
            if (hasIds) {
                idsStr.append(',');
            }
            idsStr.append(id);
            hasIds = true;
        }
        String sql = String.format(Locale.US, "DELETE FROM jobs WHERE id in (%s)", idsStr.toString());

        try {
            try (Statement stmt = ApiFactory.openDatabase(context).createStatement()) {
                stmt.execute(sql);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private List<Job> loadJobs() throws SQLException {
        List<Job> jobs = new ArrayList<>();

        // Without an ORDER BY, which 100 rows come back is up to the database. Rows left over are
        // reached as confirmed rows get deleted.
        String sql = "SELECT type,data,id FROM jobs LIMIT 100";
        try (Statement stmt = ApiFactory.openDatabase(context).createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
        while (rs.next()) {
            try {
                Job job = null;
                String jobType = rs.getString(1);
                String data = rs.getString(2);
                int id = rs.getInt(3);

                // The constructor arguments are placeholders, and deserialize supplies the real
                // state. The constructors still run their own work, such as a PointStore lookup
                // for point 0 and the connectivity check. deserialize then overwrites those values
                // for the types that store them.
                switch (JobType.valueOf(jobType)) {
                    case pointComment:
                        job = new CommentJob(context, id, 0, null, 0);
                        break;
                    case pointImage:
                        job = new ImageJob(context, id, 0, null);
                        break;
                    case addEvent:
                        job = new AddEventRequest(context, id, 0);
                        break;
                    case addPoint:
                        job = new AddPointRequest(context, id, 0);
                        break;
                    case PointErrorReport:
                        job = new PointErrorJob(context, id, 0, 0, null, null);
                        break;
                    case Violation:
                        job = new ViolationJob(context, id, 0);
                        break;
                    case RoadErrorReport:
                        job = new RoadErrorJob(context, id, null);
                        break;
                    case Validate:
                        job = new ValidateJob(context, id, 0, false);
                        break;
                    case EditPoint:
                        job = new EditPointRequest(context, id, 0, 0);
                        break;
                    case DontKnow:
                        job = new UnknownRequest(context, id, 0);
                        break;
                    case DeletePoint:
                        job = new DeletePointRequest(context, id, 0);
                        break;
                    case confirmToken:
                        job = new ConfirmTokenRequest(context, id, null);
                        break;
                    case Register:
                        job = new RegisterJob(context, id, null);
                        break;
                    case ViewPoint:
                        job = new ImpactRequest(context, id, 0);
                        break;
                    case LOGOUT:
                        job = new LogoutJob(context, id);
                        break;
                }

                // An unknown type makes valueOf throw, which leaves job null, and bad data makes
                // deserialize throw. In either case the catch prints the error, skips the row and
                // leaves it in the table.
                job.deserialize(data);
                jobs.add(job);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        }

        return jobs;
    }

    /**
     * Scans every addPoint row, deserializes it and compares its point id. It deletes the matches
     * in one statement and returns whether any matched.
     */
    public synchronized boolean removeAddPointJobs(int pointId) throws SQLException {
        List<Integer> jobIds = new ArrayList<>();

        try (PreparedStatement prepStmt = ApiFactory.openDatabase(context).prepareStatement("SELECT data,id FROM jobs WHERE type=?")) {
        prepStmt.setString(1, JobType.addPoint.toString());
        try (ResultSet rs = prepStmt.executeQuery()) {

        while (rs.next()) {
            String data = rs.getString(1);
            int id = rs.getInt(2);
            AddPointRequest job = new AddPointRequest(context, id, 0);
            job.deserialize(data);

            if (job.getPointId() == pointId) {
                jobIds.add(job.getId());
            }
        }
        }
        }

        if (jobIds.size() > 0) {
            deleteJobs(jobIds);
            return true;
        } else
            return false;
    }

    /**
     * The argument is the point id, passed as the third constructor argument. The returned job
     * keeps id 0, because the database assigns the row id and it is not written back. Calling
     * getId or deleteJob with this object therefore does not address its row.
     */
    public Job addPointJob(int id) {
        Job addPointJob = new AddPointRequest(context, 0, id);
        insertJob(addPointJob, JobType.addPoint);
        return addPointJob;
    }

    public Job addEventJob(int id) {
        AddEventRequest addEventRequest = new AddEventRequest(context, 0, id);
        insertJob(addEventRequest, JobType.addEvent);
        return addEventRequest;
    }

    public Job addEditPointJob(int id, int originPointId) {
        Job editPointJob = new EditPointRequest(context, 0, id, originPointId);
        insertJob(editPointJob, JobType.EditPoint);
        return editPointJob;
    }

    public Job addRegisterJob(String name) {
        Job registerJob = new RegisterJob(context, 0, name);
        insertJob(registerJob, JobType.Register);
        return registerJob;
    }

    public Job addLogoutJob() {
        Job logoutJob = new LogoutJob(context, 0);
        insertJob(logoutJob, JobType.LOGOUT);
        return logoutJob;
    }

    public Job addConfirmTokenJob(String token) {
        Job confirmToken = new ConfirmTokenRequest(context, 0, token);
        insertJob(confirmToken, JobType.confirmToken);
        return confirmToken;
    }

    public Job addDeletePointJob(int id) {
        Job deletePoint = new DeletePointRequest(context, 0, id);
        insertJob(deletePoint, JobType.DeletePoint);
        return deletePoint;
    }

    public Job addPointErrorJob(int id, int type, String description, String imagePath) {
        Job pointError = new PointErrorJob(context, 0, id, type, description, imagePath);
        insertJob(pointError, JobType.PointErrorReport);
        return pointError;
    }

    public Job addRoadErrorJob(RoadErrorsEntity roadErrors) {
        Job roadError = new RoadErrorJob(context, 0, roadErrors);
        insertJob(roadError, JobType.RoadErrorReport);
        return roadError;
    }

    /**
     * The row is inserted before the point is marked validated with 1. insertJob swallows its own
     * errors, so a failed insert still marks the point. Only a SQLException from PointStore makes
     * this return null, and in that case the row was already inserted.
     */
    public Job addValidateJob(int id, boolean isValid) {
        Job job = null;
        try {
            Job validateJob = new ValidateJob(context, 0, id, isValid);
            insertJob(validateJob, JobType.Validate);
            new PointStore(context).setValidated(id, 1);
            job = validateJob;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return job;
    }

    /**
     * Queues a job only when markImpacted returns true. Otherwise, or on a SQLException, it
     * returns null and stores nothing.
     */
    public Job addViewPointJob(int pointId) {
        try {
            PointStore store = new PointStore(context);
            if (store.markImpacted(pointId)) {
                Job job = new ImpactRequest(context, 0, pointId);
                insertJob(job, JobType.ViewPoint);
                return job;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Job addViolationJob(int violationCode) {
        Job violationJob = new ViolationJob(context, 0, violationCode);
        insertJob(violationJob, JobType.Violation);
        Log.e("VIOLATION", "VIOLATION ADDED");
        return violationJob;
    }

    /**
     * Parameters are bound by index, so their order in the code does not matter. If serialize
     * throws, the error is printed and the job is not stored, and callers still get the job back.
     */
    private synchronized void insertJob(Job job, JobType jobType) {

        try {
            String sql = "insert into jobs (type,data,date) VALUES ( ?,?,?)";
            try (PreparedStatement ps = ApiFactory.openDatabase(context).prepareStatement(sql)) {
                ps.setString(2, job.serialize());
                ps.setString(1, jobType.toString());
                ps.setTimestamp(3, new Timestamp(new Date().getTime()));
                ps.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same sequence as addValidateJob, except that the point is marked -1 instead of 1.
     */
    public Job addDontKnowJob(int id) {
        Job job = null;
        try {
            Job dontKnowJob = new UnknownRequest(context, 0, id);
            insertJob(dontKnowJob, JobType.DontKnow);
            new PointStore(context).setValidated(id, -1);
            job = dontKnowJob;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return job;
    }

    /**
     * Jobs call this from their response callbacks. An id with no row, such as 0, deletes nothing.
     */
    public void deleteJob(int id) {
        try {
            String sql = "DELETE FROM jobs WHERE id =?";
            try (PreparedStatement ps = ApiFactory.openDatabase(context).prepareStatement(sql)) {
                ps.setInt(1, id);
                ps.execute();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
