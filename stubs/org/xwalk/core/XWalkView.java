/*
 * STAND-IN for Crosswalk's web view (a web engine is not rebuilt): a plain view that the UI
 * client's dialogs belong to; it renders nothing.
 */
package org.xwalk.core;

import android.content.Context;
import android.view.View;

public class XWalkView extends View {

    public XWalkView(Context context) {
        super(context);
    }
}
