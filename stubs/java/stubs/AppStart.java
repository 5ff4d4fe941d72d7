/*
 * The start: does the host's part in starting the app, and no more. Robolectric is the host: it
 * switches Bluetooth on, puts two stand-in units in reach (heater with single dimmer; duo dimmer),
 * launches MainActivity, lets it run three seconds, then prints what the screen shows, the app's
 * scanner log (each line once), and saves the screen to target/screen.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synono.bts.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        // The host runs the list's loader task on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new BluetoothUnit("C4:BE:84:00:00:01", "Living room", 1, true, 1).comeIntoReach();
        new BluetoothUnit("C4:BE:84:00:00:02", "Bedroom", 2, false, 1).comeIntoReach();

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen:");
        print(screen, "  ");
        System.out.println("Scanner log:");
        Set<String> found = new LinkedHashSet<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothLeScanner")) found.add(item.msg);
        for (String line : found) System.out.println("  " + line);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String checked = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"" + checked);
        } else if (view instanceof ImageView && view.getId() != View.NO_ID) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
