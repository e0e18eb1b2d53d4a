/*
 * Paints each menu button's background from its args and from the current playback state. draw
 * reads the item, its group and optional colors, then picks a color by mode: bookmarks, search or
 * files. In files mode, the item equal to the player's next file is colored by playing or paused
 * state, and a folder containing that file gets a green grid. The button is then filled and
 * outlined, with grids or a progress border drawn over it. A static initializer registers one
 * music-event listener, which redraws the drawable marked active on the UI thread and clears that
 * mark when the player stops.
 */
package com.velvano.musicplayer.gui.theme;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;

import com.velvano.drag.ActivityUtil;
import com.velvano.drag.ArgsDrawable;
import com.velvano.menu.item.ClickConfirmer;
import com.velvano.menu.item.MenuGroup;
import com.velvano.menu.item.MenuItem;
import com.velvano.menu.item.SeekMenuItem;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.playback.MusicEventBus;
import com.velvano.musicplayer.playback.MusicEventListener;
import com.velvano.musicplayer.playback.PlaybackController;
import com.velvano.musicplayer.playback.PlaybackException;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.velvano.musicplayer.playback.PlayerState;
import com.velvano.musicplayer.bookmark.Bookmark;
import com.velvano.musicplayer.gui.PlayerControls;
import com.velvano.musicplayer.gui.widget.FileBrowser;
import com.velvano.musicplayer.gui.widget.SlideView;
import com.velvano.musicplayer.gui.search.BookmarkSearch;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.ErrorReporter;
import com.sybelix.util.file.FileUtils;

import java.io.File;

public class PlayingButtonDrawable extends ArgsDrawable {
    /**
     * Cubes the remaining fraction and scales it to at most 60% of 255. For example, x=0 gives
     * 153, halfway gives 0.125*0.6*255=19, and the far edge gives 0.
     */
    private int computeFadeAlpha(int x, double totalWidth) {
        double fraction = (double) x / totalWidth;
        double fade = Math.pow(1 - fraction, 3.0);
        return (int) (fade * 0.6 * 255);
    }

    private void drawGreenGrid(Canvas canvas) {
        drawGrid(canvas, 2, 2, 0x00FF00);
    }

    /**
     * Draws horizontal lines every gridY pixels and vertical lines every gridX pixels. Each line
     * is fadeColor's components blended with an alpha that falls from 153 near the top or left to
     * 0 at the far edge.
     */
    private void drawGrid(Canvas canvas, int gridY, int gridX, int fadeColor) {
        int[] rgb = ActivityUtil.gradientColors( fadeColor );
        Paint paint = new Paint();

        {
            double height = view.getHeight();
            double width = view.getWidth();
            // Stops before height-gridY, so with height 10 and gridY 2 the lines sit at y=1, 3, 5
            // and 7.
            for( int y = 1; y < height - gridY; y += gridY ) {
                paint.setColor(ActivityUtil.blendColor(computeFadeAlpha(y, height), rgb[0], rgb[1], rgb[2]));
                canvas.drawLine(1, y, view.getWidth() - 2, y, paint);
            }
            for( int x = 1; x < width - gridX; x += gridX ) {
                paint.setColor(ActivityUtil.blendColor(computeFadeAlpha(x, width), rgb[0], rgb[1], rgb[2]));
                canvas.drawLine(x, 2, x, view.getHeight() - 2, paint);
            }
        }
    }
    /**
     * Set after the first nextFile failure is reported, so repeated draws do not report it again.
     * It is cleared once nextFile returns a file, which re-arms reporting.
     */
    static boolean loggedError;
    private void drawLightGrid(Canvas canvas) {
        drawGrid(canvas, 2, 2, 0xFAFAD2);
    }

    private void drawGrayGrid(Canvas canvas) {
        Paint paint = new Paint();
        {
            double height = view.getHeight();
            double width = view.getWidth();
            // Fixed spacing of 3 pixels for rows and 4 for columns, in solid gray with no fade.
            // This grid marks a button whose click is awaiting confirmation.
            for( int y = 1; y < height - 3; y += 3 ) {
                paint.setColor(Color.GRAY);
                canvas.drawLine(1, y, view.getWidth() - 2, y, paint);
            }
            for( int x = 1; x < width - 4; x += 4 ) {
                paint.setColor(Color.GRAY);
                canvas.drawLine(x, 2, x, view.getHeight() - 2, paint);
            }
        }
    }

