/*
 * Lets the user type a configuration key and animates the search button through search, success
 * and error states. A click hides the keyboard, waits 300 ms, saves the icon's centre and arcs the
 * icon to the middle of the key layout. The icon then shrinks while the loading dots grow, and 700
 * ms later the typed text goes to ConfigurationRetriever.downloadFirebaseConfigAndStoreLocally.
 * The result comes back through notifySuccess or notifyError, which hide the dots and show the
 * icon again; on error it also shakes and arcs back to the saved centre. originalX and originalY
 * are the only state passed from the search path to the error path.
 */
package remotecontrol.mdptechremotecontrolfunctions.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.eyalbira.loadingdots.LoadingDots;
import com.nineoldandroids.animation.Animator;

import io.codetail.animation.arcanimator.ArcAnimator;
import io.codetail.animation.arcanimator.Side;

import nortanix.remotecontrollibrary.ConfigurationRetriever;
import nortanix.remotecontrollibrary.Interfaces.InterfaceButton;

import remotecontrol.mdptechremotecontrolfunctions.R;

import static nortanix.remotecontrollibrary.Class.ConstantContainer.NO_CONFIGURATION;

public class FragmentRequestCode extends Fragment {

    /**
     * Centre of imgSearch before the outward arc, written in animateAndSearch and read by
     * animateError as the return point; both stay 0 until a search has run.
     */
    float originalX;
    float originalY;
    ImageButton imgSearch;
    EditText txtKeyConfig;
    LoadingDots loadingDots;
    RelativeLayout layoutKey;
    ConfigurationRetriever configurationRetriever;

    View view;

    //Interfacce
    InterfaceButton interfaceButton;

    /**
     * The retriever is passed as a Serializable argument under "configRetriever", the key onCreate
     * reads back.
     */
    public static FragmentRequestCode newInstance(ConfigurationRetriever configurationRetriever){
        FragmentRequestCode fragmentRequestCode = new FragmentRequestCode();
        Bundle bundle = new Bundle();
        bundle.putSerializable("configRetriever", configurationRetriever);
        fragmentRequestCode.setArguments(bundle);
        return fragmentRequestCode;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Depends on the fragment having been created through newInstance, since getArguments
        // otherwise returns null.
        configurationRetriever = (ConfigurationRetriever) getArguments().getSerializable("configRetriever");
        // The host activity must implement InterfaceButton, or this cast throws
        // ClassCastException.
        interfaceButton = (InterfaceButton) getContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container but not attached (false), so the fragment manager does
        // the attaching.
        view = inflater.inflate(R.layout.fragment_request_code, container, false);

        imgSearch = (ImageButton) view.findViewById(R.id.imgSearch);
        txtKeyConfig = (EditText) view.findViewById(R.id.txtKeyConfig);
        layoutKey = (RelativeLayout) view.findViewById(R.id.LayoutKey);
        loadingDots = (LoadingDots) view.findViewById(R.id.LoadingDots);

        imgSearch.setOnClickListener(clickSearch);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        interfaceButton.onResumedFragment(this);
    }


    private View.OnClickListener clickSearch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //nascondo la tastiera
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The keyboard is closed through the window token of the key field, the view that
            // holds input focus while typing.
            imm.hideSoftInputFromWindow(txtKeyConfig.getWindowToken(), 0);

            //esegui animazione + ricerca
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Positions and sizes are read when this runnable fires, 300 ms after the
                    // click, not at click time.
                    animateAndSearch();
                }
            }, 300);

        }
    };

    private void animateAndSearch(){

        // Centre is position plus half the size, with integer halving: X 100 and width 49 give 100
        // + 24 = 124.
        originalX = imgSearch.getX()+imgSearch.getWidth()/2; originalY = imgSearch.getY()+ imgSearch.getHeight()/2;
        // Target is the horizontal centre of layoutKey and its vertical centre moved down by half
        // the icon height: a 600x200 layout and a 48 px icon give (300, 124).
        ArcAnimator arcAnimator = ArcAnimator.createArcAnimator(imgSearch,
                layoutKey.getWidth()/2,layoutKey.getHeight()/2 + imgSearch.getHeight()/2, 0, Side.RIGHT)
                .setDuration(200);
        arcAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        arcAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //una volta terminata
                //reduco le dimensioni e maostro il loading dots
                imgSearch.animate().scaleY(0).start(); imgSearch.animate().scaleX(0).start();

                // Scaling does not change getWidth or getHeight, so the dots take the icon's full
                // unscaled footprint.
                loadingDots.setMinimumWidth(imgSearch.getWidth());
                loadingDots.setMinimumHeight(imgSearch.getHeight());
                loadingDots.animate().scaleY(1).start(); loadingDots.animate().scaleX(1).start();

                //scarico la configurazione con la chiave inserita
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The key is read 700 ms after the arc ends, so edits made during the
                        // animation are included; the text is passed as is, even when empty.
                        configurationRetriever.downloadFirebaseConfigAndStoreLocally(txtKeyConfig.getText().toString());
                    }
                }, 700);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        arcAnimator.start();

    }

    /**
     * Any code other than NO_CONFIGURATION plays the failure animation.
     */
    public void notifyError(int errorCode){

        // NO_CONFIGURATION changes nothing, so the dots stay visible and the icon stays scaled to
        // 0.
        if(errorCode == NO_CONFIGURATION){
            //error key
        }
        else{
            //ricerca fallita
            animateError();
        }
    }

    public void notifySuccess(){
        animateSuccess();
    }


    /**
     * The red image is set before the icon scales back to 1, so it appears already showing the
     * error while the shake runs beside the scale animations.
     */
    private void animateError(){
        //animo errore
        imgSearch.setImageResource(R.drawable.ic_close_red);
        loadingDots.animate().scaleY(0).start(); loadingDots.animate().scaleX(0).start();
        imgSearch.animate().scaleY(1).start(); imgSearch.animate().scaleX(1).start();
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake_animation);
        imgSearch.startAnimation(animation);

        //animo
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                //animo
                ArcAnimator arcAnimator = ArcAnimator.createArcAnimator(imgSearch,
                        originalX,originalY, 0, Side.RIGHT)
                        .setDuration(200);
                // The return arc targets originalX and originalY, saved at the start of the last
                // search.
                arcAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                arcAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    // The search image comes back only after the return arc ends, which restores
                    // the starting state for another search.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        //una volta terminata
                        //animo reset
                        imgSearch.setImageResource(R.drawable.ic_search);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                arcAnimator.start();

            }
        }, 500);
    }

    /**
     * Unlike animateError, there is no arc back, so the check icon stays at the centre of the key
     * layout.
     */
    private void animateSuccess(){
        //animo success
        imgSearch.setImageResource(R.drawable.ic_check_green);
        loadingDots.animate().scaleY(0).start(); loadingDots.animate().scaleX(0).start();
        imgSearch.animate().scaleY(1).start(); imgSearch.animate().scaleX(1).start();

    }

}
