/*
 * Pairs a button label with a callback that MessageDialog invokes, passing its checkbox state,
 * when the button is tapped.
 */
package app.forum;

public class DialogButton {
    ButtonClickListener listener;
    String text;

    public interface ButtonClickListener {
        void onClick(boolean checked);
    }

    public DialogButton(String text, ButtonClickListener listener) {
        this.text = text;
        this.listener = listener;
    }
}
