package nortanix.remotecontrollibrary;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.itsronald.widget.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;

import nortanix.remotecontrollibrary.Class.ButtonInformation;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.Interfaces.InterfaceButton;

import static nortanix.remotecontrollibrary.Class.ConstantContainer.ERROR;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SUCCESS;

public class ButtonLayoutCreator
{
    /**
     * The first argument of OnLayoutCreated tells the host whether the layout was built (SUCCESS)
     * or the catch path ran (ERROR).
     */
    private final static String LOG_TAG = "ButtonLayoutCreator";

    private int mButtonSize = 0;

    private Context mContext;
    private RemoteControlData mRemoteControlData;
    private List<ButtonInformation> mButtonInformationsList;

    private LinearLayout mContainerLinearLayout;

    private ViewPager mViewPager;
    private CustomPagerAdapter mPagerAdapter;

    private LinearLayout.LayoutParams mButtonCellParams;

    private InterfaceButton mClassInterface;

    private AnimatorSet mStartBtnDownAnimator;
    private AnimatorSet mStartBtnUpAnimator;
    private AnimatorSet mStopBtnDownAnimator;
    private AnimatorSet mStopBtnUpAnimator;
    private List<AnimatorSet> mDownAnimatorsList;
    private List<AnimatorSet> mUpAnimatorsList;
    private Button mStopBtn;

    private ButtonInformation mTouchedBtnInfo;


