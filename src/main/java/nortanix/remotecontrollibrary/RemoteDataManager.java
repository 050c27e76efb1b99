/*
 * Saves remote-control configurations locally as one JSON object in the default SharedPreferences
 * under a fixed key, where each configuration name maps to the Gson JSON text of a
 * RemoteControlData kept as a string value. Every operation first rebuilds the whole container
 * through retrieveContainer, then reads or changes it and writes the whole text back with apply.
 * Loading and adding report through callbacks on the constructing Context, which must implement
 * InterfaceLocalRemoteControlDataRetriever, while the name check, delete and content match return
 * their results directly. checkIfConfigurationIsSavedLocally finds a stored entry equal in content
 * to a given one, whatever its name.
 */
package nortanix.remotecontrollibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nortanix.remotecontrollibrary.Class.FunctionItem;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.Interfaces.InterfaceLocalRemoteControlDataRetriever;

import org.json.JSONException;
import org.json.JSONObject;

import static nortanix.remotecontrollibrary.Class.ConstantContainer.ERROR;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.ERROR_PARSING_CONTAINER;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.NO_ERROR;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.NO_REMOTE_CONTROL_DATA_NAME;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SUCCESS;

public class RemoteDataManager {

    private String containerName;
    private Context context;
    private Gson gsonConverter;
    private SharedPreferences sharedPreferences;
    private InterfaceLocalRemoteControlDataRetriever ClassInterface;

    /**
     * The cast in init throws ClassCastException here when context does not implement
     * InterfaceLocalRemoteControlDataRetriever.
     */
    public RemoteDataManager(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        // Every instance reads and writes this same preference key, so all managers share one
        // container.
        containerName = "LocalRemoteDataContainer";
        gsonConverter = new Gson();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        ClassInterface = (InterfaceLocalRemoteControlDataRetriever) context;
    }

    /**
     * Always reports SUCCESS, even when the stored text is broken or every entry fails to parse;
     * the list then holds only the entries that parsed, possibly none.
     */
    public void retrieveLocal(){
        Log.d("RemoteDataManager", "retrieveLocal()--> carico dalle shared prefs la stringa json di configurazione");
        List<RemoteControlData>listRemoteConfig = new ArrayList<>();
        try{
            JSONObject jsonObject = retrieveContainer();
            // retrieveContainer never returns null, so this guard always passes.
            if(jsonObject != null){
                // configuration names are the keys of the container
                Iterator configurationNameList = jsonObject.keys();

                while (configurationNameList.hasNext()){
                    // retrieving configuration name
                    String configurationName = (String) configurationNameList.next();
                    Log.d("RemoteDataManager", "retrieveLocal()--> NOME CONFIGURAZIONE: " + configurationName);
                    // Any exception in this block, whether from reading the value, from Gson on
                    // malformed text, or from calling a getter on a null result when the stored
                    // text is JSON null, drops only this entry.
                    try {
                        // retrieving json configuration string
                        String jsonConfigurationString = jsonObject.getString(configurationName);
                        // data is passed through the class
                        RemoteControlData configuration = gsonConverter.fromJson(jsonConfigurationString, RemoteControlData.class);

                        // check if there are null lists
                        if(configuration.getFunctionItemsList() == null) Log.d("RemoteDataManager", "retrieveLocal()--> listFunction è null");
                        else Log.d("RemoteDataManager", "retrieveLocal()--> listFunction length: " + configuration.getFunctionItemsList().size());

                        // getListWithFunction and getListStepControl also log when null, so a null
                        // list produces two log lines.
                        if(configuration.getListWithFunction() == null) Log.d("RemoteDataManager", "retrieveLocal()--> listWithFunction è null");
                        else Log.d("RemoteDataManager", "retrieveLocal()--> listWithFunction length: " + configuration.getListWithFunction().size());

                        if(configuration.getListStepControl() == null) Log.d("RemoteDataManager", "retrieveLocal()--> listStepControl è null");
                        else Log.d("RemoteDataManager", "retrieveLocal()--> listStepControl length: " + configuration.getListStepControl().size());

                        // and added to the list
                        listRemoteConfig.add(configuration);
                    }catch (Exception e){
                        continue;
                    }
                }
            }
        }catch (Exception e){
        }
        // Also reached after any outer exception, so the callback runs once per call.
        ClassInterface.OnLocalDataRetrieved(SUCCESS, listRemoteConfig);
    }

