/*
 * Stand-in for the KProgressHUD library, which no registry here serves: a plain dialog with a
 * spinner and the label and details texts. Only the members that the app calls are here.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style { SPIN_INDETERMINATE }

    private final Context context;
    private String label, detailsLabel;
    private Dialog dialog;

    private KProgressHUD(Context context) {
        this.context = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /**
     * The style is ignored here. In the library, setStyle chooses the indicator the HUD shows;
     * this stub always shows a plain ProgressBar.
     */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setLabel(String label) {
        this.label = label;
        return this;
    }

    public KProgressHUD setDetailsLabel(String detailsLabel) {
        this.detailsLabel = detailsLabel;
        return this;
    }

    public KProgressHUD show() {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(new ProgressBar(context));
        for (String text : new String[]{label, detailsLabel}) {
            if (text != null) {
                TextView view = new TextView(context);
                view.setText(text);
                box.addView(view);
            }
        }
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(box);
        dialog.show();
        return this;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