    /**
     * The context must also implement InterfaceButton. Otherwise the cast below throws
     * ClassCastException.
     */
    public ButtonLayoutCreator(Context context, RemoteControlData remoteControlData)
    {
        mContext = context;

        mRemoteControlData = remoteControlData;

        mButtonInformationsList = new ArrayList<>();

        mClassInterface = (InterfaceButton) context;


        // Start and Stop each get their own down and up AnimatorSet, because an AnimatorSet drives
        // only the target last set on it.
        mStartBtnDownAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.button_anim_touch_down);
        mStartBtnUpAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.button_anim_touch_up);

        mStopBtnDownAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.button_anim_touch_down);
        mStopBtnUpAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.button_anim_touch_up);

        mDownAnimatorsList = new ArrayList<>();
        mUpAnimatorsList = new ArrayList<>();
    }


    /**
     * Builds the Start/Stop header and an empty ViewPager right away. The buttons, the pages and
     * the real button size are filled in later, inside the first onPreDraw.
     */
    public void create()
    {
        try
        {
            // Margin inserito per distanziare i bottoni (più correttamente la cella del bottono)
            int margin = (int) mContext.getResources().getDimension(R.dimen.marginButton);
            Log.d(LOG_TAG, "create()--> margin: " + margin);

            // Creazione del layout che conterrà i due bottoni e i view pager, oltre al view pager indicator
            mContainerLinearLayout = new LinearLayout(mContext);
            mContainerLinearLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mContainerLinearLayout.setLayoutParams(containerParams);
            // The header and pager weights are percentages of 100. For example, 30 + 66.7 = 96.7
            // for up to 4 buttons and 18 + 80 = 98 for more than 6.
            mContainerLinearLayout.setWeightSum(100);

            // Creazione del layout contenente i due bottoni Start e Stop
            final LinearLayout buttonHeaderLinearLayout= new LinearLayout(mContext);
            buttonHeaderLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, getPercentageHeightHeader()));
            buttonHeaderLinearLayout.setGravity(Gravity.CENTER);
            buttonHeaderLinearLayout.setWeightSum(2);
            buttonHeaderLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Settaggi per le due celle contenenti i due bottoni Start e Stop
            mButtonCellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            mButtonCellParams.setMargins(margin, margin, margin, margin);
            mButtonCellParams.gravity = Gravity.CENTER;

            // Creazione dei due linear layout semplici che conterranno i due bottoni Start e Stop rispettivamente
            final LinearLayout startButtonCellLinearLayout= new LinearLayout(mContext);
            startButtonCellLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            startButtonCellLinearLayout.setLayoutParams(mButtonCellParams);
            final LinearLayout stopButtonCellLinearLayout= new LinearLayout(mContext);
            stopButtonCellLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            stopButtonCellLinearLayout.setLayoutParams(mButtonCellParams);

            // Inserimento nel layout contenente i due bottoni Start e Stop delle due celle create
            buttonHeaderLinearLayout.addView(startButtonCellLinearLayout);
            buttonHeaderLinearLayout.addView(stopButtonCellLinearLayout);

            // Inserimento nel layout più generale del layout dei due bottoni Start e Stop
            mContainerLinearLayout.addView(buttonHeaderLinearLayout);

            // Attendo che il layout contenente le due celle sia stato effettivamente disegnato perchè ne posso calcolare
            // hw solo dopo per poter quindi anche settare la grandezza dei bottoni.
            // Questo listener mi permette di creare il resto del layout in modo ottimale.
            // Il resto del layout mi permette ti tener conto della grandezza della view pager in modo corretto enell'inserimento
            // nel layout generale del widget.
            startButtonCellLinearLayout.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public boolean onPreDraw()
                    {
                        // Rimuoviamo il listener, perché usandolo solo per una volta nella creazione del layout
                        // non desideriamo che chiami nuovamente questo callback
                        startButtonCellLinearLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                        int width = startButtonCellLinearLayout.getMeasuredWidth();
                        int height = startButtonCellLinearLayout.getMeasuredHeight();
                        Log.d(LOG_TAG, "OnPreDrawListener::onPreDraw()--> button cell w: " + width + " h: " + height);
                        // Definiamo come hw il minore tra w e h perché perdiamo meno spazio
                        // Questo perché il bottone deve essere quadrato per mantenere la forma e sia una lunghezza sia una profondità
                        // non eccessiva tale da "mangiare" spazio al layout
                        if(width <= height)
                        {
                            mButtonSize = width;
                        }
                        else
                        {
                            mButtonSize = height;
                        }
                        Log.d(LOG_TAG, "OnPreDrawListener::onPreDraw()--> button size: " + mButtonSize);
                        // Effettiva creazione dei due bottoni Start e Stop
                        createStartStopButtons(startButtonCellLinearLayout, stopButtonCellLinearLayout);
                        // Creazione della view pager
                        createNumeratedButtonsPages();

                        // Per uso diverso da quello di default "false"
                        return false;
                    }
                });

            // Inizializzazione view pager e relativi elementi per poi inserirla nel linear layout principale.
            // Se l'utente ha scelto un numero di bottoni numerati non sufficiente a creare più di 1 pagina,
            // verrà elimitato in fase di setup il view pager indicator
            mPagerAdapter = new CustomPagerAdapter();
            mViewPager = new ViewPager(mContext);
            mViewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, getPercentageHeightContainer()));
            mViewPager.setAdapter(mPagerAdapter);
            mContainerLinearLayout.addView(mViewPager);

            // Ritorniamo il widget appena creato al chiamate (l'Activity)
            mClassInterface.OnLayoutCreated(SUCCESS, mContainerLinearLayout, mButtonInformationsList);
        }
        catch (Exception ex)
        {
            mClassInterface.OnLayoutCreated(ERROR, null, null);
        }
    }


    // Casi particolari:
    // - Bottoni <= 8: 1 pagina
    // - Bottoni > 8: bottoni / 8, più 1 se bottoni % 8 != 0
    private int getPageNumber()
    {
        if(mRemoteControlData.getButtonNumber() > 8)
        {
            if((mRemoteControlData.getButtonNumber() % 8) != 0)
            {
                return (1 + (mRemoteControlData.getButtonNumber() / 8));
            }
            else
            {
                return (mRemoteControlData.getButtonNumber() / 8);
            }
        }

        return 1;
    }

    // Casi particolari:
    // - Bottoni <= 4: due righe
    // - 4 < Bottoni <= 6: 3 righe
    // - Bottoni > 6: 4 righe
    private int getRowNumber()
    {
        int rows = 4;

        if(mRemoteControlData.getButtonNumber() <= 4)
        {
            rows = 2;
        }
        else if(mRemoteControlData.getButtonNumber() <= 6)
        {
            rows = 3;
        }

        return rows;
    }

    /**
     * Header share of the container's weight sum of 100. It pairs with
     * getPercentageHeightContainer for the same button count.
     */
    private float getPercentageHeightHeader()
    {
        float percentageHeight = 18;

        if(mRemoteControlData.getButtonNumber() <= 4)
        {
            percentageHeight = 30;
        }
        else if(mRemoteControlData.getButtonNumber() <= 6)
        {
            percentageHeight = 22.5F;
        }

        return percentageHeight;
    }

    /**
     * ViewPager share of the weight sum of 100. Together with the header it leaves a few percent
     * unused, e.g. 22.5 + 75 = 97.5 for 5 or 6 buttons.
     */
    private float getPercentageHeightContainer()
    {
        float percentageHeight = 80;

        if(mRemoteControlData.getButtonNumber() <= 4)
        {
            percentageHeight = 66.7F;
        }
        else if(mRemoteControlData.getButtonNumber() <= 6)
        {
            percentageHeight = 75;
        }

        return percentageHeight;
    }


    /**
     * Must run only after mButtonSize is set in onPreDraw. With size 0 the buttons would have no
     * size.
     */
    private void createStartStopButtons(LinearLayout startButtonLayout, LinearLayout stopButtonLayout)
    {
        // Calcolo text size in y della stringa contenuta nel bottone Start/Stop in relazione alla grandezza hw del bottone.
        // Ottengo così un ottimo compromesso tra grandezza hw del bottone e grandezza della sstringa nel bottono.
        int textSize = mButtonSize / 5;
        Log.d(LOG_TAG, "createStartStopButtons()--> textSize: " + textSize);

        // ********************* START BUTTON SETUP *********************
        // Creazione del bottone:
        // - Background per lo stato idle e pressed (lo stato disabilitato non serve visto che il bottone ha solo un comportamento)
        // - Forma quadrata basandoci sulla grandezza hw del bottone (quadrato perfetto se w == h)
        // - Stringa "Start"
        // - Text color bianco
        // - textSize calcolata precedentemente
        // - Attivazione del vibrator al click del bottone
        final Button startButton = new Button(mContext);
        startButton.setBackground(mContext.getDrawable(R.drawable.btn_start));
        startButton.setLayoutParams(new LinearLayout.LayoutParams(mButtonSize, mButtonSize));
        startButton.setText(mContext.getString(R.string.start));
        startButton.setTextColor(mContext.getResources().getColor(R.color.White));
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        startButton.setHapticFeedbackEnabled(true);
        // Creazione del "contenitore" che conterrà nome, numero e pagina del bottone
        // che andrà inserito per definizione a pagina 0 e posizione 0
        final ButtonInformation btnStartInfo = new ButtonInformation(true);
        // Start is always added first and Stop second, ahead of every numbered button, in the
        // shared list.
        mButtonInformationsList.add(btnStartInfo);
        startButton.setTag(btnStartInfo);
        // Impostazione dell'Ontouchlistener al bottone
        startButton.setOnTouchListener(mOnTouchListener);

        mStartBtnDownAnimator.setTarget(startButton);
        mStartBtnUpAnimator.setTarget(startButton);

        // ********************* STOP BUTTON SETUP *********************
        // Creazione del bottone:
        // - Background per lo stato idle e pressed (lo stato disabilitato non serve visto che il bottone ha solo un comportamento)
        // - Forma quadrata basandoci sulla grandezza hw del bottone (quadrato perfetto se w == h)
        // - Stringa "Stop"
        // - Text color bianco
        // - textSize calcolata precedentemente
        // - Attivazione del vibrator al click del bottone
        final Button stopButton = new Button(mContext);
        stopButton.setBackground(mContext.getDrawable(R.drawable.btn_stop));
        stopButton.setLayoutParams(new LinearLayout.LayoutParams(mButtonSize, mButtonSize));
        stopButton.setText(mContext.getString(R.string.stop));
        stopButton.setTextColor(mContext.getResources().getColor(R.color.White));
        stopButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        stopButton.setHapticFeedbackEnabled(true);
        // Creazione del "contenitore" che conterrà nome, numero e pagina del bottone
        // che andrà inserito per definizione a pagina 0 e posizione 1
        final ButtonInformation btnStopInfo = new ButtonInformation(false);
        mButtonInformationsList.add(btnStopInfo);
        stopButton.setTag(btnStopInfo);
        // Impostazione dell'Ontouchlistener al bottone
        stopButton.setOnTouchListener(mOnTouchListener);

        mStopBtnDownAnimator.setTarget(stopButton);
        mStopBtnUpAnimator.setTarget(stopButton);

        // Inserimento del bottone Start nella cella apposita
        startButtonLayout.addView(startButton);
        // Inserimento del bottone Stop nella cella apposita
        stopButtonLayout.addView(stopButton);

        // Kept so getStopButtonInformation can return Stop's tag. It stays null until onPreDraw
        // has run.
        mStopBtn = stopButton;
    }

    // Creazione (dinamica solo al primo avvio) della view pager contenente i bottoni numerati del joystick
    // Può essere dinamica quando le varie pagine sono caratterizzate dalla presenza variabile di diverse tipologie di bottoni
    // (es. pagina 0 solo frecce, pagina 1 frecce e controller ecc)
    private void createNumeratedButtonsPages()
    {
        // Calcolo text size in y della stringa contenuta nel bottone numerato in relazione alla grandezza hw del bottone.
        // Ottengo così un ottimo compromesso tra grandezza hw del bottone e grandezza della sstringa nel bottono.
        int textSize = mButtonSize / 4;
        Log.d(LOG_TAG, "createNumeratedButtonsPages()--> textSize: " + textSize);

        // Numero di pagine che conterranno i bottoni numerati
        int pageNumber = getPageNumber();

        // Numero di righe in cui inserire i bottoni
        int rowNumber = getRowNumber();

        int buttonForPage = 0;
        int pageCounter = 0;
        // buttonCounter is 1-based and is the text shown on the button. buttonForPage restarts at
        // 0 on every page.
        int buttonCounter = 1;
        // Cleared so the animator lists hold exactly one entry per real numbered button, in
        // creation order.
        mDownAnimatorsList.clear();
        mUpAnimatorsList.clear();

        LinearLayout numeratedButtonsPageLayout = new LinearLayout(mContext);
        numeratedButtonsPageLayout.setOrientation(LinearLayout.VERTICAL);
        numeratedButtonsPageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Poiché tutti i layout sono di tipo weigth con peso in percentuale questo parametro indica quale sarà il peso complessivo del layout
        // e cioè il 100%
        numeratedButtonsPageLayout.setWeightSum(100);

        // Ciclo iterativo per la creazione delle i-esime pagine con i bottoni numerati
        // ed inserimento contemporaneo nella pagina
        for(int i = 1; i <= pageNumber * rowNumber; i++)
        {
            // Creazione della cella-riga considerando il numero di righe totale (la variabile rowNumber)
            // Sottraggo 5 a 100 perchè e un coefficiente di riduzione che va anche chiamato Offset
            // per ridurre il peso totale di un certo quantitativo
            // e per lasciare un po' di spazio per il view pager indicator
            LinearLayout rowLayout = new LinearLayout(mContext);
            // Integer division: 4 rows get weight 23 each, 3 rows get 31 and 2 rows get 47, out of
            // 100.
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (95/rowNumber)));
            rowLayout.setGravity(Gravity.CENTER);
            rowLayout.setWeightSum(2);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Creazione delle due celle, in una riga, che conterranno i bottoni numerati dell'i-esima pagina
            LinearLayout firstButtonCellLinearLayout= new LinearLayout(mContext);
            firstButtonCellLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout secondButtonCellLinearLayout= new LinearLayout(mContext);
            secondButtonCellLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            // Ogni cella rappresenta un bottone numerato
            firstButtonCellLinearLayout.setLayoutParams(mButtonCellParams);
            secondButtonCellLinearLayout.setLayoutParams(mButtonCellParams);


            // Creazione dei bottoni numerati e inserimento di essi nelle relative celle cells.
            for(int j = 0; j < 2; j++)
            {
                final Button numeratedButton = new Button(mContext);
                numeratedButton.setLayoutParams(new LinearLayout.LayoutParams(mButtonSize, mButtonSize));
                numeratedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                numeratedButton.setText(String.valueOf(buttonCounter));
                numeratedButton.setHapticFeedbackEnabled(true);

                // Only real buttons get a tag, a touch listener and animators. Placeholders never
                // enter mButtonInformationsList or the animator lists.
                if(buttonCounter <= mRemoteControlData.getButtonNumber())
                {
                    numeratedButton.setBackground(mContext.getDrawable(R.drawable.btn_numerated));
                    // Creazione del "contenitore" che conterrà nome, numero e pagina del bottone
                    // che andrà inserito per definizione a pagina i-esima
                    final ButtonInformation btnNumInfo = new ButtonInformation(pageCounter, buttonForPage, (buttonCounter - 1));
                    mButtonInformationsList.add(btnNumInfo);
                    numeratedButton.setTag(btnNumInfo);
                    // Impostazione dell'Ontouchlistener al bottone
                    numeratedButton.setOnTouchListener(mOnTouchListener);

                    // Each numbered button needs its own AnimatorSet pair, since one set can
                    // target only one view.
                    AnimatorSet btnDown = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.button_anim_touch_down);
                    AnimatorSet btnUp = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.button_anim_touch_up);
                    btnDown.setTarget(numeratedButton);
                    btnUp.setTarget(numeratedButton);

                    mDownAnimatorsList.add(btnDown);
                    mUpAnimatorsList.add(btnUp);
                }
                // Se il bottone non va inserito, il suo colore e il suo onTouchListener è disabilitato
                // e lo rendiamo invisibile
                else
                {
                    // Casi particolari in cui non è disponibile abbastanza bottoni per riempire tutta la pagina, di conseguenza li andiamo a disabilitare
                    numeratedButton.setTextColor(mContext.getResources().getColor(R.color.GreyTextDisabled));
                    numeratedButton.setEnabled(false);
                    // INVISIBLE rather than GONE keeps the placeholder's space, so the visible
                    // buttons stay in their columns.
                    numeratedButton.setVisibility(View.INVISIBLE);
                }

                // Inserimento del bottone numerato nella cella apposita
                if(j == 0)
                {
                    firstButtonCellLinearLayout.addView(numeratedButton);
                    rowLayout.addView(firstButtonCellLinearLayout);
                }
                else
                {
                    secondButtonCellLinearLayout.addView(numeratedButton);
                    rowLayout.addView(secondButtonCellLinearLayout);
                }
                buttonCounter++;
                buttonForPage++;
            }
            numeratedButtonsPageLayout.addView(rowLayout);
            // After the last row of a page, that page goes to the adapter and a fresh page layout
            // is started.
            if((i % rowNumber) == 0)
            {
                pageCounter++;
                // Inserisco la view del layout della pagina direttamente nell'adapter della view pager
                // poiché è una funzione che nella classe è già implementata per inserire i dati prima di vedere il resto del layout
                mPagerAdapter.addView(numeratedButtonsPageLayout);

                // Istanziamo nuovamente il linear layout, poiché poi verrà reinserito
                // altri bottoni numerati sistemandoli in pagine successive (con la variabile pageCounter)
                numeratedButtonsPageLayout = new LinearLayout(mContext);
                numeratedButtonsPageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                numeratedButtonsPageLayout.setWeightSum(100);
                numeratedButtonsPageLayout.setOrientation(LinearLayout.VERTICAL);

                buttonForPage = 0;
            }
        }

        // Pages were added after setAdapter, so the pager must be told its data changed.
        mPagerAdapter.notifyDataSetChanged();

        // Se l'utente ha scelto un numero di bottoni numerati non sufficiente a creare più di 1 pagina
        // va eliminato il view pager indicator in fase di setup.
        if(pageNumber > 1)
        {
            ViewPagerIndicator indicator = new ViewPagerIndicator(mContext);
            indicator.setLayoutParams(new LinearLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT,0,5));
            indicator.setSelectedDotColor(mContext.getResources().getColor(R.color.selectedDot));
            indicator.setUnselectedDotColor(mContext.getResources().getColor(R.color.unselectedDot));
            indicator.setGravity(Gravity.BOTTOM);
            mViewPager.addView(indicator);
        }
    }


    View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // Only views with a ButtonInformation tag (Start, Stop and real numbered buttons) have
            // this listener.
            mTouchedBtnInfo = (ButtonInformation) view.getTag();

            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                // Versione attuale è semplicistica perché ancora non si conoscono le relative procedure che vanno fatte
                if(mTouchedBtnInfo.isStart())
                {
                    mStartBtnDownAnimator.start();
                }
                else if(mTouchedBtnInfo.isStop())
                {
                    mStopBtnDownAnimator.start();
                }
                else
                {
                    // buttonIndex must match the position in mDownAnimatorsList. That list was
                    // filled in counting order, one entry per real numbered button.
                    mDownAnimatorsList.get(mTouchedBtnInfo.buttonIndex).start();
                }

                mClassInterface.ButtonDown(mTouchedBtnInfo);

                // Attiva il vibrator sul bottone quando si preme
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
            // A cancelled touch, as when the pager takes a swipe, lifts the button as up does.
            else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            {
                // Versione attuale è semplicistica perché ancora non si conoscono le relative procedure che vanno fatte
                if(mTouchedBtnInfo.isStart())
                {
                    mStartBtnUpAnimator.start();
                }
                else if(mTouchedBtnInfo.isStop())
                {
                    mStopBtnUpAnimator.start();
                }
                else
                {
                    mUpAnimatorsList.get(mTouchedBtnInfo.buttonIndex).start();
                }

                mClassInterface.ButtonUp(mTouchedBtnInfo);
            }

            // Returning false leaves the event unconsumed, so the Button still handles its
            // pressed-state drawable.
            return false;
        }
    };



    public ButtonInformation getStopButtonInformation()
    {
        Log.d(LOG_TAG, "getStopButtonInformation()");
        if(mStopBtn != null )
        {
            return (ButtonInformation) mStopBtn.getTag();
        }
        return null;
    }
}