    /**
     * JSONObject.put replaces an entry with the same name, so saving a changed configuration under
     * an existing name overwrites it without notice.
     */
    public void addLocally(RemoteControlData remoteControlData) {
        Log.d("RemoteDataManager", "addLocally()--> config name: " + remoteControlData.getName());
        try {
            if(remoteControlData.getName() == null){
                ClassInterface.OnLocalDataAdded(ERROR, NO_REMOTE_CONTROL_DATA_NAME);
                return;
            }
            JSONObject jsonObject = retrieveContainer();
            //the container encountered an error in the retrieving
            if(jsonObject == null){
                ClassInterface.OnLocalDataAdded(ERROR, ERROR_PARSING_CONTAINER);
                return;
            }
            // The JSON goes in as a string value, not a nested object, so the saved container
            // escapes its quotes; readers use getString and then fromJson to get it back.
            String s = gsonConverter.toJson(remoteControlData);
            Log.d("RemoteDataManager", "addLocally()--> " + s);

            jsonObject.put(remoteControlData.getName(), s);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following retrieveContainer already sees the new entry.
            sharedPreferences.edit().putString(containerName, jsonObject.toString()).apply();
            ClassInterface.OnLocalDataAdded(SUCCESS, NO_ERROR);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception after the null-name check, from Gson or from writing the container, is
            // reported as ERROR with ERROR_PARSING_CONTAINER.
            ClassInterface.OnLocalDataAdded(ERROR, ERROR_PARSING_CONTAINER);
        }
    }

    /**
     * JSONObject.get throws JSONException for a missing name instead of returning null, so a
     * missing name is answered false by the catch branch, not by the null test.
     */
    public boolean checkIfConfigurationNameExistsLocally(String name){
        JSONObject jsonObject = retrieveContainer();
        if(jsonObject == null) {
            //errore
            return false;
        }
        try {
            if(jsonObject.get(name) == null) return false;
            else {
                Log.d("RemoteDataManager", "checkIfConfigurationNameExistsLocally()--> configurazione con stesso nome trovata: "
                        + jsonObject.get(name).toString());
                return true;
            }
        }catch (JSONException e){
            Log.d("RemoteDataManager", "checkIfConfigurationNameExistsLocally()--> no value for: " + name);
            return false;
        }
    }

