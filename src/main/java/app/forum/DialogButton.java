package app.forum;

/**
 * Label and optional callback for one MessageDialog button.
 */
public class DialogButton {
    ButtonClickListener listener;
    String text;

    public interface ButtonClickListener {
        void onClick(boolean z);
    }

    public DialogButton(String str, ButtonClickListener buttonClickListener) {
        this.text = str;
        this.listener = buttonClickListener;
    }
}
