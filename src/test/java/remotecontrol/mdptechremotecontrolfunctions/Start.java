package remotecontrol.mdptechremotecontrolfunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app on the phone (README: mvn -q test -Dtest=Start), lets it run, prints the current
 * screen and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Phone.setUp(6);
        MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
        Phone.run(Long.getLong("seconds", 1) * 1000);
        System.out.println("Current screen: " + activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentAnchor).getClass().getSimpleName());
        Phone.screenshot(activity.getWindow().getDecorView(), new File("target/start.png"));
    }
}
