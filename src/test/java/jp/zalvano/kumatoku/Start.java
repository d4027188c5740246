package jp.zalvano.kumatoku;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.zalvano.kumatoku.splash.SplashActivity;

/**
 * The start command (README): Robolectric is the host. It launches the app from its launcher activity through the
 * manifest's Application, against the API stand-in, opens each screen the app starts, taps what a first-time user
 * taps (agree, agree, the first area, start) and saves a screenshot of each screen under target/screens/.
 * Then it launches the app again, as a returning user, to the main timeline.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestCase {
    private int count;

    @Test
    public void start() throws Exception {
        Activity splash = show(launch(SplashActivity.class));
        Activity terms = show(next());
        tap(terms, R.id.btnAgreeTermsOfUse);
        Activity disclaimer = show(next());
        tap(disclaimer, R.id.btnAgreeDisclaimer);
        Activity area = show(next());
        ((ListView) area.findViewById(R.id.listRefine)).performItemClick(null, 0, 0);
        tap(area, R.id.btnIndicate);
        Activity appStart = show(next());
        tap(appStart, R.id.startMission);
        show(next());

        show(launch(SplashActivity.class));
        show(next());
    }

    private Activity show(Activity activity) throws IOException {
        waitUntil("a laid-out screen", () -> activity.getWindow().getDecorView().getWidth() > 0);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s.png", ++count, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getName() + " -> " + file.getPath());
        return activity;
    }
}
