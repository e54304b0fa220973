/*
 * Modal loading indicator that shows the loading layout over the given BaseActivity.
 */
package app.forum;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.pelvinia.base.BaseActivity;
import com.pelvinia.srimadbhagavadgita.R;

public class LoadingDialog extends Dialog
{
    private BaseActivity activity;
    public LoadingDialog(BaseActivity activity)
    {
        super(activity);
        //no title for this dialog, transparent background with a light dim
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(.1f);
        setContentView(R.layout.loading);
        // The back key and taps outside do not close it, so whoever shows it must call dismiss.
        setCancelable(false);
    }
}
