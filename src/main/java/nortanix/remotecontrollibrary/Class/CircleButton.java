/*
 * Button that measures itself as a square whose side is the size carried by the height spec; the
 * size in the width spec is never used.
 */
package nortanix.remotecontrollibrary.Class;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;

public class CircleButton extends AppCompatButton {
    public CircleButton(Context context) {
        super(context);
    }

    /**
     * Skipping super.onMeasure is allowed here because setMeasuredDimension is called.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // square button sized on the height
        setMeasuredDimension(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        Log.d("CircleButton", "onMeasure()--> w: " + widthMeasureSpec + " h: " + heightMeasureSpec);
    }
}
