import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allera.vsportoframework.AppHost;
import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the stand-in API server and the app in its host, Robolectric, lets the feed load
 * and the first item play, prints what the main screen shows and saves it as target/start.png.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        MainActivity activity = host.launch();
        AppHost.waitFor(() -> AppHost.rows(activity).getChildCount() > 0);
        AppHost.idleFor(1000);
        AppHost.waitFor(PlayerWrapper::isPlaying);
        AppHost.idleFor(1000);
        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + (view.getId() == View.NO_ID ? "" : "  "));
            }
        }
    }
}
