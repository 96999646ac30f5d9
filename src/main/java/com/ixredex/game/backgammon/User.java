/*
 * Keeps per-player statistics in one SQLite table keyed by a unique Name, and caches one row per
 * User in ContentValues. attach must run first: it sets the static preferences and database helper
 * and inserts a row for every Computer. get finds or creates a row, and update writes a change and
 * merges it into the cache only on success. The getters and percentages read that cache without
 * touching the database. The sort order puts humans first, then names starting with ESC, then
 * computers in enum order.
 */
package com.ixredex.game.backgammon;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.Arrays;

public final class User implements Comparable<User>
{
    /**
     * Set by attach; rename uses it to keep stored player names in step.
     */
    private static SharedPreferences prefs;

    /**
     * Each database method opens its database from this helper and closes it again with
     * try-with-resources.
     */
    private static SQLiteOpenHelper root;

    /**
     * SQL filter that drops names whose first character is ESC; list applies it in both modes.
     */
    private static final String   WHERE = "substr(name,1,1)<>'\u00A0'";
    private static final char     ESC = '\u00A0';

    private static final int[] AVATARS = {R.drawable.button_play_online_guest,
                                          R.drawable.button_statistics_easy,
                                          R.drawable.button_statistics_medium,
                                          R.drawable.button_statistics_hard,
                                          R.drawable.button_statistics_expert
                                         };

    /**
     * Index n-1 holds the column for n doubles in a row, as read by getDoubles.
     */
    private static final String[] DOUBLE_KEYS = {"Doubles", "TwoDoublesRow", "ThreeDoublesRow", "FourDoublesRow", "FiveDoublesRow"};
    /**
     * Preference keys that may hold a player name and must follow a rename.
     */
    private static final String[] NAME_KEYS = {"player1Name", "player2Name", "greenPlayerName", "redPlayerName"};

    /**
     * Cached copy of this user's row, keyed by column name.
     */
    private ContentValues values;

