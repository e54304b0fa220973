/*
 * Dialog button callback created from a DeleteClickListener, which it keeps in a final field.
 */
package app.forum;

class DeleteCancelListener implements DialogButton.ButtonClickListener {
    final DeleteClickListener clickListener;

    DeleteCancelListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(boolean checked) {

    }
}
