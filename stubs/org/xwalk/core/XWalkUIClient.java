/*
 * STAND-IN for Crosswalk's UI client (a web engine is not rebuilt). Its default handling of a
 * page's JavaScript dialog shows the message in a dialog of the view's context: OK confirms it,
 * Cancel (all but alerts) or dismissing it cancels it.
 */
package org.xwalk.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class XWalkUIClient {

    public enum JavascriptMessageType {
        JAVASCRIPT_ALERT,
        JAVASCRIPT_CONFIRM,
        JAVASCRIPT_PROMPT,
        JAVASCRIPT_BEFOREUNLOAD
    }

    private final XWalkView view;

    public XWalkUIClient(XWalkView view) {
        this.view = view;
    }

    public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url,
                                           String message, String defaultValue,
                                           final XWalkJavascriptResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.view.getContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
        // Prompts get no text field and defaultValue is ignored; Crosswalk returns the entered
        // text for a prompt.
        if (type != JavascriptMessageType.JAVASCRIPT_ALERT) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
        }
        builder.show();
        return true;
    }
}
