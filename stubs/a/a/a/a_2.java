// Stand-in for the app-protection shell's start hook (a.a.a.a_2), which is not in the tree.
// It does nothing, so ShellApplication goes on to create the real application wrapper.
package a.a.a;

import android.app.Application;

public class a_2 {
    public static void a(Application application) {
    }
}
