package nl.elletec.routeradar;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.elletec.routeradar.activities.main.MainActivity;

/**
 * The README's start: the backend stand-in from stubs/ runs on this machine, the app starts
 * through the manifest's launcher intent, and the texts of its first screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // The plugin has already started the server, so this prints the address the app was given.
        System.out.println("Backend: " + Backend.server().getBaseUrl());
        MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Views that are INVISIBLE or GONE are skipped with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
