/*
 * Builds a dialog from the custom_dialog layout. The constructor sets the title, message, icon and
 * buttons that are present, and hides each button slot whose DialogButton is null. When both
 * buttons are absent, the whole button row is hidden. A tap on a slot reaches onClick, which
 * dismisses the dialog and then passes the play-later checkbox state to that button's callback.
 * showPlayLater must run first for the checkbox to be read, and applyStyle adjusts buttons after
 * construction.
 */
package app.forum;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.srimadbhagavadgita.R;

/**
 * General dialog with a header, body text, top icon and up to two buttons. yesButton goes in
 * the rlBtnYes slot, noButton in the rlBtnNo slot.
 */
public class MessageDialog extends Dialog implements View.OnClickListener {
    CheckBox playLaterCheckBox;
    private final ImageView yesIcon;
    private final ImageView noIcon;
    private final TextView yesText;
    private final TextView noText;
    private final LinearLayout buttonContainer;
    private final DialogButton yesButton;
    private final DialogButton noButton;

    public MessageDialog(BaseActivity activity, String title, CharSequence message, int iconRes, DialogButton yesButton, DialogButton noButton) {
        super(activity);
        // This must precede setContentView, since Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.yesButton = yesButton;
        this.noButton = noButton;
        setContentView(R.layout.custom_dialog);
        // The transparent window background means only the layout's own background is drawn around
        // the content.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        setCancelable(true);
        TextView headerText = findViewById(R.id.tvCustomDialogHeaderTxt);
        if (title != null) {
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(title);
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(12));
        }
        TextView bodyText = findViewById(R.id.tvBodySubTxt);
        // An empty message is treated like null and leaves the body view as the layout defines it.
        if (message != null && message.length() > 0) {
            bodyText.setVisibility(View.VISIBLE);
            bodyText.setText(message);
            bodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(11));
        }
        float buttonTextSize = DialogUtils.scaleWidthFloat(9);
        RelativeLayout buttonYesLayout = findViewById(R.id.rlBtnYes);
        RelativeLayout buttonNoLayout = findViewById(R.id.rlBtnNo);
        yesText = findViewById(R.id.tvBtnYes);
        yesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        noText = findViewById(R.id.tvBtnNo);
        noText.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        yesIcon = findViewById(R.id.ivYesBtn);
        noIcon = findViewById(R.id.ivNoBtn);
        // Only slots that have a button are wired to this dialog's onClick.
        if (yesButton != null) {
            buttonYesLayout.setOnClickListener(this);
            buttonYesLayout.setVisibility(View.VISIBLE);
            yesText.setText(yesButton.text);
        } else {
            buttonYesLayout.setVisibility(View.GONE);
        }
        if (noButton != null) {
            buttonNoLayout.setOnClickListener(this);
            buttonNoLayout.setVisibility(View.VISIBLE);
            noText.setText(noButton.text);
        } else {
            buttonNoLayout.setVisibility(View.GONE);
        }
        ImageView imageView = findViewById(R.id.ivTopIcon);
        if (iconRes != 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(iconRes);
        }
        this.buttonContainer = findViewById(R.id.llBtnContainer);
        // This check runs after both slots are set, so the row collapses only when neither button
        // exists.
        if (buttonNoLayout.getVisibility() == View.GONE && buttonYesLayout.getVisibility() == View.GONE) {
            this.buttonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Until this runs, playLaterCheckBox stays null and onClick always passes false.
     */
    public void showPlayLater() {
        try {
            LinearLayout linearLayout = findViewById(R.id.llCheckBox);
            this.playLaterCheckBox = findViewById(R.id.cbPlayLater);
            linearLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Style 1 sets the button row to 36 scaled units tall and enlarges the button text. Style 2
     * shows icons on the yes and no buttons. Any other value changes nothing.
     */
    public void applyStyle(int style) {
        if (style != 1) {
            if (style == 2) {
                if (this.yesIcon != null) {
                    this.yesIcon.setImageResource(R.drawable.google96);
                    this.yesIcon.setVisibility(View.VISIBLE);
                }
                if (this.noIcon != null) {
                    this.noIcon.setImageResource(R.drawable.facebook96);
                    this.noIcon.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            }
            return;
        }
        if (this.buttonContainer != null) {
            this.buttonContainer.getLayoutParams().height = DialogUtils.scaleWidth(36);
        }
        if (this.noText != null) {
            this.noText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(10));
        }
        if (this.yesText != null) {
            this.yesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(10));
        }
    }

    @Override
    public void onClick(View view) {
        boolean isChecked = false;
        if (this.playLaterCheckBox != null && this.playLaterCheckBox.isChecked()) {
            isChecked = true;
        }
        switch (view.getId()) {
            case R.id.rlBtnNo:
                // The dialog closes before the callback runs; a button whose listener is null only
                // closes the dialog.
                dismiss();
                if (this.noButton != null) {
                    if (this.noButton.listener != null) {
                        this.noButton.listener.onClick(isChecked);
                    }
                }
                System.gc();
                return;
            case R.id.rlBtnYes:
                dismiss();
                if (this.yesButton != null) {
                    if (this.yesButton.listener != null) {
                        this.yesButton.listener.onClick(isChecked);
                    }
                }
                System.gc();
                return;
            default:
                return;
        }
    }
}
