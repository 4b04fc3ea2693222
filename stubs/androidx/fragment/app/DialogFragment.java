/*
 * Stand-in for androidx.fragment's DialogFragment, written for this project; the framework
 * DialogFragment under its FragmentHost creates, shows and dismisses the dialog.
 */
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment {

    public void show(FragmentManager manager, String tag) {
        host.show(manager.fragmentManager, tag);
    }

    public int show(FragmentTransaction transaction, String tag) {
        return host.show(transaction.transaction, tag);
    }

    public void dismiss() {
        host.dismiss();
    }

    public void dismissAllowingStateLoss() {
        host.dismissAllowingStateLoss();
    }

    public Dialog getDialog() {
        return host.getDialog();
    }

    public void setCancelable(boolean cancelable) {
        host.setCancelable(cancelable);
    }

    public void setShowsDialog(boolean showsDialog) {
        host.setShowsDialog(showsDialog);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getContext(), host.getTheme());
    }

    public void onDismiss(DialogInterface dialog) {
        host.dismissed(dialog);
    }
}