    /**
     * Used for disabled items, which get no fill. The text color is reset to the menu gray because
     * enabled buttons set it to white.
     */
    private void drawBlackGrid(Canvas canvas) {

        ((Button) view).setTextColor(AppTheme.colorMenuText);

        Paint paint = new Paint();
        {
            paint.setColor(Color.BLACK);
            for( int y = 1; y < view.getHeight() - 2; y += 2 ) {
                canvas.drawLine(1, y, view.getWidth() - 2, y, paint);
            }
        }
    }

    /**
     * One slot shared by all instances: the drawable of the button last painted as playing. The
     * event listener reads it to know what to redraw.
     */
    static PlayingButtonDrawable activeDrawable = null;
    private void setActiveDrawable(PlayingButtonDrawable playingButtonDrawable) {
        this.activeDrawable = playingButtonDrawable;
    }


    static {
        try {
            // Runs once when the class loads. A failure is only printed, so drawing still works
            // without live redraws.
            registerSingleListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loggedError = false;
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            // The "menuItem" and "view" args must be present. A missing one throws here and is
            // caught and reported by the Throwable handler at the end.
            MenuItem value = (MenuItem) this.getArgs().get("menuItem");
            MenuGroup theView = (MenuGroup) this.getArgs().get("view");
            boolean selected = theView.isItemSelected(value);

            boolean seekMenuItem = value instanceof SeekMenuItem;

            Integer enabledBackground = (Integer) this.getArgs().get("enabledBackgroundColor");
            Integer backgroundAnd = (Integer) this.getArgs().get("backgroundAnd");
            Integer backColor = (Integer) this.getArgs().get("backgroundColor");

            // With no "mode" arg, files mode is assumed.
            FileBrowser.Mode mode = (FileBrowser.Mode) CollectionUtils.getOrDefault( this.getArgs(), "mode", FileBrowser.Mode.Files);

            boolean border = false;
            boolean gray = false, greenOnGreen = false;

            if( !value.isEnabled() ) {
                drawBlackGrid(canvas);
            }else{
                if( value.isEnabled()){
                    Paint paint = new Paint();
                    ((Button)view).setTextColor(Color.WHITE);

                    paint.setStyle(Paint.Style.FILL_AND_STROKE);

                    PlayerControls controls = PlayerHolder.getInstance().getUi();

                    PlaybackController controller = PlayerHolder.getInstance().getController();

                    Object tag = value.getValue();
                    File file = tag instanceof File ? (File) tag : null;
                    boolean isDir = file != null && file.isDirectory();

                    File nextFile = null;
                    try {
                        // A null controls object also throws here and is handled the same way,
                        // leaving nextFile null.
                        nextFile = controls.nextFile(false);
                    } catch (Exception e) {
                        if( !loggedError ) {
                            ErrorReporter.report(e);
                            loggedError = true;
                        }
                    }

                    if( nextFile != null )
                        loggedError = false;

                    // An explicit "backgroundColor" arg skips all state-based coloring.
                    if( backColor == null ) {
                        if (mode == FileBrowser.Mode.Bookmarks) {
                            Boolean deleted = (Boolean) value.getExtras().get( "deleted" );
                            // Priority order: deleted, then selected, then a bookmark at the
                            // current position, then the default color.
                            backColor = deleted == Boolean.TRUE ? AppTheme.colorDeleted :
                                    selected ? AppTheme.colorFocused :
                                            (file instanceof Bookmark && BookmarkSearch.isCurrentPosition(((Bookmark) file).store())) ? AppTheme.colorBookmarked : AppTheme.colorDefault;
                        } else if (mode == FileBrowser.Mode.Search) {
                            backColor = isDir ? AppTheme.colorSearch : Color.DKGRAY;
                        } else {
                            if (selected ) {
                                backColor = 0xFF669933;
                            } else {
                                if (tag != null) {
                                    if (isDir) { // a directory holding the next file gets a green grid
                                        backColor = AppTheme.colorSearch;
                                        // A folder containing the next file keeps the search color
                                        // and later gets the green grid drawn over it.
                                        if (nextFile != null && FileUtils.isAncestor( file, nextFile )) {
                                            greenOnGreen = true;
                                        }
                                    } else {
                                        // Only the item equal to the next file gets state
                                        // coloring. Other files keep a null color and fall through
                                        // to the fallback below.
                                        if (tag != null && controls != null && nextFile != null && tag.equals(nextFile)) {
                                            // The file whose playback failed is shown orange and
                                            // gets no border.
                                            if (!tag.equals(MusicEventBus.getErrorFile())) {
                                                // the next file is not the one whose playback failed
                                                if( controller.getState() == PlayerState.Playing ) {
                                                    backColor = 0xFF669933;
                                                    // Marking this drawable active lets music events
                                                    // redraw it while it plays. Paused and other states
                                                    // color it without marking it active.
                                                    setActiveDrawable( this );
                                                } else if( controller.getState() == PlayerState.Paused ) {
                                                    backColor = 0xFF777720;
                                                } else
                                                    backColor = 0xFF556620;
                                                border = true;
                                            } else {
                                                // the next file is the one whose playback failed
                                                backColor = 0xFFFF6600;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The fallback is enabledBackground if set, otherwise dark gray.
                    if( backColor == null ) {
                        if (enabledBackground != null)
                            backColor = enabledBackground;
                        else
                            backColor = Color.DKGRAY;
                    }
                    if( backgroundAnd != null ) {
                        // Masks bits of the chosen color. For example, 0xFF669933 & 0x80FFFFFF
                        // gives 0x80669933, which halves the alpha.
                        backColor = backColor & backgroundAnd;
                    }

                    boolean selectedDown = value !=null && ClickConfirmer.isActive( value );

                    if(selectedDown)
                        gray = true;
                    paint.setColor(backColor);
                    // The fill is inset one pixel, and the white outline below strokes the same
                    // rectangle.
                    canvas.drawRect( 1, 1, view.getWidth() - 2, view.getHeight() - 2, paint );

                    paint.setStyle( Paint.Style.STROKE );
                    paint.setColor( Color.WHITE );
                    canvas.drawRect( 1, 1, view.getWidth() - 2, view.getHeight() - 2, paint );

                    // The overlays draw in order green grid, gray grid, then border, so the border
                    // ends up on top.
                    if( greenOnGreen ) {
                        drawGreenGrid(canvas);
                    }

                    if( gray )
                        drawGrayGrid(canvas);


                    if( border ) {
                        drawDefaultBorder(view, canvas);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure while painting is reported rather than thrown out of draw, which can
            // leave the button partly painted.
            ErrorReporter.report(e);
        }
    }

    /**
     * Shared by all instances. Its style is set in this static block and its translucent blue
     * color in a later one, and both run in order when the class initializes.
     */
    static Paint borderPaint = new Paint();
    static{
        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public static void drawBorder(View view, int p, Canvas canvas, Paint defaultBorderPaint) throws Exception {
        double height = view.getHeight();
        double width = view.getWidth();
        // The right edge is the width scaled by playbackFraction for a null file, minus 2p. For
        // example, width 200, fraction 0.5 and p=1 give a right edge of 98.
        canvas.drawRect( p, p, (int) (width * SlideView.playbackFraction( (File) null )) - p * 2, (int) height - p * 2, defaultBorderPaint );
    }

    static {
        borderPaint.setColor( 0x330000FF );
    }

    public static void drawDefaultBorder(View view, Canvas canvas) throws Exception {
        drawBorder( view, 1, canvas, borderPaint );
    }

    public int getOpacity() {
        // Returns 0, and alpha and color-filter calls are ignored, so the look depends only on the
        // colors chosen in draw.
        return 0;
    }

    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter cf) {
    }

    public static void registerSingleListener() {
        MusicEventListener singleListener = new MusicEventListener() {

            @Override
            public void onMusicEvent(MusicEvent playerEvent) {
                if( activeDrawable == null ){
                    return;
                }
                if (playerEvent.getMediaPlayerState() == PlayerState.Stopped) {
                    // Clearing the slot stops further redraws until a draw marks a playing item
                    // again. Nothing is invalidated, so the last painted colors remain.
                    activeDrawable = null;
                    return;
                }
                if (playerEvent.getEventType() == MusicEvent.EventType.Error) {
                    boolean playbackError = playerEvent.getError() instanceof PlaybackException;
                }

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Re-reads the slot on the UI thread because it may have been cleared
                        // after the runnable was posted. invalidateSelf triggers a fresh draw that
                        // recomputes the colors.
                        PlayingButtonDrawable drawable = activeDrawable;
                        if( drawable == null )
                            return;

                        drawable.invalidateSelf();
                    }
                };
                // Requires MusicActivity.currentInstance to be set whenever an active drawable
                // exists.
                MusicActivity.currentInstance.runOnUiThread(r);
            }
        };
        MusicEventBus.addListener("singleListener", singleListener);
    }

}
