/*
 * Update prompt dialog set up through a Builder in the same way as MessageDialog, but with the
 * custom_dialog_update layout and no separate message view. Builder.show copies title, message,
 * callbacks and flags into a new dialog, and the first show runs onCreate and bindViews to fill
 * the views. Either button dismisses the dialog and then runs its callback.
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

public class UpdateDialog extends Dialog implements View.OnClickListener {
    private String title;
    private String message;
    private TextView titleView;
    private TextView okButton;
    private ImageView closeButton;
    private ButtonCallback okCallback;
    private ButtonCallback closeCallback;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Overwritten by Builder.show, where the default is true, so the close button is shown.
     */
    private boolean showCloseButton = false;
    private boolean cancelable = true;

    public UpdateDialog(Context context) {
        super(context);
    }

    /**
     * Reads the fields the Builder set before show(); null text leaves that view empty.
     */
    private void bindViews() {
        titleView = findViewById(R.id.textTitle);
        okButton = findViewById(R.id.buttonOK);
        closeButton = findViewById(R.id.buttonClose);

        okButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        titleView.setText(title);
        // The message string becomes the OK button's label.
        okButton.setText(message);

        if (!showCloseButton) {
            closeButton.setVisibility(View.GONE);
        }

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

        // Dismisses first and then runs the matching callback, printing any exception instead of
        // throwing it. Unlike MessageDialog, the dismiss listener is not called directly here and
        // runs only through its registration in bindViews.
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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, and the transparent
        // window background lets the layout draw its own background.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_update);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        bindViews();
    }

    public static class Builder {
        private String title;
        private String message;
        private boolean showCloseButton = true;
        private ButtonCallback okCallback;
        private ButtonCallback closeCallback;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean cancelable = true;
        private Activity activity;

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

        /**
         * Returns null if the activity has been collected or is finishing, or if building or
         * showing the dialog throws.
         */
        public UpdateDialog show() {
            if (activityRef.get() == null || activityRef.get().isFinishing())
                return null;

            try {
                UpdateDialog dialog = new UpdateDialog(activity);

                dialog.title = title;
                dialog.message = message;
                dialog.okCallback = okCallback;
                dialog.closeCallback = closeCallback;
                dialog.dismissListener = dismissListener;
                dialog.showCloseButton = showCloseButton;
                dialog.cancelable = cancelable;

                // The fields have to be assigned before this call, because onCreate reads them on
                // the first show.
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
