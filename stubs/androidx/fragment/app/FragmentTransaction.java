/*
 * Stand-in for androidx.fragment's FragmentTransaction, written for this project: it records the
 * operations in a framework FragmentTransaction.
 */
package androidx.fragment.app;

public class FragmentTransaction {
    final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * The framework fragment manager plays only property animators, not the view animations
     * (R.anim) given here, so fragments come and go without animation.
     */
    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        transaction.add(containerViewId, fragment.host, tag);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        transaction.remove(fragment.host);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }

    public int commitAllowingStateLoss() {
        return transaction.commitAllowingStateLoss();
    }

    public void commitNowAllowingStateLoss() {
        transaction.commitNowAllowingStateLoss();
    }
}
