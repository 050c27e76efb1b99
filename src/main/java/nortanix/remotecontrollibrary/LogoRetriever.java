/*
 * Provides the logo bitmap named in a Configuration. It first decodes "<dataDir>/Logos/<name>"; if
 * that yields nothing, it downloads "Logos/<name>" from Firebase Storage into a temp file, decodes
 * it and saves it as PNG in the data directory so the next call finds it locally. Results go to
 * the context cast to InterfaceLogoRetriever: bitmaps to OnLogoLoaded and status codes to
 * OnResultLogoCheck. The constructor also starts an anonymous Firebase sign-in and creates the
 * temp file.
 */
package nortanix.remotecontrollibrary;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.Log;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileOutputStream;

import nortanix.remotecontrollibrary.Class.Configuration;
import nortanix.remotecontrollibrary.Interfaces.InterfaceLogoRetriever;

public class LogoRetriever {
    private Context context;
    private Configuration configuration;
    private InterfaceLogoRetriever ClassInterface;
    //Firebase
    private StorageReference refLogo;
    /**
     * Created once per instance and reused by every download; it stays null if creation failed.
     */
    private File fileLogo;
    //Bitmap
    private Bitmap logo;

    public LogoRetriever(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
        initVariabiles();
    }

    /**
     * Requires the custom logo to be enabled and named; otherwise it reports ERROR_IMAGE_DISABLED
     * and does nothing more.
     */
    public void retrive() {
        if (configuration.isCustomLogoEnabled() && configuration.getCustomLogoName()!=null) {
            //Si controlla se nella memoria interna si trova già il bitmap del logo
            logo = BitmapFactory.decodeFile(getLogoPath(configuration.getCustomLogoName()));

            // decodeFile returns null for a missing or undecodable file, including the empty path
            // from getLogoPath, so any of these leads to a server download.
            if (logo == null) {
                RetriveLogoOnSever(configuration.getCustomLogoName());
            } else {
                ClassInterface.OnLogoLoaded(CHECK_SUCCESS, logo);
            }
        } else
            ClassInterface.OnResultLogoCheck(CHECK_FAILED, ERROR_IMAGE_DISABLED);
    }

    public void RetriveLogoOnSever(String pLogoName) {
        // Names made only of spaces count as invalid keys.
        if (pLogoName.trim().length() > 0) {
            //Inizializzo il reference FIREBASE
            refLogo = FirebaseStorage.getInstance().getReference("Logos/" + pLogoName);
            if (NetworkUtils.isConnected()) {
                refLogo.getFile(fileLogo).addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<FileDownloadTask.TaskSnapshot> task) {
                        // A failed task or an empty file is reported as ERROR_INVALID_KEY, which
                        // includes download failures that are not about the name.
                        if (task.isSuccessful() && fileLogo.length() > 0) {
                            // The status is sent before decoding, so listeners get
                            // DOWNLOAD_SUCCESSFULL before OnLogoLoaded.
                            ClassInterface.OnResultLogoCheck(CHECK_SUCCESS, DOWNLOAD_SUCCESSFULL);

                            //Faccio il decode del file scaricato
                            logo = BitmapFactory.decodeFile(fileLogo.getAbsolutePath());

                            // Errors while saving are swallowed; the decoded bitmap is delivered
                            // either way and only the local copy is missing.
                            try {
                                //*** Creo il percorso dove verranno salvati i loghi
                                File file = new File(getLogoPath(""));
                                // mkdir creates only the final "Logos" directory inside the app
                                // data directory, and it is a no-op if that directory already
                                // exists.
                                file.mkdir();

                                //*** Salvo fisicamente il bitmap
                                FileOutputStream fileOutputStream = new FileOutputStream(getLogoPath(configuration.getCustomLogoName()));
                                // PNG is lossless, so the quality value 100 does not change the
                                // output.
                                logo.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                fileOutputStream.close();
                            } catch (Exception ex) {
                                ex.getMessage();
                            }

                            ClassInterface.OnLogoLoaded(CHECK_SUCCESS, logo);
                        } else
                            ClassInterface.OnResultLogoCheck(CHECK_FAILED, ERROR_INVALID_KEY);
                    }
                });
            } else {
                ClassInterface.OnResultLogoCheck(CHECK_FAILED, ERROR_NO_CONNECTION);
            }
        } else {
            ClassInterface.OnResultLogoCheck(CHECK_FAILED, ERROR_INVALID_KEY);
        }
    }

    private void initVariabiles() {
        // Throws ClassCastException if the context does not implement InterfaceLogoRetriever.
        ClassInterface = (InterfaceLogoRetriever) context;

        // NetworkUtils.isConnected in RetriveLogoOnSever relies on the library being initialised
        // with the Application here.
        Utils.init((Application) context.getApplicationContext());

        // The sign-in is not awaited, so a download may start before it completes. A failure is
        // reported only as ERROR_FIREBASE_AUTH.
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    ClassInterface.OnResultLogoCheck(CHECK_FAILED, ERROR_FIREBASE_AUTH);
                }
            }
        });

        try {
            // The suffix has no dot, so the file name ends in "png" rather than ".png". On failure
            // the exception is ignored and fileLogo stays null.
            fileLogo = File.createTempFile("images", "png");
        } catch (Exception ex) {
        }
    }

    /**
     * Builds "<dataDir>/Logos/<name>" from the package's applicationInfo. With an empty name it
     * gives the directory path ending in "/", which is how the save step creates the folder.
     * Returns "" on any error.
     */
    private String getLogoPath(String pLogoName) {
        try {
            String str = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir + "/Logos/" + pLogoName;
            Log.d("LogoRetriever", "getLogoPath()--> "+str);
            return str;

        } catch (Exception ex) {
            return "";
        }
    }

    //CODICI CALLBACK
    public static final int CHECK_SUCCESS = 4681;
    /**
     * Together with CHECK_SUCCESS above, these are the callback codes. CHECK_SUCCESS and
     * CHECK_FAILED go first, and the detail code goes second. Some share names with
     * ConfigurationRetriever but have different values, so compare only against this class's
     * constants.
     */
    public static final int CHECK_FAILED = 2863;
    public static final int DOWNLOAD_SUCCESSFULL = 6509;
    public static final int ERROR_INVALID_KEY = 4111;
    public static final int ERROR_NO_CONNECTION = 1654;
    public static final int ERROR_FIREBASE_AUTH = 5363;
    public static final int ERROR_IMAGE_DISABLED = 7437;
}
