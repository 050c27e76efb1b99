/*
 * Serializable settings for one remote control: its name, button count, per-button lists indexed
 * by button position, and global values for double-click wait, area position, booster, TX power
 * and bypass output. RemoteDataManager converts it to and from JSON with Gson, which maps each
 * field by its Java name, so renaming a field makes older stored entries load with that field at
 * its default. Accessors store and return the same list objects without copying, so a caller
 * changing a returned list changes this object.
 */
package nortanix.remotecontrollibrary.Class;

import android.util.Log;

import java.io.Serializable;
import java.util.List;

public class RemoteControlData implements Serializable {

    /**
     * RemoteDataManager uses this as the key in its local container and rejects a null name;
     * saving two objects under one name keeps only the later one.
     */
    private String Name;

    /**
     * Every per-button list needs at least this many entries, because the comparison reads indexes
     * 0 to buttonNumber - 1 from each and throws if one is shorter.
     */
    private int buttonNumber;
    private List<Boolean> listLatchUnlatch;
    /**
     * The outer list has one entry per button; each inner list is that button's ordered sequence
     * of FunctionItem steps, compared item by item on type and value.
     */
    private List<List<FunctionItem>> mFunctionItemsList;
    /**
     * Not a constructor parameter, so it stays null unless setListCanAddress is called or loaded
     * JSON supplies it.
     */
    private List<Integer> listCanAddress;
    private List<Boolean> listSingleDoubleClick;
    private int waitDoubleClickTime;
    /**
     * Boxed Booleans can be null, for example when loaded JSON lacks the key; unboxing what
     * isAreaPositionEnabled or isBoosterEnabled returns into a boolean then throws
     * NullPointerException.
     */
    private Boolean areaPositionEnabled;
    private Boolean boosterEnabled;
    private int txPowerLevel;
    private List<Boolean> listWithFunction;
    private List<Boolean> listByPass;
    private List<Boolean> listStepControl;
    private int byPassOutput;

    /**
     * Gson uses this no-argument constructor when loading, so fields absent from the JSON keep
     * Java defaults: null for lists, Booleans and Name, 0 for ints.
     */
    public RemoteControlData() {
    }

    public RemoteControlData(String Name, int buttonNumber, List<Boolean> listLatchUnlatch, List<List<FunctionItem>> mFunctionItemsList,
                             List<Boolean> listSingleDoubleClick, int waitDoubleClickTime,
                             Boolean areaPositionEnabled, Boolean boosterEnabled, int txPowerLevel,
                             List<Boolean> listWithFunction, List<Boolean> listByPass, int byPassOutput, List<Boolean> listStepControl) {
        this.Name = Name;
        this.buttonNumber = buttonNumber;
        this.listLatchUnlatch = listLatchUnlatch;
        this.mFunctionItemsList = mFunctionItemsList;
        this.listSingleDoubleClick = listSingleDoubleClick;
        this.waitDoubleClickTime = waitDoubleClickTime;
        this.areaPositionEnabled = areaPositionEnabled;
        this.boosterEnabled = boosterEnabled;
        this.txPowerLevel = txPowerLevel;
        this.listWithFunction = listWithFunction;
        this.listByPass = listByPass;
        this.byPassOutput = byPassOutput;
        this.listStepControl = listStepControl;
    }

    public int getButtonNumber() {
        return buttonNumber;
    }

    public void setButtonNumber(int buttonNumber) {
        this.buttonNumber = buttonNumber;
    }

    public List<Boolean> getListLatchUnlatch() {
        return listLatchUnlatch;
    }

    public void setListLatchUnlatch(List<Boolean> listLatchUnlatch) {
        this.listLatchUnlatch = listLatchUnlatch;
    }

    public List<List<FunctionItem>> getFunctionItemsList() {
        return mFunctionItemsList;
    }

    public void setFunctionItemsList(List<List<FunctionItem>> mFunctionItemsList) {
        this.mFunctionItemsList = mFunctionItemsList;
    }

    public List<Integer> getListCanAddress() {
        return listCanAddress;
    }

    public void setListCanAddress(List<Integer> listCanAddress) {
        this.listCanAddress = listCanAddress;
    }

    public List<Boolean> getListSingleDoubleClick() {
        return listSingleDoubleClick;
    }

    public void setListSingleDoubleClick(List<Boolean> listSingleDoubleClick) {
        this.listSingleDoubleClick = listSingleDoubleClick;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public int getWaitDoubleClickTime() {
        return waitDoubleClickTime;
    }

    public void setWaitDoubleClickTime(int waitDoubleClickTime) {
        this.waitDoubleClickTime = waitDoubleClickTime;
    }

    public Boolean isAreaPositionEnabled() {
        return areaPositionEnabled;
    }

    public void setAreaPositionEnabled(Boolean areaPositionEnabled) {
        this.areaPositionEnabled = areaPositionEnabled;
    }

    public Boolean isBoosterEnabled() {
        return boosterEnabled;
    }

    public void setBoosterEnabled(Boolean boosterEnabled) {
        this.boosterEnabled = boosterEnabled;
    }

    public int getTxPowerLevel() {
        return txPowerLevel;
    }

    public void setTxPowerLevel(int txPowerLevel) {
        this.txPowerLevel = txPowerLevel;
    }

    /**
     * Logs and still returns null when unset, so callers such as the comparison in
     * RemoteDataManager throw when they call get on it.
     */
    public List<Boolean> getListWithFunction() {
        // listWithFunction null test
        if(listWithFunction == null) Log.d("RemoteControlData", "getListWithFunction()--> listWithFunction è null");
        return listWithFunction;
    }

    public void setListWithFunction(List<Boolean> listWithFunction) {
        this.listWithFunction = listWithFunction;
    }

    /**
     * Like getListWithFunction, a null list is logged and returned unchanged.
     */
    public List<Boolean> getListStepControl() {
        // lisStepControl null test
        if(listStepControl == null) Log.d("RemoteControlData", "getListStepControl()--> lisStepControl è null");
        return listStepControl;
    }

    public void setListStepControl(List<Boolean> listStepControl) {
        this.listStepControl = listStepControl;
    }

    public List<Boolean> getListByPass() {
        return listByPass;
    }

    public void setListByPass(List<Boolean> listByPass) {
        this.listByPass = listByPass;
    }

    public int getByPassOutput() {
        return byPassOutput;
    }

    public void setByPassOutput(int byPassOutput) {
        this.byPassOutput = byPassOutput;
    }
}
