package remotecontrol.mdptechremotecontrolfunctions;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentMain;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardTest {
    @Test
    public void connectsAndShowsTheKeyboard() throws Exception {
        Phone.setUp(10);
        MasterActivity activity = Phone.startToKeyboard();
        Phone.screenshot(activity.getWindow().getDecorView(), new File("target/keyboard.png"));
        assertTrue(Phone.current(activity) instanceof FragmentMain);
    }
}
