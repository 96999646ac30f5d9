/*
 * Loads a bitmap into a view's background and sizes the view from it. On screens at least 1920
 * wide, a name not starting with game_bg_ is first mapped to a themed drawable resource, some
 * field sprites are stretched, and the result is cached. Otherwise, or when no resource matches,
 * each asset pack prefix is tried in turn, then the file system. The cache and the prefix list are
 * static, so every sprite shares them.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixredex.game.backgammon.App;
import com.ixredex.game.backgammon.MatchActivity;
import com.ixredex.io.PropertyList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sprite is a 2d image that is used as part of the animation.
 */
class Sprite extends Node {
    /**
     * Asset path prefixes tried in order; the empty prefix is kept last, so a bare asset path is
     * the final fallback.
     */
    private static Collection<String> packs = new ArrayList<String>();
    /**
     * Keyed by the requested filename, not the resolved resource name, so a later sprite with the
     * same name skips decoding.
     */
    private static Map<String,Bitmap> cache = new HashMap<String,Bitmap>();

    public Sprite(final Context context, final String filename) {
        this(context, filename, filename);
    }

    public Sprite(final Context context, final String filename, final String key) {
        super(context);
        setAnchorPoint(0.5f, 0.5f);
        setSpriteFrame(filename);
    }

    /**
     * Multiplies each background channel by the matching component of color over 255: 0xFF808080
     * scales red, green and blue by 128/255, about 0.5, and keeps alpha. Without a background
     * nothing changes.
     */
    public void setColor(int color) {
        Drawable dr = getBackground();
        if (dr != null) {
           float[] mat = new float[]{
              Color.red(color)/255.0f, 0, 0, 0, 0,
              0, Color.green(color)/255.0f, 0, 0, 0,
              0, 0, Color.blue(color)/255.0f, 0, 0,
              0, 0, 0, Color.alpha(color)/255.0f, 0};
          dr.setColorFilter(new ColorMatrixColorFilter(mat));
       }
    }

    public static void clearCache() {
        packs.clear();
        cache.clear();
    }

    /**
     * Appends filename plus a slash to every search path and then re-adds the empty prefix, so it
     * stays last; packs added later are searched after earlier ones.
     */
    public static void addPack(final Context context, final String filename) {
        packs.remove("");
        for (String p : PropertyList.searchPaths)
            packs.add(p + filename + "/");
        packs.add("");
    }

    public void setSpriteFrame(final String filename) {
        setSpriteFrame(filename, false);
    }

    public void setSpriteFrame(final String filename, final boolean resize) {
        spriteFileName = filename;
        // check device resolution
        int resFactor = MatchActivity.width >= 1920 ? 1 : 2;
        
        Bitmap bitmap = cache.get(filename);
        if (bitmap == null && resFactor == 1 && filename != null && !filename.startsWith("game_bg_")) {
            // no high-res drawn bitmap found
            String actualFileName = filename;

            // cut of .png
            if (actualFileName.endsWith(".png"))
        	actualFileName = actualFileName.substring(0, actualFileName.length() - 4);

            // theme drawables are numbered from 1, settings count from 0
            int theme = App.settings.getTheme() + 1;

            // overwrite the given filename, we always want another resource based on it
            if (actualFileName.equals("game_bg")) {
                // With settings theme 0 this gives game_bg1; the tile branch below likewise turns
                // tile_a into tile_1_a.
                actualFileName = "game_bg" + theme;
            }
            else if (actualFileName.contains("_glow")) {
            	// don't change a thing for the glows
            }
            else if (actualFileName.startsWith("field_")) {
            	// special handling for fields
                actualFileName = actualFileName.substring(0, 6) + theme + actualFileName.substring(5);
                
                // custom renaming
                actualFileName = actualFileName.replace("_2_", "_1_");
                // Traced for theme 2: field_x became field_2_x, then field_1_x through the _2_
                // replace above.
                actualFileName = actualFileName.replace("_13", "13");
                actualFileName = actualFileName.replace("13_a", "13_");
                actualFileName = actualFileName.replace("13_b1", "13_b");

            }
            else if (actualFileName.startsWith("tile_")) {
            	// special handling for tiles
            	actualFileName = actualFileName.substring(0, 5) + theme + actualFileName.substring(4);
            }

            // get reference to the real resource id
            int drawableID = getResources().getIdentifier(actualFileName, "drawable", getContext().getPackageName());
            
            // getIdentifier returns 0 when no drawable has that name, which leaves bitmap null and
            // sends the load to the asset packs.
            if (drawableID > 0) {
                bitmap = BitmapFactory.decodeResource(getResources(), drawableID);

                // stretch the bottom glow and the field13 sprites (except field13_b) vertically
                float scale = 1.0f;
                
                if (actualFileName.equals("field_glow_a")) {
                    scale = 1.2335329f;
                }
                else if (actualFileName.startsWith("field13_")) {
                	if (!actualFileName.startsWith("field13_b"))
                		scale = 1.2335329f;
                }
                
                // The context must be a MatchActivity or this cast throws; a field_glow_a sprite
                // here ends with scale 1.2335329 × 1.1.
                if (((MatchActivity)getContext()).noAds() && actualFileName.startsWith("field")) {
                	scale*= 1.1f;
                }

                if (scale != 1.0f) {
                    // Only height changes: a 200-px-high bitmap with scale 1.1 becomes 220 px
                    // high, width kept.
                    int scaledHeight = Math.round(bitmap.getHeight() * scale);

                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), scaledHeight, true);
                    // The unscaled bitmap is freed once the scaled copy replaces it, so only the
                    // copy is cached.
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                }
                
                // save bitmap for later use
                cache.put(filename, bitmap);
            }
        }
        
        if (bitmap == null) {
            // Made transparent first, so if every source fails the view shows nothing and keeps
            // its old size.
            setBackgroundColor(Color.TRANSPARENT);
            Iterator<String> iterator = packs.iterator();
            while (iterator.hasNext()) {
                String pack = iterator.next();
                // A pack whose file can't be opened throws and is skipped; the first pack that
                // decodes wins and is cached.
                try (InputStream in = getContext().getAssets().open(pack + filename)) {
                    bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        cache.put(filename, bitmap);
                        break;
                    }
                } catch (Exception e) {}
            }
            // Last fallback reads filename as a file-system path; a bitmap found this way is not
            // cached.
            if (bitmap == null && (bitmap = BitmapFactory.decodeFile(filename)) == null)
                return;
        }
        
        setBackgroundDrawable(new BitmapDrawable(bitmap));

        // The int division runs before rounding: with resFactor 2 a 101×60 bitmap gives 50×30.
        if (!resize)
            setContentSize(Math.round(bitmap.getWidth() / resFactor), Math.round(bitmap.getHeight() / resFactor));
    }
}
