/*
 * Reports a logo check result and the loaded Bitmap per request code.
 */
package nortanix.remotecontrollibrary.Interfaces;

import android.graphics.Bitmap;

public interface InterfaceLogoRetriever
{
    void OnResultLogoCheck(int reqCode, int result);
    void OnLogoLoaded(int reqCode, Bitmap bitmap);
}
