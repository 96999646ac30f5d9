/*
 * Backs the player picker: a list of User rows plus one trailing row that turns into a name field
 * for adding a player. Picking a row or adding a name returns the display name to the hosting
 * Activity as the "player_name" extra with RESULT_OK, and finishes that Activity. Deleting goes
 * through a confirmation Dialog whose yes button calls this adapter's onClick, with the pending
 * User held in toDelete.
 */
package com.ixredex.game.backgammon;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixredex.Utils;
import com.ixredex.game.backgammon.dialog.Dialog;

import java.util.List;

class UserAdapter extends ArrayAdapter<User> implements View.OnClickListener
{
    /**
     * The User waiting on the confirmation dialog; set by a delete tap and read when yes is
     * pressed.
     */
    private User toDelete;

    public UserAdapter(Context context)
    {
        super(context, R.layout.user_row, R.id.name);

        // Makes the remove after a delete refresh the list at once.
        setNotifyOnChange(true);
    }

    public UserAdapter(Context context, User[] users)
    {
        super(context, R.layout.user_row, R.id.name, users);

        setNotifyOnChange(true);
    }

    public UserAdapter(Context context, List<User> users)
    {
        super(context, R.layout.user_row, R.id.name, users);

        setNotifyOnChange(true);
    }

    /**
     * The null item marks the add row, and getView branches on it.
     */
    @Override
    public User getItem(int position)
    {
        // Last row is the row for adding a user

        return (position == getCount()-1) ? null : super.getItem(position);
    }

    @Override
    public int getCount()
    {
        // One more than the users: 3 users give 4 rows, with position 3 as the add row.
        return super.getCount()+1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // Views are recycled between user rows and the add row, so both branches below set every
        // child's visibility again.
        if (view == null)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.user_row, parent, false);
        }

        final User user = getItem(position);
        final TextView nameView = (TextView)view.findViewById(R.id.name);
        final EditText nameEdit = (EditText)view.findViewById(R.id.name_edit);
        final ImageView deleteButton = (ImageView)view.findViewById(R.id.delete);

        if (user == null)
        {
            nameView.setVisibility(View.GONE);
            nameEdit.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            // Drops a click listener left over from a recycled user row, so tapping the add row
            // outside its button does nothing.
            view.setOnClickListener(null);

            final View addButton = view.findViewById(R.id.add);

            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    addButton.setVisibility(View.GONE);
                    nameView.setVisibility(View.GONE);
                    nameEdit.setVisibility(View.VISIBLE);

                    // Focus is set before the keyboard opens, so typing goes into the name field.
                    nameEdit.requestFocus();

                    ((Activity)getContext()).showKeyboard(nameEdit);

                    // The hidden delete button is reused as the confirm button for the new name,
                    // with the add image and a listener that calls addUser.
                    deleteButton.setImageResource(R.drawable.button_add_friend_2);
                    deleteButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            addUser(nameEdit);
                        }
                    });

                    nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
                        {
                            // Only the Done action adds; returning false leaves the editor's own
                            // handling of the action in place.
                            if (actionId == EditorInfo.IME_ACTION_DONE)
                            {
                                addUser(nameEdit);
                            }

                            return false;
                        }
                    });
                }
            });
         }
        else
        {
            nameView.setVisibility(View.VISIBLE);
            nameEdit.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            // Resets the image that a recycled add row may have switched to the add icon.
            deleteButton.setImageResource(R.drawable.button_delete);
            view.findViewById(R.id.add).setVisibility(View.GONE);

            nameView.setText(user.toString());

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent result = new Intent();

                    // Returns the toString form, so a computer comes back as its long nick.
                    result.putExtra("player_name", user.toString());

                    ((Activity)getContext()).setResult(Activity.RESULT_OK, result);

                    ((Activity)getContext()).finish();
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    UserAdapter.this.toDelete = user;

                    // Only records toDelete and shows the dialog; the row is removed in onClick
                    // when yes is pressed.
                    Dialog dialog = new Dialog(getContext(), false, R.string.Delete_User, R.string.Do_you_realy_want_to_delete_this_user);

                    dialog.getWindow().setLayout((int)v.getResources().getDimension(R.dimen.multiplayer_dialog_width), (int)v.getResources().getDimension(R.dimen.multiplayer_dialog_singeline_height));
                    ((LinearLayout.LayoutParams)dialog.findViewById(R.id.prompt).getLayoutParams()).weight = 1f;
                    ((LinearLayout.LayoutParams)dialog.findViewById(R.id.prompt).getLayoutParams()).gravity = Gravity.BOTTOM;

                    // The adapter itself is the yes listener, so onClick below receives the click.
                    dialog.setYesListener(UserAdapter.this);
                    dialog.show();
                }
            });
        }

        return view;
    }

    @Override
    public void onClick(View view)
    {
        // Only the yes button acts; any other click leaves the user in place.
        if (view.getId() == R.id.yes)
        {
            if ((this.toDelete != null) && this.toDelete.delete())
            {
                // Clears settings that named the deleted user, so they no longer point at a
                // missing player.
                if (this.toDelete.toString().equals(App.settings.getPlayer1Name()))
                {
                    App.settings.setPlayer1Name("");
                }

                if (this.toDelete.toString().equals(App.settings.getPlayer2Name()))
                {
                    App.settings.setPlayer2Name("");
                }

                // With notify-on-change set, this removal refreshes the grid.
                remove(this.toDelete);
            }
        }
    }

    public void addUser(EditText nameEdit)
    {
        // When Utils.printable rejects the typed text, a dialog asks for a name and the field
        // stays open.
        if (!Utils.printable(nameEdit.getText().toString()))
        {
            new Dialog(getContext(), false, R.string.Please_set_your_name_first).show();
        }
        else
        {
            // get returns the existing row for this name or inserts a new one, so typing a known
            // name selects that user.
            User user = User.get(nameEdit.getText().toString());
            Intent result = new Intent();

            result.putExtra("player_name", user.toString());

            ((Activity)getContext()).setResult(Activity.RESULT_OK, result);

            ((Activity)getContext()).finish();
        }
    }
}
