/*
 * Serializable holder for one configuration's identity and feature switches: name, board name,
 * key, a float version, a custom-logo name and flag, and booleans that allow or hide individual
 * choices. Each accessor is a plain getter or setter with no checks, so nulls and default values
 * pass through unchanged.
 */
package nortanix.remotecontrollibrary.Class;

import java.io.Serializable;
import java.util.Map;

/***************************************************************************************
 ************************************** CONFIGURATION **********************************
 **************************************************************************************/
public class Configuration implements Serializable {
    /**
     * These strings start as null, and no setter rejects null or empty values. With no
     * serialVersionUID declared, adding, removing or renaming a field changes the computed one, so
     * objects serialized before such a change no longer deserialize.
     */
    private String Name, BoardName, CustomLogoName, Key;
    /**
     * A float cannot hold most decimal versions exactly; for example 1.1f is stored as about
     * 1.10000002, so comparing versions with == can mislead.
     */
    private float Version;
    /**
     * Every switch starts false, so a freshly built object enables none of these choices until its
     * setter runs.
     */
    private boolean CustomLogoEnabled, ChooseClickType, ChooseLatchUnlatch, ChooseAreaPosition, ChooseBooster, ChooseTxLevel,
            SequenceEnabled;
    /**
     * Declared apart from the other switches but behaves the same way: false until
     * setByPassEnabled(true) is called.
     */
    private boolean ByPassEnabled;
    private Map<String, Object> mapConfiguration;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getBoardName() {
        return BoardName;
    }

    public void setBoardName(String boardName) {
        BoardName = boardName;
    }

    public float getVersion() {
        return Version;
    }

    public void setVersion(float version) {
        this.Version = version;
    }

    public boolean isCustomLogoEnabled() {
        return CustomLogoEnabled;
    }

    public void setCustomLogoEnabled(boolean customLogoEnabled) {
        CustomLogoEnabled = customLogoEnabled;
    }

    public String getCustomLogoName() {
        return CustomLogoName;
    }

    public void setCustomLogoName(String customLogoName) {
        CustomLogoName = customLogoName;
    }

    public boolean isChooseClickType() {
        return ChooseClickType;
    }

    public void setChooseClickType(boolean chooseClickType) {
        ChooseClickType = chooseClickType;
    }

    public boolean isChooseLatchUnlatch() {
        return ChooseLatchUnlatch;
    }

    public void setChooseLatchUnlatch(boolean chooseLatchUnlatch) {
        ChooseLatchUnlatch = chooseLatchUnlatch;
    }

    public boolean isChooseAreaPosition() {
        return ChooseAreaPosition;
    }

    public void setChooseAreaPosition(boolean chooseAreaPosition) {
        ChooseAreaPosition = chooseAreaPosition;
    }

    public boolean isChooseBooster() {
        return ChooseBooster;
    }

    public void setChooseBooster(boolean chooseBooster) {
        ChooseBooster = chooseBooster;
    }

    public boolean isChooseTxLevel() {
        return ChooseTxLevel;
    }

    public void setChooseTxLevel(boolean chooseTxLevel) {
        ChooseTxLevel = chooseTxLevel;
    }

    public boolean isSequenceEnabled() {
        return SequenceEnabled;
    }

    public void setSequenceEnabled(boolean sequenceEnabled) {
        SequenceEnabled = sequenceEnabled;
    }

    public boolean isByPassEnabled() {
        return ByPassEnabled;
    }

    public void setByPassEnabled(boolean byPassEnabled) {
        ByPassEnabled = byPassEnabled;
    }
}
