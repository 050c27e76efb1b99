/*
 * Provides UI helpers: swapping fragments in a container with an optional shrink-and-grow
 * animation timed through a Handler, testing one bit of a byte, and checking whether a package is
 * installed. The Handler is created in the constructor, so the constructing thread needs a Looper,
 * and delayed steps run on that thread.
 */
package nortanix.remotecontrollibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

public class GeneralMethod {
    private FragmentManager managerFragment;
    private Handler handlerAnimation;
    private Context context;


    /**
     * If the context is not a FragmentActivity, the cast fails silently and managerFragment stays
     * null, so changeFragment then throws.
     */
    public GeneralMethod(Context pContext)
    {
        context=pContext;
        handlerAnimation = new Handler();

        try {
            managerFragment = ((FragmentActivity) context).getSupportFragmentManager();

        }
        catch (Exception ex)
        {}

    }

    //Effettua il cambio del fragment nel container in input con o senza animazione nelle fasi di cambio
    public void changeFragment(final Fragment frag, final View container, int IDContainer, boolean saveInBackStack, boolean animation, int codeAnimation )
    {
        if(managerFragment==null)
            throw new RuntimeException("Error, context do not match with FragmentActivity");

        // The fragment's class name serves as both tag and back-stack name, which allows at most
        // one instance per fragment class.
        final String name = frag.getClass().getName();

        try {

            // popBackStackImmediate(name, 0) pops the entries above the one named name and keeps
            // that entry. Example: with back stack A, B, C, passing another A instance pops back
            // to A and returns without adding anything; the same happens if a fragment with this
            // tag is already attached.
            if (managerFragment.popBackStackImmediate(name, 0) || managerFragment.findFragmentByTag(name) != null) {
                Log.d("GeneralMethod", "changeFragment()--> errore?");
                return;
            }

            final FragmentTransaction transaction = managerFragment.beginTransaction();

            // Each animation code shrinks the container on both axes to 0 before the swap.
            if(animation)
            {
                switch (codeAnimation)
                {
                    case 1:
                        container.animate().scaleX(0).start();
                        container.animate().scaleY(0).start();
                        break;

                    default:
                        container.animate().scaleX(0).start();
                        container.animate().scaleY(0).start();
                        break;
                }
            }

            transaction.replace(IDContainer, frag, name);

            if (saveInBackStack) {
                transaction.addToBackStack(name);
            }

            if (animation) {
                // Timing: shrink now, commit after 200 ms, then after another 200 ms scale the
                // container back to 1.
                handlerAnimation.postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       transaction.commit();

                       switch (codeAnimation)
                       {
                           case 1:
                               handlerAnimation.postDelayed(new Runnable() {
                                   @Override
                                   public void run() {
                                       container.animate().scaleX(1).start();
                                       container.animate().scaleY(1).start();
                                   }
                               },200);
                               break;

                           default:
                               handlerAnimation.postDelayed(new Runnable() {
                                   @Override
                                   public void run() {
                                       container.animate().scaleX(1).start();
                                       container.animate().scaleY(1).start();
                                   }
                               },200);
                       }

                   }
                },200);
            } else
                transaction.commit();
        }
        catch (IllegalStateException ex)
        {
            ex.printStackTrace();
            // An IllegalStateException thrown during the synchronous part, such as a transaction
            // started after state was saved, retries with the same arguments every 1000 ms with no
            // limit. A commit inside the delayed runnable is outside this try.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    changeFragment(frag, container, IDContainer, saveInBackStack, animation, codeAnimation);
                }
            }, 1000);
        }

    }

    /**
     * Bit 0 is the least significant. Example: b = 5 gives "00000101"; bit 0 reads index 7 ('1')
     * and returns true, bit 1 reads index 6 ('0') and returns false. Any bit outside 0 to 7
     * returns false.
     */
    public static boolean isBitSet(byte b, int bit) {
        String value=ByteToString(b);

        switch (bit)
        {
            case 0: return value.substring(7,8).equals("1");
            case 1: return value.substring(6,7).equals("1");
            case 2: return value.substring(5,6).equals("1");
            case 3: return value.substring(4,5).equals("1");
            case 4: return value.substring(3,4).equals("1");
            case 5: return value.substring(2,3).equals("1");
            case 6: return value.substring(1,2).equals("1");
            case 7: return value.substring(0,1).equals("1");
            default: return false;
        }
    }

    private static String ByteToString(byte b)
    {
        // The & 0xFF mask turns negative bytes into 128 to 255 (-1 becomes "11111111"), and the
        // padding fills short results: 5 gives "101", then "     101", then "00000101".
        return String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
    }

    /**
     * Returns true if the package manager knows the package name, and false on
     * NameNotFoundException.
     */
    public static boolean appInstalledOrNot(Context pContext,String pUri) {
        PackageManager pm = pContext.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(pUri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }
}
