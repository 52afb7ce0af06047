/*
 * Base type for server-sent commands: each subclass implements execute(), and may override
 * showDialog(), which does nothing by default.
 */
package org.zenvevex.neshan.zurich.command;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

public abstract class Action {
    final Context context;

    Action(Context context) {
        this.context = context;
    }

    public abstract void execute();

    public void showDialog(AppCompatActivity activity) {

    }

}