    /**
     * Never returns null: a missing key gives an empty object, and stored text that does not parse
     * also gives an empty object, so a later addLocally replaces unreadable text with a container
     * holding only the new entry.
     */
    private JSONObject retrieveContainer(){
        Log.d("RemoteDataManager", "retrieveContainer()--> containerName: " + containerName);
        JSONObject jsonObject;
        try{
            String jsonString = sharedPreferences.getString(containerName, null);
            Log.d("RemoteDataManager", "retrieveContainer()--> json string: " + jsonString);
            if(jsonString != null){
                jsonObject = new JSONObject(jsonString);
            }else jsonObject = new JSONObject();
        }catch (Exception e){
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    /**
     * Returns true only when the name was present and the container without it was written back; a
     * missing name ends in the catch with false and nothing is written.
     */
    public boolean deleteConfiguration(String name){
        JSONObject jsonObject = retrieveContainer();
        if(jsonObject == null) {
            //errore
            return false;
        }
        try {
            if(jsonObject.get(name) == null) return false;
            else {
                // the configuration is contained and removed from the container
                Log.d("RemoteDataManager", "checkIfConfigurationNameExistsLocally()--> configurazione rimossa: "
                        + jsonObject.remove(name).toString());

                // then saved again
                sharedPreferences.edit().putString(containerName, jsonObject.toString()).apply();
                return true;
            }
        }catch (JSONException e){
            Log.d("RemoteDataManager", "checkIfConfigurationNameExistsLocally()--> no value for: " + name);
            return false;
        }
    }

    /**
     * Returns the first stored configuration whose content matches configuration, or null. All
     * entries are parsed first and ones that fail are skipped; then each is compared in the
     * container's key order, and a comparison that throws, for example on a per-button list that
     * is null or shorter than buttonNumber, counts as no match and the search goes on.
     */
    public RemoteControlData checkIfConfigurationIsSavedLocally(RemoteControlData configuration){
        List<RemoteControlData>listLocalConfigurations = new ArrayList<>();
        RemoteControlData result = null;
        try{
            JSONObject jsonObject = retrieveContainer();
            if(jsonObject != null){
                // configuration names are the keys of the container
                Iterator configurationNameList = jsonObject.keys();

                while (configurationNameList.hasNext()){
                    // retrieving configuration name
                    String configurationName = (String) configurationNameList.next();
                    Log.d("RemoteDataManager", "checkIfConfigurationIsSavedLocally()--> NOME CONFIGURAZIONE: " + configurationName);
                    try {
                        // retrieving json configuration string
                        String jsonConfigurationString = jsonObject.getString(configurationName);
                        listLocalConfigurations.add(gsonConverter.fromJson(jsonConfigurationString, RemoteControlData.class));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        for (RemoteControlData localConfiguration : listLocalConfigurations){
            try {
                // When compare throws, result keeps null, since any earlier non-null result would
                // already have ended the loop.
                result = compareTwoRemoteControlData(localConfiguration, configuration);
            }catch (Exception e){
                e.printStackTrace();
            }
            // if a configuration is found, nothing else needs to be done
            if(result != null) break;
        }
        return result;
    }

    /**
     * Returns localConfiguration when both have the same button count and every checked setting
     * matches, otherwise null. Every per-button list in both objects needs at least buttonNumber
     * entries, or an exception reaches the caller. With buttonNumber 0 nothing else is compared
     * and localConfiguration is returned. Wait time and bypass output are checked inside the
     * loop, so they count only when buttonNumber is above 0.
     */
    private RemoteControlData compareTwoRemoteControlData (RemoteControlData localConfiguration, RemoteControlData configuration){
        // Name, CAN addresses, area position, booster and TX power level are never compared, so
        // entries differing only there still match. Unequal button counts make result false before
        // the loop runs.
        boolean result = localConfiguration.getButtonNumber() == configuration.getButtonNumber();
        Log.d("RemoteDataManager", "compareTwoRemoteControlData()-->  config name: " + localConfiguration.getName());
        for (int i=0 ; result && i<localConfiguration.getButtonNumber() ; i++) {
            /* comparison for singleDoubleClick */
            if(!localConfiguration.getListSingleDoubleClick().get(i).equals(configuration.getListSingleDoubleClick().get(i))) {
                Log.d("RemoteDataManager", "compareTwoRemoteControlData()--> listSingleDoubleClick diverso");
                result = false;
                break;
            }
            /* comparison for latchUnlatch */
            if(!localConfiguration.getListLatchUnlatch().get(i).equals(configuration.getListLatchUnlatch().get(i))) {
                Log.d("RemoteDataManager", "compareTwoRemoteControlData()--> listLatchUnlatch diverso");
                result = false;
                break;
            }
            /* comparison for ByPass */
            if(!localConfiguration.getListByPass().get(i).equals(configuration.getListByPass().get(i))) {
                Log.d("RemoteDataManager", "compareTwoRemoteControlData()--> listByPass diverso");
                result = false;
                break;
            }
            /* comparison for withFunction */
            if(!localConfiguration.getListWithFunction().get(i).equals(configuration.getListWithFunction().get(i))) {
                Log.d("RemoteDataManager", "compareTwoRemoteControlData()--> listWithFunction diverso");
                result = false;
                break;
            }
            /* comparison for stepControl */
            if(!localConfiguration.getListStepControl().get(i).equals(configuration.getListStepControl().get(i))) {
                Log.d("RemoteDataManager", "compareTwoRemoteControlData()--> listStepControl diverso");
                result = false;
                break;
            }
            /* comparison for listOfList FunctionItem */
            if(localConfiguration.getFunctionItemsList().get(i).size() != configuration.getFunctionItemsList().get(i).size()){
                Log.d("RemoteDataManager", "compareTwoRemoteControlData()--> FunctionItemsList lunghezza cambiata su pulsante di indice: " + i);
                Log.d("RemoteDataManager", "compareTwoRemoteControlData()--> lunghezza su config locale: " +
                        localConfiguration.getFunctionItemsList().get(i).size());
                Log.d("RemoteDataManager", "compareTwoRemoteControlData()--> lunghezza su config da verificare: " +
                        configuration.getFunctionItemsList().get(i).size());
                result = false;
                break;
            }else {
                // A break inside this loop leaves only the inner loop; the wait time and bypass
                // output checks below still run and may log, then the false result stops the outer
                // loop.
                for(int j=0 ; j<localConfiguration.getFunctionItemsList().get(i).size() ; j++){
                    FunctionItem functionItemLocal = localConfiguration.getFunctionItemsList().get(i).get(j);
                    FunctionItem functionItemConfigured = configuration.getFunctionItemsList().get(i).get(j);
                    /* comparison for each FunctionItem */
                    if(functionItemLocal.getType() != functionItemConfigured.getType()
                            || functionItemLocal.getValue() != functionItemConfigured.getValue()) {
                        Log.d("RemoteDataManager", "compareTwoRemoteControlData()--> FunctionItem diverso");
                        result = false;
                        break;
                    }
                }
            }
            /* comparison for double click wait time */
            if(localConfiguration.getWaitDoubleClickTime() != configuration.getWaitDoubleClickTime()) {
                Log.d("RemoteDataManager", "compareTwoRemoteControlData()--> Wait Double Click Time diverso");
                result = false;
                break;
            }
            /* comparison for byPassOutput */
            if(localConfiguration.getByPassOutput() != configuration.getByPassOutput()) {
                Log.d("RemoteDataManager", "compareTwoRemoteControlData()--> ByPass Output diverso");
                result = false;
                break;
            }
        }
        // Returns the stored object rather than the argument, so the caller gets the name it is
        // saved under.
        if(result) {
            Log.d("RemoteDataManager", "compareTwoRemoteControlData()--> trovata configurazione locale UGUALE con nome: " + localConfiguration.getName());
            return localConfiguration;
        }else return null;
    }
}
