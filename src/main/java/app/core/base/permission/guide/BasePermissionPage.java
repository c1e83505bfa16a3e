/*
 * show builds the dialog in code: a vertical layout with the page's background color, a frame that
 * the subclass fills, and a full-width button below it. The button dismisses the dialog and then
 * calls onConfirm with the guide's host. Dismissal in any form calls onDismiss.
 */
package app.core.base.permission.guide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A guide's dialog: the page's own content above one button, which confirms.
 */
public abstract class BasePermissionPage {
    private final BasePermissionGuide guide;
    private FrameLayout content;

    public BasePermissionPage(BasePermissionGuide guide) {
        this.guide = guide;
    }

    public Context getContext() {
        // The guide's host activity is the context for the dialog and its views.
        return guide.host;
    }

    public View findViewById(int id) {
        // content is created only in show, so this works from onCreateContent onward.
        return content.findViewById(id);
    }

    public abstract void onCreateContent(FrameLayout parent);

    public abstract void onConfirm(Activity host);

    public abstract void onDismiss();

    public abstract int getBackgroundColor();

    public abstract String getButtonText();

    final void show() {
        final Dialog dialog = new Dialog(getContext());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getBackgroundColor());
        content = new FrameLayout(getContext());
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Runs after the frame is attached and before the dialog is shown, so the subclass's views
        // are in place when it appears.
        onCreateContent(content);
        Button button = new Button(getContext());
        button.setText(getButtonText());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing also fires the dismiss listener, so onDismiss is called on a confirm
                // too, not only on cancel.
                dialog.dismiss();
                onConfirm(guide.host);
            }
        });
        root.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Qualified with the page, so it calls the page's onDismiss rather than the
                // listener's own method.
                BasePermissionPage.this.onDismiss();
            }
        });
        dialog.show();
    }
}
