/*
 * Shows a dialog asking for the product of two random factors and reports whether the typed answer
 * matches. The equation and its result are set when the view is created, and the confirm button
 * parses the answer and compares it to that result. On confirm the host activity, which is cast to
 * ParentalGateListener, gets the outcome with the fragment's arguments; then the keyboard is
 * hidden and the dialog closes. Cancel closes the dialog without reporting anything.
 */
package com.ixredex.parentalgate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixredex.R;

import java.util.Random;

@SuppressWarnings("unused")
public class ParentalGateDialog extends DialogFragment {
    /**
     * Product of the two shown factors, from 4 to 64, compared with the typed answer on confirm.
     */
    private int result;

    /**
     * With null arguments none are set, so getArguments later hands null to the listener.
     */
    public static ParentalGateDialog create(Bundle arguments) {
        ParentalGateDialog dialog = new ParentalGateDialog();
        if (arguments != null) {
            dialog.setArguments(arguments);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before the dialog gets its content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The view is not attached here because the dialog adds it to its own window.
        return inflater.inflate(R.layout.dialog_parental_gate, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Removes the window's default background so only the layout's own drawing shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        initParentalGateMathEquation(view);
        initParentalGateButtons(view);
    }

    private void initParentalGateMathEquation(View view) {
        Random rnd = new Random();
        int factorOne = rnd.nextInt(7) + 2; // [2,8]
        int factorTwo = rnd.nextInt(7) + 2; // [2,8]
        result = factorOne * factorTwo;
        // For example, factors 3 and 7 show "3 * 7 = ? " and store 21 as the result.
        String exercise = factorOne + " * " + factorTwo + " = ? ";
        ((TextView) view.findViewById(R.id.parental_gate_dialog_excercise)).setText(exercise);
    }

    private void initParentalGateButtons(final View view) {
        view.findViewById(R.id.parental_gate_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling sends no result to the host activity.
                dismiss();
            }
        });

        view.findViewById(R.id.parental_gate_confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int answer;
                try {
                    answer = Integer.parseInt(((EditText) view.findViewById(R.id.parental_gate_answer_edittext)).getText().toString());
                } catch (NumberFormatException e) {
                    answer = -1; // empty or non-numeric input counts as a wrong answer
                }
                // Both outcomes report, hide the keyboard and dismiss, with only the boolean
                // differing; the fallback of -1 can never match because the result is at least 4.
                if (answer == result) {
                    ((ParentalGateListener) getActivity()).parentalGatePassed(true, getArguments());
                    closeKeyboard(view);
                    dismiss();
                } else {
                    ((ParentalGateListener) getActivity()).parentalGatePassed(false, getArguments());
                    closeKeyboard(view);
                    dismiss();
                }
            }
        });
    }

    private void closeKeyboard(View view) {
        // Skips hiding when the fragment has no activity, e.g. after it is detached.
        if (view != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
