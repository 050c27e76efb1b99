package nortanix.remotecontrollibrary.Class;

/**
 * One keyboard button: Start, Stop or a numbered button at a position (0 to 7) of a page. Status 0
 * means held and 1 released; a button starts released.
 */
public class ButtonInformation {
    public int buttonIndex;
    private boolean start;
    private boolean stop;
    private int page;
    private int number;
    private int status = 1;

    public ButtonInformation(boolean isStart) {
        start = isStart;
        stop = !isStart;
    }

    public ButtonInformation(int page, int positionInPage, int buttonIndex) {
        this.page = page;
        this.number = positionInPage;
        this.buttonIndex = buttonIndex;
    }

    public boolean isStart() {
        return start;
    }

    public boolean isStop() {
        return stop;
    }

    public int getPage() {
        return page;
    }

    /**
     * The position in the page, which ButtonWriter turns into the button's bit.
     */
    public int getNumber() {
        return number;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
