/*
 * Handles point commands: for PointDeleted, it removes the local point whose server id is given. A
 * parse failure in the constructor leaves pointId at 0 and operation null.
 */
package org.zenvevex.neshan.zurich.command;

import android.content.Context;

import java.sql.SQLException;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.PointStore;

public class PointAction extends Action {
    private int pointId = 0;
    private PointOperation operation;

    PointAction(Context context, JSONObject data) {
        super(context);
        try {
            this.pointId = data.getInt("id");
            this.operation = PointOperation.valueOf(data.getString("action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void execute() {
        switch (operation) {
            case PointDeleted:
                try {
                    PointStore store = new PointStore(context);
                    // Deletes by the server's id, the same id that PointSync stores with each
                    // point.
                    store.deleteByServerId(this.pointId);
                } catch (SQLException exception) {
                    exception.printStackTrace();
                }

                break;
        }
    }

    enum PointOperation {
        PointDeleted
    }

}
