package testing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralretec.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): the backend server replacement on a loopback port, then the app under
 * Robolectric from its manifest, RalreTec created and pointed at the server by its server_config
 * setting, the launcher MainActivity started and each screen it hands over to, printing the texts
 * of the visible views of the screen that stays.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("backend server replacement on http://127.0.0.1:" + TestServer.get().port());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // a screen that finishes in onCreate (a gate) hands over to the one it started; a screen
        // that stays comes to the front, and one it starts on top of it (the invite page) follows
        for (int hops = 0; hops < 5; hops++) {
            Activity screen = controller.get();
            if (!screen.isFinishing()) controller.start().postCreate(null).resume().visible();
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            // the system's own pages (settings, the browser) are named, not shown
            while (next != null && next.getComponent() == null) {
                System.out.println("(system page: " + next.getAction() + ")");
                next = Shadows.shadowOf(screen).getNextStartedActivity();
            }
            if (next == null) break;
            controller = Robolectric.buildActivity(activityClass(next), next).create();
        }
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Activity screen = controller.get();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
