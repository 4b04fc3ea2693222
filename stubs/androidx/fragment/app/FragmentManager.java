/*
 * Stand-in for androidx.fragment's FragmentManager, written for this project: a view of the
 * framework FragmentManager that deals in androidx Fragments.
 */
package androidx.fragment.app;

public class FragmentManager {
    final android.app.FragmentManager fragmentManager;

    FragmentManager(android.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fragmentManager.beginTransaction());
    }

    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment found = fragmentManager.findFragmentByTag(tag);
        return found instanceof FragmentHost ? ((FragmentHost) found).fragment : null;
    }

    public void popBackStack() {
        fragmentManager.popBackStack();
    }
}
