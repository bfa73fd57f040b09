/*
 * STAND-IN for Crosswalk's answer to a page's JavaScript dialog (see XWalkUIClient in this folder).
 */
package org.xwalk.core;

public interface XWalkJavascriptResult {

    void confirm();

    void cancel();
}
