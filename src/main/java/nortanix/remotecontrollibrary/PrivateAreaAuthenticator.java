package nortanix.remotecontrollibrary;

import android.content.Context;
import android.content.Intent;

import java.security.SecureRandom;

public class PrivateAreaAuthenticator {
    private Context context;
    private String keyConfig;
    private SecureRandom random;

    public PrivateAreaAuthenticator(Context pContext, String pSerialKey) {
        keyConfig = pSerialKey;
        context = pContext;
        init();
    }

    private void init() {
        random = new SecureRandom();
    }

    public String generateKey() {

        //Genero la chiave
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < 7; i++) {
            //Scelgo le lettere ASCII comprese tra A-Z e a-z, scartando i simboli intermedi
            char c;
            do {
                c = (char) (65 + random.nextInt(58));
            }
            while (c >= '[' && c <= '`');

            builder.append(c);
        }

        //Controllo se è presente l'app delle password e in caso la avvio passando la chiave
        if(GeneralMethod.appInstalledOrNot(context,"nortanix.mdptechpasswordfunctions")) {
            Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage("nortanix.mdptechpasswordfunctions");
            LaunchIntent.putExtra("Key",""+builder.toString());
            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(LaunchIntent);
        }

        //Return dell'id generata
        return builder.toString();
    }

    public boolean checkPassword(String pPassword, String pKey) {
        //Genero la password con chiave e codice altrimenti
        Integer val = generatePassword(pKey);

        //Controllo con quella immessa dall'utente
        if (val.toString().equals(pPassword))
            return true;
        else
            return false;
    }

    private Integer generatePassword(String pSerial) {
        char[] pChar = pSerial.toCharArray();

        //Password di generazione (Algoritmo) - valori da impostare
        int[] password = {0, 0, 0, 0, 0, 0, 0};

        //Genero un serial num dato dalla differenza tra il serial del vato e una password
        int[] serial = new int[7];

        int[] asciiKey = new int[keyConfig.length()];
        for (int i = asciiKey.length - 1; i >= 0; i--) {
            asciiKey[i] = (int) keyConfig.charAt(i);
        }

        //Calcolo la differenza dei byte
        for (int i = 0; i < 7; i++) {
            serial[i] = pChar[i] - password[i];
        }

        //Ora avviene l'effettivo algoritmo di generazione
        Long passGen = new Long(1);
        for (int i = 0; i < 3; i++) {
            passGen = passGen * ((serial[i] * serial[7 - i - 1]));
            //Verifico se esiste ancora dei caratter della chiave codice
            if (asciiKey.length > i)
                passGen = passGen + asciiKey[i];

        }

        //Ora creo l'hashcode e prendo i primi 7 cifre del codice
        String value;

        if (passGen < 0)
            value = passGen * -1 + "";
        else
            value = passGen + "";

        if (value.length() >= 7)
            value = value.substring(0, 7);

        return Integer.parseInt(value);
    }
}
