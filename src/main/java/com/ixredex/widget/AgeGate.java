/*
 * Decides whether to show an age question and reports the outcome through AgeGateListener.
 * checkAge() first reads a stored answer. With none, it takes the country from the phone's network
 * or SIM, or failing that from an IP lookup on a background timer thread, and only a US result
 * leads to ageGateView(). That method builds the question popup in code, hands its root view to
 * ageGate(), and stores the answer when OK is pressed, so later checkAge() calls skip the
 * question. setListener() must be called before checkAge(), because every path calls the listener.
 */
package com.ixredex.widget;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.ixredex.R;
import com.ixredex.Utils;

import java.io.IOException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class AgeGate {
    /**
     * Used both as the preferences file name and as the key of the stored int, which holds one of
     * the three AGE_ constants below.
     */
    private static final String PREF="AgeBlock";
    private static final int AGE_NOT_CHECKED=0;
    private static final int AGE_PASSED=1;
    private static final int AGE_NOT_PASSED=2;

    private Context context;
    /**
     * Set once the popup is built or the IP lookup finds the US; the timer task reads it so it
     * does not also report ageGate(null).
     */
    private boolean checked=false;
    private AgeGateListener listener;

    /**
     * Routes on the stored answer: none yet starts the country check, a failed answer reports
     * agePassed(false) again, and a passed answer reports ageGate(null), meaning no view needs
     * showing.
     */
    public void checkAge(){
    final int pref=context.getSharedPreferences(PREF,Context.MODE_PRIVATE).getInt(PREF,AGE_NOT_CHECKED);
        switch (pref){
            case AGE_NOT_CHECKED:
                checkAge(context);
                break;
            case AGE_NOT_PASSED:
                listener.agePassed(false);
                break;
            case AGE_PASSED:
                listener.ageGate(null);
                break;
        }

    }
    public AgeGate(Context context) {
        this.context = context;
    }
    /**
     * The network country comes first, and the SIM country is used when the network one is null or
     * empty. A SecurityException is only logged, keeping whatever code was read before it. Then
     * three cases: US shows the gate, any other non-empty code skips it, and no code at all falls
     * back to the IP lookup.
     */
    private void checkAge(final Context context){
        String isoCountryCode=null;
        try{
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkCountry = tm.getNetworkCountryIso();
            isoCountryCode = networkCountry;

            if (networkCountry == null || networkCountry.equals("")) {
                isoCountryCode = tm.getSimCountryIso();
            }

        }
        catch (SecurityException se){Log.e("SecurityException",se.getMessage());}
        if(isoCountryCode!=null&&isoCountryCode.equalsIgnoreCase("US")){
            ageGateView();
        }else if(isoCountryCode!=null&&!isoCountryCode.equals("")){
            listener.ageGate(null);
        }else{

            // No country known from the phone: look it up by IP address. The result is handed
            // to the UI thread, which builds the views and calls the listener.
            Timer t=new Timer(true);
            // The daemon timer runs this task once with no delay; t.cancel() at the end then ends
            // its thread.
            t.schedule(new TimerTask() {
                @Override
                public void run() {

                    try {
                        URL oracle = new URL("http://checkip.org/");
                        String countryChek=new String(Utils.load(oracle.openStream()));
                        try {
                            // Keeps the text after the first "Country: ". If that marker is
                            // absent, index 1 throws, the catch below swallows it and checked
                            // stays false, so the gate is skipped.
                            countryChek = countryChek.split("Country: ", 2)[1];

                            if(countryChek.startsWith("United States")){
                                checked=true;
                                Utils.MAIN_HANDLER.post(() -> ageGateView());
                            }
                        } catch (Exception e) {
                        }

                    } catch (IOException e) {
                        Log.e("IOException",e.getMessage());
                    }
                    // Any other outcome, including a failed download, reports that no gate is
                    // needed, also on the main thread.
                    if(!checked){
                        Utils.MAIN_HANDLER.post(() -> listener.ageGate(null));
                    }
                    t.cancel();
                }
            }, 0);
        }
    }



    public void ageGateView() {
        checked=true;

        // Sizes below are in dp and are multiplied by the density to get pixels; at density 2.0
        // the 291 by 279 dp popup becomes 582 by 558 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        LinearLayout l = new LinearLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            
            l.setLayoutParams(lp);
            int gravity = 0;
            gravity |= Gravity.CENTER_HORIZONTAL;
            gravity |= Gravity.CENTER_VERTICAL;
            l.setGravity(gravity);
            l.setOrientation(LinearLayout.VERTICAL);

            LinearLayout l2 = new LinearLayout(context);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams((int) (291 * scale), (int) (279 * scale));
            l2.setLayoutParams(lp2);
            gravity = 0;
            gravity |= Gravity.CENTER_HORIZONTAL;
            gravity |= Gravity.CENTER_VERTICAL;
            l2.setGravity(gravity);
            l2.setOrientation(LinearLayout.VERTICAL);
            l2.setBackgroundResource(R.drawable.lib_popup);
            final TextView howOld = new TextView(context);
            LinearLayout.LayoutParams lptitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            howOld.setLayoutParams(lptitle);
            howOld.setText("How old are you?");
            howOld.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 20);
            howOld.setTextColor(Color.BLACK);
            ((LayoutParams) howOld.getLayoutParams()).leftMargin =(int) (10 * scale);
            ((LayoutParams) howOld.getLayoutParams()).bottomMargin =(int) (30 * scale);
            ((LayoutParams) howOld.getLayoutParams()).topMargin =(int) (20 * scale);

            l2.addView(howOld);
            final LinearLayout l3 = new LinearLayout(context);
            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            l3.setLayoutParams(lp3);
            gravity = 0;
            gravity |= Gravity.CENTER_HORIZONTAL;
            gravity |= Gravity.CENTER_VERTICAL;
            l3.setGravity(gravity);
            ((LayoutParams) l3.getLayoutParams()).bottomMargin =(int) (25 * scale);

	    final NumberSlice ns1=new NumberSlice(context);
            final NumberSlice ns2=new NumberSlice(context);
            ns1.setLayoutParams( new LayoutParams((int) (93 * scale), (int) (81 * scale)));
            ns1.setTextColor(Color.RED);
            ns1.setBackgroundResource(R.drawable.lib_box);
            ((LayoutParams) ns1.getLayoutParams()).rightMargin =((LayoutParams) howOld.getLayoutParams()).leftMargin;
            ns2.setLayoutParams( new LayoutParams((int) (93 * scale), (int) (81 * scale)));
            ns2.setTextColor(Color.RED);
            ns2.setBackgroundResource(R.drawable.lib_box);
            l3.addView(ns1);
            l3.addView(ns2);
            l2.addView(l3);
            final TextView denied = new TextView(context);
            LinearLayout.LayoutParams lpDenied = new LinearLayout.LayoutParams((int) (260 * scale), (int) (185 * scale));
            denied.setLayoutParams(lpDenied);
            denied.setText("Unfortunaly this App is not available to kids under the age of 13 due to COPPA restrictions - please see:\nwww.ftc.gov/ogc/coppa1.htm\n\n You may want to ask your parents about purchasing the pemium version of the app in your case.");
            denied.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            denied.setTextColor(Color.BLACK);
            l2.addView(denied);


            // Hidden until an answer under 13 comes in; the click handler then swaps it in for the
            // title and the number row.
            denied.setVisibility(View.GONE);
            
            Linkify.addLinks(denied, Pattern.compile("www.ftc.gov/ogc/coppa1.htm"), "http://");
            Button b=new Button(context);
            b.setLayoutParams( new LinearLayout.LayoutParams((int) (111 * scale), (int) (47 * scale)));
            b.setBackgroundResource(R.drawable.lib_button);
            b.setText(android.R.string.ok);
            b.setTextColor(Color.BLACK);
            ((LayoutParams) b.getLayoutParams()).topMargin=(int) (15 * scale);
            l2.addView(b);
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The two box values are joined as text and parsed: 1 then 2 gives "12", which
                    // is under 13, so access is denied; 1 then 3 gives 13 and passes.
                    if (Integer.valueOf(""+ns1.getNumber()+ns2.getNumber())<13){
                        howOld.setVisibility(View.GONE);
                        l3.setVisibility(View.GONE);
                        denied.setVisibility(View.VISIBLE);
                       
                        // The listener hears the result before it is stored; commit() writes
                        // synchronously, so the next checkAge() sees AGE_NOT_PASSED and never
                        // shows the popup again.
                        listener.agePassed(false);
                        context.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().putInt(PREF,AGE_NOT_PASSED).commit();
                    }else{
                        // Stored as passed, so later checkAge() calls go straight to
                        // ageGate(null).
                        listener.agePassed(true);
                        context.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().putInt(PREF,AGE_PASSED).commit();
                    }
                }
            });
        l.addView(l2); 
        
        // The caller gets the root view and must show it itself; nothing here attaches it to a
        // window.
        listener.ageGate(l);
    }

    public void setListener(AgeGateListener listener) {
        this.listener = listener;
    }

    /**
     * ageGate() receives either a view to show or null when no question is needed; agePassed()
     * receives the popup's answer or the stored failed answer.
     */
    public static interface AgeGateListener{
        public void ageGate(LinearLayout l);
        public void agePassed(boolean isOk);
    }
}
