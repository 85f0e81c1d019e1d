package net.renvonia.common.util;

import net.renvonia.cmsv6.view.ui.ProgressDialog;

/**
 * Shows and hides the app's progress dialog.
 */
public class DialogUtil {

    /**
     * Sets the text and shows the dialog, unless it is already showing.
     */
    public static void showProgressDialog(ProgressDialog dialog, String text) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.setTv(text);
            dialog.show();
        }
    }

    public static void dismissProgressDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
