/*
 * Custom single-button message dialog built through its nested Builder. Builder.show copies the
 * collected text, callbacks and flags into a new dialog's fields and shows it; showing triggers
 * onCreate, which inflates custom_dialog, and bindViews then pushes those fields into the views.
 * Either button dismisses the dialog, runs that button's callback and then calls the dismiss
 * listener directly.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellanex.app.R;

import java.lang.ref.WeakReference;

public class MessageDialog extends Dialog implements View.OnClickListener {
    private String title;
    private String message;
    private String buttonText;
    private TextView titleView;
    private TextView messageView;
    private TextView okButton;
    private ImageView closeButton;
    private ButtonCallback okCallback;
    private ButtonCallback closeCallback;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * These defaults are overwritten by Builder.show, where showCloseButton defaults to true, so
     * dialogs built there show the close button.
     */
    private boolean showCloseButton = false;
    private boolean cancelable = true;

    public MessageDialog(Context context) {
        super(context);
    }

    /**
     * Runs from onCreate, after the Builder has set the fields; a null title, message or button
     * text leaves that view empty.
     */
    private void bindViews() {
        titleView = findViewById(R.id.textTitle);
        messageView = findViewById(R.id.textContent);
        okButton = findViewById(R.id.buttonOK);
        closeButton = findViewById(R.id.buttonClose);

        okButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        titleView.setText(title);
        messageView.setText(message);
        okButton.setText(buttonText);

        if (!showCloseButton) {
            closeButton.setVisibility(View.GONE);
        }

        // Applies the Builder's cancelable flag and dismiss listener to the dialog itself.
        setCancelable(cancelable);
        setOnDismissListener(dismissListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Dismisses before running the callback, and an exception from the callback is printed
        // instead of propagating.
        try {
            if (id == R.id.buttonClose) {
                dismiss();
                if (closeCallback != null)
                    closeCallback.onClick();
            } else if (id == R.id.buttonOK) {
                dismiss();
                if (okCallback != null)
                    okCallback.onClick();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // After the button handling, the dismiss listener is also invoked directly with this
        // dialog.
        if (dismissListener != null)
            dismissListener.onDismiss(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, and the transparent
        // window background lets the layout draw its own background.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        bindViews();
    }

    public static class Builder {
        private String title;
        private String message;
        private String buttonText;
        private boolean showCloseButton = true;
        private ButtonCallback okCallback;
        private ButtonCallback closeCallback;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean cancelable = true;
        private Activity activity;

        /**
         * Checked in show() to see whether the activity is still around; the dialog itself is
         * built from the strong reference.
         */
        private final WeakReference<Activity> activityRef;

        public Builder(Activity activity) {
            this.activity = activity;

            activityRef = new WeakReference<Activity>(activity);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCloseCallback(ButtonCallback closeCallback) {
            this.closeCallback = closeCallback;
            return this;
        }

        public Builder setOkCallback(ButtonCallback okCallback) {
            this.okCallback = okCallback;
            return this;
        }

        public Builder setButtonText(String text) {
            this.buttonText = text;
            return this;
        }

        public MessageDialog show() {
            // Returns null when the activity is gone or finishing, or when building or showing the
            // dialog throws, so callers must handle null.
            if (activityRef.get() == null || activityRef.get().isFinishing())
                return null;

            try {
                MessageDialog dialog = new MessageDialog(activity);

                dialog.title = title;
                dialog.message = message;
                dialog.buttonText = buttonText;
                dialog.okCallback = okCallback;
                dialog.closeCallback = closeCallback;
                dialog.dismissListener = dismissListener;
                dialog.showCloseButton = showCloseButton;
                dialog.cancelable = cancelable;

                // The fields are assigned before show() because onCreate, which reads them through
                // bindViews, runs on the first show.
                dialog.show();

                return dialog;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }
    }

    public interface ButtonCallback {
        void onClick();
    }
}
