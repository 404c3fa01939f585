/*
 * Runs a live wallpaper that plays the cat.gif asset as a Movie near the bottom centre of a black
 * screen. Touches trigger it, and so does loud microphone input when the "blow" preference is on.
 * onCreateEngine reads the preferences and the asset, then builds an engine whose constructor
 * posts the first draw() and starts a thread that samples the microphone into lastLevel. draw()
 * runs on the engine's Handler and reposts itself every 50 ms, choosing cat or black from
 * lastLevel, startchrono and mWait. Several of these fields live on the service rather than the
 * engine, so every engine shares the recorder, the surface size, the timer and the touch canvas.
 */
package com.pritafen.android.CatOnScreen;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.animation.Animation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MyWallpaperService extends WallpaperService {
    /**
     * Canvas that onTouchEvent locks, draws on and posts; it is a service field, so every engine
     * shares it, as it does holder below.
     */
    private Canvas canvas;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Milliseconds the sampling thread sleeps before each read; a further 500 ms follows each
     * read, so a new level arrives roughly every 575 ms.
     */
    private final int SAMPLE_DELAY = 75;
    private String nameGif;
    private AudioRecord audio;
    private int bufferSize;
    private static final int sampleRate = 8000;
    /**
     * Mean absolute amplitude of the latest microphone read; the sampling thread writes it and
     * draw() reads it on the Handler's thread, so it is volatile.
     */
    private volatile double lastLevel = 0;
    private int wallpaperBlow;
    private SharedPreferences preferences;
    private String wallpaperDrawablePref;
    private boolean drawMicro = false;
    private boolean mStop = false;
        /**
         * How long, in ms, the cat keeps showing after a trigger; set from the "timer" preference,
         * which is in seconds.
         */
        public int mWait ;
    public boolean blow ;
    private boolean touchEnabled;
    /**
     * Time in ms of the current trigger, or 0 while none is running; touches set it, and the blow
     * branch of draw() both sets and resets it.
     */
    private long startchrono = 0;
    private SurfaceHolder holder;


    public MyWallpaperService() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the recorder that the engines share; release() stops it first.
        if (audio != null) {
            audio.release();
            audio = null;
        }
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        WallpaperInfo infoW = wpm.getWallpaperInfo(); /**  Name Wallpaper Selected **/

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Previously saved wallpaper drawable, "no" if none
        wallpaperDrawablePref = preferences.getString("wallpaperDrawable", "no");

        // Record some informations
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        blow = prefs.getBoolean("blow", false);
        touchEnabled = prefs.getBoolean("touch", true);
        // The preference is stored as a string of seconds, so the default "3" becomes 3000 ms; a
        // non-numeric value throws NumberFormatException here.
        mWait = Integer.valueOf(prefs.getString("timer", "3")); mWait *= 1000;

        // The save step runs only when this service is not the active wallpaper and nothing has
        // been saved yet, so the first saved value is kept.
        if ((infoW != null && infoW.getComponent().equals(new ComponentName( this, this.getClass()))) || !wallpaperDrawablePref.equals("no")){
        } else {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

            // getting the current wallpaperDrawable
            Drawable wallpaperDrawable = wallpaperManager.getDrawable();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

            // setting the wallpaperDrawable
            editor.putString("wallpaperDrawable", String.valueOf(wallpaperDrawable));
            editor.commit(); // Don't forget to commit your edits!!!
        }
        // Create engine and assets
        MyWallpaperEngine engine = null;
        try {
            Movie movie;
            blow = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("blow", false);
            // Both branches pick the same asset. nameGif must be set before the engine is built,
            // because the engine's constructor opens it again for catBitmap.
            if(blow) {
                nameGif = "cat.gif";
            }
            else {
                nameGif = "cat.gif";
            }
            InputStream inputStream = getResources().getAssets().open(nameGif);
            movie = Movie.decodeStream(inputStream);
            inputStream.close();
            Log.i("GIF", "load asset");
            // Start engine with movie
            engine = new MyWallpaperEngine(movie);
        } catch (IOException e) {
            Log.i("GIF","Could not load asset");
        }
        // On an IOException no engine is built and null is returned.
        return engine;
    }

    private class MyWallpaperEngine extends Engine {
        /**
         * Delay in ms before draw() runs after a touch frame, against 50 ms between ordinary
         * frames.
         */
        private final static int frameDuration = 100;

        /**
         * Handler() binds to the looper of the thread that builds the engine, so draw() and all
         * its reposts run on that thread.
         */
        private final Handler handler = new Handler();
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private int width;
        int height;
        private Bitmap bitmap1;
        private Bitmap bitmap2;
        private Bitmap catBitmap;
        private boolean killMe=true;
        private Paint paint=new Paint();
        private Runnable background_Wp;
        private boolean visible=true;
        private Movie movie;
        /**
         * Touch points gathered since the last draw(); draw() empties the list on every pass.
         */
        private List<MyPoint>  circles;
        /**
         * Read by the sampling loop on every pass; volatile so that a null written from onDestroy
         * is seen by that loop.
         */
        private volatile Thread thread;

        private Animation.AnimationListener animationListener;

        public MyWallpaperEngine(Movie movie) {
            super();

            this.movie = movie;
            circles = new ArrayList<>();
            // Create painter
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(10f);
            // Post the first draw
            handler.post(drawRunner);
            /* Used in touch */
            InputStream inputStream = null;
            try {
                inputStream = getAssets().open(nameGif);
                // Decodes the same asset as a still Bitmap; only its width and height are used, to
                // place and centre the movie.
                catBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The recorder lives on the service, so one left by an earlier engine is stopped and
            // released before this engine creates its own.
            stop_micro();
            start_micro();
        }
        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible=visible;
            if (visible) {
                // Restarts the redraw chain; removing the callbacks on hide stops it, since draw()
                // reposts itself only when it runs.
                handler.post(drawRunner);
            } else {
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Ends this engine's sampling loop; the recorder the engines share is released with
            // the service.
            thread = null;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            visible=false;
            // Stops the redraw chain once the surface is gone.
            handler.removeCallbacks(drawRunner);
        }
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                                     int height) {
            this.width=width;
            this.height=height;
            // draw() centres with the service-level size, so the most recent surface change of any
            // engine sets it.
            surfaceHeight = height;
            surfaceWidth = width;

            super.onSurfaceChanged(holder, format, width, height);

        }
        @Override
        public void onTouchEvent(MotionEvent event) {
            if (touchEnabled){
                float x = event.getX();
                float y = event.getY();
                holder = getSurfaceHolder();
                try {
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        // The new point is labelled with its 1-based position in the list and
                        // keeps the raw touch coordinates.
                        circles.add(new MyPoint(String.valueOf(circles.size()+ 1), x, y));
                        drawCircles(canvas, circles);
                        // Starting the timer here makes draw() keep showing the cat for the next
                        // mWait ms, in either mode.
                        startchrono= System.currentTimeMillis();
                    }
                } finally {
                    if (canvas != null)
                        holder.unlockCanvasAndPost(canvas);
                }
                super.onTouchEvent(event);
            }
        }

        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                // Clearing here drops points already drawn, so each touch shows its own frame only
                // until the next pass.
                if (circles.size() >= 1)
                    circles.clear();

                // Centres on the cat bitmap's width; top uses integer division, so a 300 px high
                // bitmap gives (300 / 15) * 10 = 200 and the frame starts 200 px above the bottom
                // edge, with a 300 px frame running 100 px past it.
                int left =surfaceWidth / 2 - catBitmap.getWidth() / 2;
                int top = surfaceHeight - (catBitmap.getHeight() / 15) *10;

                if (blow) {
                    // A level above 80 shows the cat but starts the timer only if none is running,
                    // so the mWait window counts from the first loud sample, not the last.
                    if (lastLevel > 80) {
                        movie.draw(canvas, left, top);
                        holder.unlockCanvasAndPost(canvas);
                        // Movie time is set after the frame is posted, so the next pass draws the
                        // frame for the new time; currentTimeMillis modulo the duration loops the
                        // animation.
                        movie.setTime((int) (System.currentTimeMillis() % movie.duration()));
                        handler.removeCallbacks(drawRunner);
                        handler.postDelayed(drawRunner, 50);
                        if (startchrono == 0) startchrono = System.currentTimeMillis();
                    } else {
                        // With startchrono at 0 the elapsed time is the whole epoch time, far
                        // above mWait, so a quiet screen with no trigger stays black.
                        if (System.currentTimeMillis() - startchrono > mWait) {
                            circles.clear();
                            canvas.drawColor(Color.BLACK);
                            holder.unlockCanvasAndPost(canvas);
                            movie.setTime((int) (System.currentTimeMillis() % movie.duration()));
                            handler.removeCallbacks(drawRunner);
                            handler.postDelayed(drawRunner, 50);
                            // Resetting to 0 lets the next loud sample open a fresh window.
                            startchrono = 0;
                        } else {
                            movie.draw(canvas, left, top);
                            holder.unlockCanvasAndPost(canvas);
                            movie.setTime((int) (System.currentTimeMillis() % movie.duration()));
                            handler.removeCallbacks(drawRunner);
                            handler.postDelayed(drawRunner, 50);
                        }
                    }
                } else {
                    // Without blowing, the screen stays black until a touch sets startchrono; the
                    // cat then plays at the bottom centre for mWait ms.
                    if (System.currentTimeMillis() - startchrono > mWait) {
                        circles.clear();
                        canvas.drawColor(Color.BLACK);
                        holder.unlockCanvasAndPost(canvas);
                        movie.setTime((int) (System.currentTimeMillis() % movie.duration()));
                        handler.removeCallbacks(drawRunner);
                        handler.postDelayed(drawRunner, 50);
                    } else {
                        movie.draw(canvas, left, top);
                        holder.unlockCanvasAndPost(canvas);
                        movie.setTime((int) (System.currentTimeMillis() % movie.duration()));
                        handler.removeCallbacks(drawRunner);
                        handler.postDelayed(drawRunner, 50);
                    }
                }
            }
        }

        private void drawCircles(final Canvas canvas, List<MyPoint> circles) {
            float scalx = 1;
            float scaly = 1;
            for (MyPoint point : circles) {
                // Centres each point's frame on the touch with the cat bitmap's size, e.g. a
                // 200x300 bitmap touched at (500, 800) is drawn from (400, 650).
                float leftpt = point.x - (catBitmap.getWidth() * scalx)/2;
                float toppt = point.y - (catBitmap.getHeight() * scaly)/2;
                canvas.scale(scalx, scaly, leftpt, toppt);
                movie.draw(canvas, leftpt, toppt);
                movie.setTime((int) (System.currentTimeMillis() % movie.duration()));
                handler.removeCallbacks(drawRunner);
                // Delays the next frame by frameDuration so the touch frame stays visible before
                // draw() clears it.
                handler.postDelayed(drawRunner, frameDuration);
            }
        }

        /**
         * Opens an 8 kHz mono 16-bit microphone recorder into the shared audio field and starts a
         * thread that samples it until the thread field is cleared.
         */
        public void start_micro() {

            try {
                // getMinBufferSize gives a size in bytes; readAudioBuffer uses the same number as
                // a count of shorts.
                bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            } catch (Exception e) {
                Log.e("TrackingFlow", "Exception", e);
            }
            audio = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audio.startRecording();

            thread = new Thread(new Runnable() {
                public void run() {
                    while (thread != null && !thread.isInterrupted()) {
                        try {
                            Thread.sleep(SAMPLE_DELAY);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        // Each pass reads one buffer between the two sleeps; an interrupt during a
                        // sleep is only logged, and the loop goes on.
                        readAudioBuffer();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
        }

        /**
         * Stops and releases the shared recorder and clears the field; any exception is only
         * logged, so start_micro still runs after it in the constructor.
         */
        private void stop_micro() {
            try {
                if (audio != null) {
                    audio.stop();
                    audio.release();
                    audio = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void readAudioBuffer() {
            try {
                short[] buffer = new short[bufferSize];
                int bufferReadResult;
                if (audio != null) {
                    bufferReadResult = audio.read(buffer, 0, bufferSize);
                    double sumLevel = 0;
                    // Example: samples 100, -60 and 20 sum to 180 in absolute value, and 180 / 3 =
                    // 60, under the 80 that draw() needs to show the cat.
                    for (int i = 0; i < bufferReadResult; i++) {
                        sumLevel += Math.abs(buffer[i]);
                    }
                    // The mean of the samples' absolute values, so swings both ways add up to the
                    // loudness. A read of 0 samples gives NaN.
                    lastLevel = Math.abs(sumLevel / bufferReadResult);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
