/*
 * Periodically turns the states of a shared list of button records into three-byte messages and
 * writes them over a BLE connection. The constructor builds a one-thread scheduler and a reusable
 * DirectData bound to the connection's button characteristic. Start schedules the task at a fixed
 * rate, and Stop shuts the pool down. Other code marks buttons through ButtonStateChanged and
 * resetAllButton, and each run writes a message for every button whose status is 0. setListButton
 * must be called before Start, because the task iterates the list without a null check.
 */
package nortanix.remotecontrollibrary;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nortanix.remotecontrollibrary.Class.ButtonInformation;
import nortanix.remotecontrollibrary.Class.DirectData;

import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_SEND_BUTTON;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_SEND_START;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_SEND_STOP;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.FIRST_SEND_DATA_WAIT;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_DATA_INTERVAL;

public class ButtonWriter { 
    private ScheduledThreadPoolExecutor SCHpool;
    private BleConnection bleConnection;
    private DirectData directData;
    private boolean writing;
    private List<ButtonInformation> listButton;

    public ButtonWriter(BleConnection b){
        bleConnection = b;
        init();
    }

    private void init() {
        SCHpool = new ScheduledThreadPoolExecutor(1);
        directData = new DirectData();

        // The characteristic is read only once, here, so the connection must already expose it
        // when the writer is built.
        directData.setCharacteristic(bleConnection.getButtonCharacteristic());


        runWriting = new Runnable() {
            @Override
            public void run() {
                // One DirectData is reused for all buttons: each pass overwrites its bytes and
                // flag and writes at once, so each button with status 0 gets its own write on
                // every run.
                for(ButtonInformation b : getListButton()){
                    if(b.getStatus() == 0){
                        byte[] value = new byte[3];
                        int power;
                        if(b.isStart()){
                            value[0] = CODE_SEND_BUTTON;
                            value[1] = CODE_SEND_START;
                            value[2] = 0;
                        }else if(b.isStop()){
                            value[0] = CODE_SEND_BUTTON;
                            value[1] = CODE_SEND_STOP;
                            value[2] = 0;
                        }else{
                            // The second byte gets bit number + 2, which fits only for numbers 0
                            // to 5. For example, number 3 gives 4*8 = 32, and on page 1 the third
                            // byte becomes 32.
                            power = (int)(4*Math.pow(2,b.getNumber()));
                            if(power<256){
                                value[0] = CODE_SEND_BUTTON;
                                value[1] = (byte)power;
                                value[2] = (byte)(32*b.getPage());
                            }else {
                                value[0] = CODE_SEND_BUTTON;
                                value[1] = 0;
                                // Numbers from 6 take bit number - 6 of the third byte: number 6
                                // gives 1, 7 gives 2, 8 gives 4 and 9 gives 8.
                                power = (int)(Math.pow(2,b.getNumber()-6));
                                value[2] = (byte)(32*b.getPage()+power);
                            }
                        }
                        directData.setData(value);
                        directData.setNeedToSend(true);
                    }else {
                        // Clearing the flag keeps the shared object from resending the previous
                        // button's bytes for this one.
                        directData.setNeedToSend(false);
                    }

                    if(directData.isToSend()){
                        bleConnection.writeDirect(directData.getCharacteristic(), directData.getData());
                    }
                }
            }

        };
    }

    private Runnable runWriting;

    public void Start(){
        // The first write comes after 100 ms, then one every 50 ms. A pool shut down by Stop is
        // replaced, so writing can start again.
        if(SCHpool.isShutdown()){
            SCHpool = new ScheduledThreadPoolExecutor(1);
        }
        SCHpool.scheduleAtFixedRate(runWriting,FIRST_SEND_DATA_WAIT,SEND_DATA_INTERVAL, TimeUnit.MILLISECONDS);
        setWriting(true);
    }

    public void Stop(){
        SCHpool.shutdown();
        setWriting(false);
    }

    public void ButtonStateChanged(int status, ButtonInformation infoButton){
        // indexOf depends on ButtonInformation equality. An info not in the list gives -1, and get
        // then throws IndexOutOfBoundsException.
        getListButton().get(getListButton().indexOf(infoButton)).setStatus(status);
    }

    public boolean isWriting() {
        return writing;
    }

    public void setWriting(boolean writing) {
        this.writing = writing;
    }

    public List<ButtonInformation> getListButton() {
        return listButton;
    }

    public void setListButton(List<ButtonInformation> listButton) {
        this.listButton = listButton;
    }

    public void resetAllButton(){
        if(listButton==null){
            return;
        }
        // Status 1 keeps every button from being sent on the following runs.
        for(ButtonInformation b : listButton){
            b.setStatus(1);
        }
    }

}
