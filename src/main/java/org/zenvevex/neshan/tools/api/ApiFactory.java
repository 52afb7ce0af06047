/*
 * Gives the app one place to get its data sources: JDBC connections to the bundled H2 database
 * through the LocalDatabase singleton, and Retrofit services for two remote base URLs. Each
 * Retrofit client is built lazily with a Gson converter on first use and then reused, while a
 * fresh service proxy is created on every call.
 */
package org.zenvevex.neshan.tools.api;

import android.content.Context;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.zurich.api.PointRoadService;
import org.zenvevex.neshan.zurich.api.WhereService;

public class ApiFactory {

    private static Retrofit shirazClient = null;
    private static Retrofit whereisClient = null;

    public static Connection openDatabase(Context context) throws SQLException {
        // Only the first call in the process decides name, path and version, because getInstance
        // keeps the instance it builds first; a null path means the app's databases directory.
        return LocalDatabase.getInstance(context, "shiraz", null, 308).connect();
    }

    public static PointRoadService getShirazService() {
        if (shirazClient == null) {
            shirazClient = new Retrofit.Builder()
                    .baseUrl(AppConfig.pointsUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return shirazClient.create(PointRoadService.class);
    }

    public static WhereService getWhereisService() {
        if (whereisClient == null) {
            whereisClient = new Retrofit.Builder()
                    .baseUrl(AppConfig.locateUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return whereisClient.create(WhereService.class);
    }

    public static boolean isSuccessful(Response<?> response) {
        // Only 2xx counts as success, so a 304 or a null response both yield false.
        return response != null && response.code() >= 200 && response.code() < 300;
    }
}
