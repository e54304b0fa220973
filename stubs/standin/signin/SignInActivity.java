// Stand-in for the Google Sign-In and Facebook Login screens: the person types a name and an
// e-mail address; OK returns them (with a user id and a session token) to the caller's
// onActivityResult, Cancel, Back or an empty field returns RESULT_CANCELED. The views carry the
// tags "name", "email", "ok" and "cancel".
package standin.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;

public class SignInActivity extends Activity {

    /** "GOOGLE" or "FACEBOOK" (ActivityConstants.LoginProvider names), in and out. */
    public static final String EXTRA_PROVIDER = "signin_provider";
    public static final String EXTRA_NAME = "signin_name";
    public static final String EXTRA_EMAIL = "signin_email";
    public static final String EXTRA_ID = "signin_id";
    public static final String EXTRA_TOKEN = "signin_token";

    private EditText nameInput;
    private EditText emailInput;
    private String provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provider = getIntent().getStringExtra(EXTRA_PROVIDER);
        if (provider == null) {
            provider = "GOOGLE";
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("FACEBOOK".equalsIgnoreCase(provider) ? "Facebook" : "Google");
        root.addView(title);

        nameInput = new EditText(this);
        nameInput.setTag("name");
        nameInput.setHint("Name");
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        root.addView(nameInput);

        emailInput = new EditText(this);
        emailInput.setTag("email");
        emailInput.setHint("E-mail");
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(emailInput);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button ok = new Button(this);
        ok.setTag("ok");
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        Button cancel = new Button(this);
        cancel.setTag("cancel");
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        buttons.addView(ok);
        buttons.addView(cancel);
        root.addView(buttons);

        setContentView(root);
    }

    /**
     * The user id is the provider's prefix and the e-mail in lower case ("google_a@b.com",
     * "facebook_a@b.com"), so the same person on the same provider is always the same user.
     */
    private void confirm() {
        String name = nameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (name.length() == 0 || email.length() == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_PROVIDER, provider.toUpperCase(Locale.ROOT));
        data.putExtra(EXTRA_NAME, name);
        data.putExtra(EXTRA_EMAIL, email);
        // Google and Facebook give their own account ids, not ones built from the e-mail address.
        data.putExtra(EXTRA_ID, provider.toLowerCase(Locale.ROOT) + "_" + email);
        // A random UUID, not a token the provider issued.
        data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
