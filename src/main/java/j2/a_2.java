package j2;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

// Same parameters as Activity#startIntentSenderForResult.
public interface a_2 {

    /**
     * The call can throw SendIntentException, which callers must handle.
     */
    void a(IntentSender intentSender, int requestCode, Intent intent, int flagsMask, int flagsValues, int extraFlags, Bundle bundle)
            throws IntentSender.SendIntentException;
}
