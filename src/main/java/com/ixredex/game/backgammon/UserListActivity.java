/*
 * Shows the stored players, without computers, in a grid, and UserAdapter returns the chosen or
 * newly added name to the caller.
 */
package com.ixredex.game.backgammon;

import android.os.Bundle;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;

public final class UserListActivity extends Activity
{
    private transient UserAdapter mAdapter;
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_list);
        setActionbar(R.string.Select_player);

        gridView = (GridView) this.findViewById(R.id.list);

        // Copied into an ArrayList because Arrays.asList alone is fixed-size, and the adapter
        // removes users after a delete.
        ArrayList<User> users = new ArrayList<>(Arrays.asList(User.list(false)));
        mAdapter = new UserAdapter(this,users);

        gridView.setAdapter(mAdapter);
    }
}