    public static void attach(Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Version 1 with an empty onUpgrade: the schema is only created, never migrated.
        User.root = new SQLiteOpenHelper(context, "statistics", null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                {
                    // Only Name lacks a default, so a row inserted with just a name starts at Elo
                    // 1500 with every counter at 0.
                    db.execSQL("CREATE TABLE users("+
                               "Name             TEXT UNIQUE,"+
                               "Elo              REAL DEFAULT '1500',"+
                               "Rolls            INTEGER DEFAULT '0',"+
                               "Pip              INTEGER DEFAULT '0',"+
                               "Doubles          INTEGER DEFAULT '0',"+
                               "TwoDoublesRow    INTEGER DEFAULT '0',"+
                               "ThreeDoublesRow  INTEGER DEFAULT '0',"+
                               "FourDoublesRow   INTEGER DEFAULT '0',"+
                               "FiveDoublesRow   INTEGER DEFAULT '0',"+
                               "LostOpeningRolls INTEGER DEFAULT '0',"+
                               "WonOpeningRolls  INTEGER DEFAULT '0',"+
                               "LostGames        INTEGER DEFAULT '0',"+
                               "WonGames         INTEGER DEFAULT '0',"+
                               "LostPoints       INTEGER DEFAULT '0',"+
                               "WonPoints        INTEGER DEFAULT '0',"+
                               "LostGammons      INTEGER DEFAULT '0',"+
                               "WonGammons       INTEGER DEFAULT '0',"+
                               "LostBackgammons  INTEGER DEFAULT '0',"+
                               "WonBackgammons   INTEGER DEFAULT '0',"+
                               "LostTournaments  INTEGER DEFAULT '0',"+
                               "WonTournaments   INTEGER DEFAULT '0',"+
                               "OfflineStreak    INTEGER DEFAULT '0',"+
                               "OnlineStreak     INTEGER DEFAULT '0'"+
                               ")");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };

        // Insert all computer opponents!!!

        for (Computer computer : Computer.values())
        {
            // get inserts a missing row, so after attach every computer has a row with its own
            // Elo.
            User.get(computer.id());
        }
    }

    public static User[] list(boolean withComputers)
    {
        try (SQLiteDatabase db = User.root.getReadableDatabase())
        {
            try (Cursor cursor = db.query("users", null, withComputers ? WHERE : WHERE+" AND substr(name,1,1)<>'\u007F'", null, null, null, null))
            {
                User[] users = new User[cursor.getCount()];

                // Fills the array from the last cursor position down; the order is irrelevant
                // because the array is sorted next.
                for (int i = users.length; i-->0;)
                {
                    cursor.moveToPosition(i);

                    users[i] = new User(cursor);
                }

                Arrays.sort(users);

                return users;
            }
        }
    }

    private User(Cursor cursor)
    {
        this.values = new ContentValues();

        // Copies every column of the cursor's current row, so the caller must position the cursor
        // first.
        DatabaseUtils.cursorRowToContentValues(cursor, this.values);
    }

    public static User get(String name)
    {
        try (SQLiteDatabase db = User.root.getWritableDatabase())
        {
            // After an insert the loop queries again, so the returned User carries the defaults
            // SQLite filled in; a new name "Ann" comes back with Elo 1500.
            for ( ; ; )
            {
                try (Cursor cursor = db.query("users", null, "Name=?", new String[]{name}, null, null, null))
                {
                    if (cursor.moveToFirst())
                    {
                        return new User(cursor);
                    }
                    else
                    {
                        ContentValues values = new ContentValues();

                        values.put("Name", name);

                        Computer computer = Computer.fromId(name);

                        if (computer != null)
                        {
                            // Computers start at their own rating instead of the default.
                            values.put("Elo", computer.elo());
                        }

                        db.insert("users", null, values);
                    }
                }
            }
        }
    }

    private boolean update(ContentValues values)
    {
        try (SQLiteDatabase db = User.root.getWritableDatabase())
        {
            // Finds the row by the cached name, so the cache must be current; the result is true
            // only when exactly one row changed.
            boolean result = db.update("users", values, "Name=?", new String[]{this.values.getAsString("Name")}) == 1;

            if (result)
            {
                // The cache changes only after a successful write, so a failed rename keeps the
                // old name.
                this.values.putAll(values);
            }

            return result;
        }
        catch (SQLiteConstraintException e)
        {
            // Name is unique, e.g. renaming to an existing name fails

            return false;
        }
    }

    public boolean delete()
    {
        try (SQLiteDatabase db = User.root.getWritableDatabase())
        {
            // The cached values are left as they are, so the object still holds its old data after
            // a delete.
            return db.delete("users", "Name=?", new String[]{this.values.getAsString("Name")}) == 1;
        }
    }

    public boolean clear()
    {
        String name = this.values.getAsString("Name");
        // Statistics are reset by deleting the row and letting get insert a fresh one under the
        // same name, with default values or the computer's Elo.
        boolean result = delete();

        if (result)
        {
            User user = User.get(name);

            if (result = (user != null))
            {
                // Takes over the new row so this object shows the reset values at once.
                this.values = user.values;
            }
        }

        return result;
    }

    public boolean rename(String name)
    {
        ContentValues values = new ContentValues();

        values.put("Name", name);

        // Read before update, because a successful update overwrites the cached Name.
        String oldName = this.values.getAsString("Name");
        boolean result = update(values);

        if (result)
        {
            for (String key : User.NAME_KEYS)
            {
                // Each stored name preference that pointed at the old name is rewritten, so those
                // settings still refer to this user.
                if (oldName.equals(User.prefs.getString(key, null)))
                {
                    User.prefs.edit().putString(key, name).commit();
                }
            }
        }

        return result;
    }

    public boolean setInt(String key, int value)
    {
        ContentValues values = new ContentValues();

        // The column name is the key with "user" removed, so "userWonGames" becomes "WonGames";
        // every occurrence is removed, not just a prefix.
        values.put(key.replace("user", ""), value);

        return update(values);
    }

    public boolean setDouble(String key, double value)
    {
        ContentValues values = new ContentValues();

        values.put(key.replace("user", ""), value);

        return update(values);
    }

    /**
     * Uses the same key mapping as setInt and setDouble, so the same keys work for reading.
     */
    public int getInt(String key)
    {
        return this.values.getAsInteger(key.replace("user", ""));
    }

    public double getElo()
    {
        return this.values.getAsDouble("Elo");
    }

    public int getRolls()
    {
        return this.values.getAsInteger("Rolls");
    }

    public int getPips()
    {
        return this.values.getAsInteger("Pip");
    }

    public int getDoubles(int consecutiveDoubles)
    {
        // consecutiveDoubles runs from 1 to 5; 2 reads "TwoDoublesRow", and any value outside that
        // range throws ArrayIndexOutOfBoundsException.
        return this.values.getAsInteger(User.DOUBLE_KEYS[consecutiveDoubles-1]);
    }

    /**
     * Counts the opening rolls this user won.
     */
    public int getBegunRounds()
    {
        return this.values.getAsInteger("WonOpeningRolls");
    }

    public int getLostRounds()
    {
        return this.values.getAsInteger("LostGames");
    }

    public int getWonRounds()
    {
        return this.values.getAsInteger("WonGames");
    }

    public int getLostGammons()
    {
        return this.values.getAsInteger("LostGammons");
    }

    public int getWonGammons()
    {
        return this.values.getAsInteger("WonGammons");
    }

    public int getLostBackgammons()
    {
        return this.values.getAsInteger("LostBackgammons");
    }

    public int getWonBackgammons()
    {
        return this.values.getAsInteger("WonBackgammons");
    }

    public int getLostTournaments()
    {
        return this.values.getAsInteger("LostTournaments");
    }

    public int getWonTournaments()
    {
        return this.values.getAsInteger("WonTournaments");
    }

    private int getFinishedRounds()
    {
        return getLostRounds()+getWonRounds();
    }

    private int getSeenGammons()
    {
        return getLostGammons()+getWonGammons();
    }

    private int getSeenBackgammons()
    {
        return getLostBackgammons()+getWonBackgammons();
    }

    private int getFinishedTournaments()
    {
        return getLostTournaments()+getWonTournaments();
    }

    public float getPipsPerRoll()
    {
        return User.average(getPips(), getRolls());
    }

    public float getPointsPerRound()
    {
        // Points won divided by all finished games, won or lost; 12 points over 8 games gives 1.5.
        return User.average(this.values.getAsInteger("WonPoints"), getFinishedRounds());
    }

    public float getDoublePercentage(int consecutiveDoubles)
    {
        return User.percentage(getDoubles(consecutiveDoubles), getRolls());
    }

    public float getBegunRoundPercentage()
    {
        // Share of opening rolls won: 3 won and 1 lost gives 100*3/4 = 75.0.
        return User.percentage(getBegunRounds(), this.values.getAsInteger("LostOpeningRolls")+getBegunRounds());
    }

    public float getLostRoundPercentage()
    {
        return User.percentage(getLostRounds(), getFinishedRounds());
    }

    public float getWonRoundPercentage()
    {
        return User.percentage(getWonRounds(), getFinishedRounds());
    }

    public float getLostGammonPercentage()
    {
        return User.percentage(getLostGammons(), getSeenGammons());
    }

    public float getWonGammonPercentage()
    {
        return User.percentage(getWonGammons(), getSeenGammons());
    }

    public float getLostBackgammonPercentage()
    {
        return User.percentage(getLostBackgammons(), getSeenBackgammons());
    }

    public float getWonBackgammonPercentage()
    {
        return User.percentage(getWonBackgammons(), getSeenBackgammons());
    }

    public float getLostTournamentPercentage()
    {
        return User.percentage(getLostTournaments(), getFinishedTournaments());
    }

    public float getWonTournamentPercentage()
    {
        return User.percentage(getWonTournaments(), getFinishedTournaments());
    }

    public int getOfflineStreak()
    {
        return this.values.getAsInteger("OfflineStreak");
    }

    private static float average(int dividend, int divisor)
    {
        // A zero divisor yields 0 instead of a division by zero; 100 pips over 12 rolls gives
        // about 8.33.
        return (divisor == 0) ? 0.0f : (float)dividend/divisor;
    }

    private static float percentage(int part, int total)
    {
        // Uses the same guard, on a 0 to 100 scale: 1 of 4 gives 25.0.
        return (total == 0) ? 0.0f : 100.0f*part/total;
    }

    public int getAvatar()
    {
        Computer computer = Computer.fromId(this.values.getAsString("Name"));

        // Index 0 serves anyone who is not a computer, and the computer with ordinal 0 gets index
        // 1, so AVATARS needs one entry more than there are computers.
        return User.AVATARS[(computer == null) ? 0 : (computer.ordinal()+1)];
    }

    public boolean isHuman()
    {
        // Computers are recognised by their id through Computer.fromId, and the first character is
        // read, so the name must not be empty.
        String name = this.values.getAsString("Name");

        // Names starting with ESC don't belong to human players

        return (Computer.fromId(name) == null) && (name.charAt(0) != User.ESC);
    }

    public String toShortString()
    {
        return toShortString(this.values.getAsString("Name"));
    }

    /**
     * Package-private, so code holding only a name gets the same short display form: a computer's
     * short nick, or the name without a leading ESC.
     */
    static String toShortString(String name)
    {
        Computer computer = Computer.fromId(name);

        if (computer != null)
        {
            name = computer.shortNick();
        }
        else
        {
            if (name.charAt(0) == User.ESC)
            {
                name = name.substring(1);
            }
        }

        return name;
    }

    @Override
    public String toString()
    {
        String name = this.values.getAsString("Name");
        Computer computer = Computer.fromId(name);

        if (computer != null)
        {
            // Works like toShortString but uses the computer's long nick; UserAdapter hands this
            // text back as the chosen player name.
            name = computer.longNick();
        }
        else
        {
            if (name.charAt(0) == User.ESC)
            {
                name = name.substring(1);
            }
        }

        return name;
    }

    @Override
    public int hashCode()
    {
        // Equality and hash both use only Name, so two objects for the same row are equal even if
        // their cached statistics differ.
        return this.values.getAsString("Name").hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof User) && this.values.getAsString("Name").equals(((User)obj).values.getAsString("Name"));
    }

    @Override
    public int compareTo(User user)
    {
        final int HUM = 0;
        final int BOT = 1;
        final int COM = 2;

        String itemA = this.values.getAsString("Name");
        String itemB = user.values.getAsString("Name");
        Computer computerA = Computer.fromId(itemA);
        Computer computerB = Computer.fromId(itemB);

        // Ranks by kind first (HUM 0, BOT 1, COM 2), so "Ann", an ESC-prefixed name and a computer
        // sort in that order.
        int typeA = (computerA == null) ? ((itemA.charAt(0) == User.ESC) ? BOT : HUM) : COM;
        int typeB = (computerB == null) ? ((itemB.charAt(0) == User.ESC) ? BOT : HUM) : COM;
        int result = typeA-typeB;

        if (result == 0)
        {
            // Equal kinds with typeB COM mean both are computers, so both enum constants are
            // non-null here.
            if (typeB == COM)
            {
                result = computerA.compareTo(computerB);
            }
            else
            {
                result = itemA.compareTo(itemB); // <--- not sorting correctly w/ umlauts!!!
            }
        }

        return result;
    }
}
