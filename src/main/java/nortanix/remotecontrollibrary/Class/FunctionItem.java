package nortanix.remotecontrollibrary.Class;

import java.io.Serializable;

import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RAMP_DOWN;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RAMP_UP;

/**
 * One item of a button's sequence or step control. Types: 1 set, 2 set latch, 3 reset (value is
 * an output number), 6 wait (ms), 4 ramp up and 5 ramp down, 7 pwm max, 8 pwm min, 9 pwm
 * frequency. Ramps are handed in as hundredths of a second and kept in seconds, so 150 reads back
 * as 1.5; a double keeps every ramp from 0.1 to 2.0 s through the ×100 round trip.
 */
public class FunctionItem implements Serializable {
    private int type;
    private double value;
    private boolean validated;

    public FunctionItem() {
    }

    public FunctionItem(int type, int value, boolean validated) {
        this.type = type;
        setValue(value);
        this.validated = validated;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getValue() {
        return value;
    }

    /**
     * The type must be set first: it decides whether the value is in hundredths.
     */
    public void setValue(int value) {
        this.value = (type == CODE_RAMP_UP || type == CODE_RAMP_DOWN) ? value / 100.0 : value;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }
}
