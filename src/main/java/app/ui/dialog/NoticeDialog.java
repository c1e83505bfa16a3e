/*
 * Shows a rate-the-app prompt in the custom_dialog layout, filling its title, message and OK label
 * from the rate strings. showRateDialog builds one on an activity and shows it. onCreate wires
 * both buttons to onClick, where OK opens the link IntentUtil gives and either button then
 * dismisses the dialog.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sellanex.app.R;

import app.util.IntentUtil;

/**
 * Asks the user to rate the app; Rate opens the app's store page.
 */
public class NoticeDialog extends Dialog implements View.OnClickListener {

    public NoticeDialog(Context context) {
        super(context);
    }

    public static void showRateDialog(Activity activity) {
        new NoticeDialog(activity).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be dropped before setContentView adds content, or the window
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        // A transparent window background lets the layout's own shape show in place of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.string_rate_title);
        ((TextView) findViewById(R.id.textContent)).setText(R.string.string_rate_message);
        ((TextView) findViewById(R.id.buttonOK)).setText(R.string.string_rate_now);
        findViewById(R.id.buttonOK).setOnClickListener(this);
        findViewById(R.id.buttonClose).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonOK) {
            IntentUtil.openDefaultLink(getContext());
        }
        dismiss();
    }
}
