/*
 * Plays an animation of numbered drawable frames inside a View, turning each frame 90 degrees and
 * stretching it to the view's width. init loads cat_0 to cat_123 into mBitmap when the view is
 * built. Each onDraw then steps num_bitmap back and forth through that array with repeat_back,
 * moves the bouncing offsets max_x and max_y, and draws. A CountDownTimer of mImgDuration ms
 * invalidates the view when it ends, so each draw schedules the next. init2 reloads the frames,
 * init_g and init_z load the tmp_ and tmp_z sets into their own arrays, and getTotalRAM and
 * usedmemory_percent read /proc/meminfo to log memory use.
 */
package com.pritafen.android.CatOnScreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.RandomAccessFile;

public class OutPut extends View {
    int bgrW;
    int bgrH;
    int ballW;
    int ballH;
    int X;
    int Y;
    int bgrScroll;
    int dBgrY ;
    float dY;
    int angle;
    private boolean mTopmove;
    private boolean mTopmoveLeft;
    int initialY;
    Bitmap bgr;
    Bitmap ball;
    float acc;
    private int screenW;
    private int screenH;
    private int max_x;
    private int max_y = 0;
    private String name_file;
    private int zmMaxNumFile;
    private int mMinNumFile;
    private int mMaxNumFile;
    private Bitmap[] mBitmap;
    private Bitmap[] mBitmapg;
    private Bitmap[] mBitmapz;
    private int num_bitmap = 0;
    private int num_bitmap_g = 0;
    private int num_bitmap_z = 0;
    private int mNumberOfFile = 0;
    /**
     * Field initialisers run before the constructor body, while mMaxNumFile is still 0, so this
     * starts at 0 until init sets it.
     */
    private int mMaxNumFileCycle = mMaxNumFile;
    private int mNb_File_rest;
    boolean reverseBackroundFirst;
    private int mImgDuration;
    private Bitmap bgrReverse;
    private boolean mTop;
    private Bitmap mBitmapGlass;
    private int mMaxNumFile_z;
    private boolean mTop_z;
    private int mNumberOfFile_z = 0;
    private int mMaxNumFile_g;
    private int mNumberOfFile_g = 0;
    private boolean mTop_g;



    private boolean mgirl;

    private boolean mZombi;

    public OutPut(Context context) {
        super(context);
        this.init(context);
    }

    public OutPut(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public OutPut(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    /**
     * Looks a drawable up by resource name at run time, so frames can be addressed as a prefix
     * plus a number.
     */
    private static Bitmap decodeDrawable(Context context, String name, String package_name) {
        return BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(name , "drawable", package_name));
    }

    /**
     * Scales so the longer side becomes maxImageSize and the aspect ratio holds: 400x200 with
     * maxImageSize 100 gives ratio min(0.25, 0.5) = 0.25, hence 100x50.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,boolean filter) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width,
                height, filter);
    }

    void init(Context context){
        bgrScroll=0;
        dBgrY = 2;
        reverseBackroundFirst = false;

        bgr = BitmapFactory.decodeResource(this.getResources(), R.drawable.touch);
        mImgDuration = 41;

        // Strips the first meminfo line to its digits, the MemTotal figure in kB; times 1024 over
        // 1048576 gives MB and /1000 roughly GB, e.g. 3000000 kB gives 2929 MB and then 2.
        long iRam = Integer.parseInt(getTotalRAM().replaceAll("[\\D]", ""));
        iRam = ((1024 * iRam) / 1048576) / 1000;
        Log.i("iRam",""+iRam);
            if (iRam >= 2) {
                name_file = "tmp_cat_gif";
                mMinNumFile = 0;
                mMaxNumFile = 489;

            } else {
                name_file = "cat_";
                mMinNumFile = 0;
                mMaxNumFile = 124;
            }

        // These assignments follow the branch, so every device ends up with the cat_ set of 124
        // frames whatever iRam is.
        name_file = "cat_";
        mMinNumFile = 0;
        mMaxNumFile = 124;


        // With 124 frames this makes mMaxNumFile 123, the last valid index.
        mMaxNumFile = mMaxNumFile -1;
        mMaxNumFileCycle = mMaxNumFile;
        if (mNumberOfFile > mMaxNumFile){
            mNumberOfFile = 0;
        }

        // Frames left from the start index: 123 - 0 + 1 = 124, not below 123, so the cycle keeps
        // all frames.
        mNb_File_rest = ((mMaxNumFile) - (mNumberOfFile)) + 1;
        if (mNb_File_rest < mMaxNumFileCycle){
            mMaxNumFileCycle = mNb_File_rest -1 ;
        }

        if (mNumberOfFile > mMaxNumFile){
            mNumberOfFile = 0;
        }

        // Loads cat_0 through cat_123 in order; the wrap to 0 past mMaxNumFile matters only when
        // the counter starts above 0.
        mBitmap = new Bitmap[mMaxNumFileCycle+1];
        for (int i = mMinNumFile; i <= mMaxNumFileCycle; i++){
            if (mNumberOfFile > mMaxNumFile){
                mNumberOfFile = 0;
            }
            String name = name_file + mNumberOfFile;
            mBitmap[i] = decodeDrawable(context, name, context.getPackageName());
            mNumberOfFile++;
        }
    }

    /**
     * Restarts the file counter and reloads mBitmap under the current name_file; each call lowers
     * mMaxNumFile by one more, moving both the wrap to 0 and repeat_back's turning point down one
     * index.
     */
    void init2(Context context) {
        mNumberOfFile = 0;
        mMaxNumFile = mMaxNumFile -1;
        mBitmap = new Bitmap[mMaxNumFileCycle + 1];
        for (int i = mMinNumFile; i <= mMaxNumFileCycle; i++) {
            if (mNumberOfFile > mMaxNumFile) {
                mNumberOfFile = 0;
            }
            String name = name_file + mNumberOfFile;
            mBitmap[i] = decodeDrawable(context, name, context.getPackageName());
            mNumberOfFile++;
        }
    }
    /**
     * Loads tmp_0 to tmp_73 into mBitmapg and sets name_file to "tmp_", which makes original() use
     * the moving max_y; the counter is not reset, so a second call continues from tmp_74.
     */
    void init_g(Context context) {
        name_file = "tmp_";
        mMaxNumFile_g = 74;
        mMaxNumFile_g = mMaxNumFile_g -1;
        mBitmapg = new Bitmap[mMaxNumFile_g +1];
        for (int i = 0; i <= mMaxNumFile_g; i++) {
            String name = name_file + mNumberOfFile_g;
            mBitmapg[i] = decodeDrawable(context, name, context.getPackageName());
            mNumberOfFile_g++;
        }
    }
    /**
     * Loads tmp_z0 to tmp_z123 into mBitmapz the same way and leaves name_file as "tmp_z".
     */
    void init_z(Context context) {
        name_file = "tmp_z";
        mMaxNumFile_z = 124;
        mMaxNumFile_z = mMaxNumFile_z -1;
        mBitmapz = new Bitmap[mMaxNumFile_z +1];
        for (int i = 0; i <= mMaxNumFile_z; i++) {
            String name = name_file + mNumberOfFile_z;
            mBitmapz[i] = decodeDrawable(context, name, context.getPackageName());
            mNumberOfFile_z++;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);

        screenW = w;
        screenH = h;

        // Stretches the background to the view's exact size, ignoring its aspect ratio.
        bgr=Bitmap.createScaledBitmap(bgr, w, h, true);

        bgrW=bgr.getWidth();
        bgrH=bgr.getHeight();

        Matrix matrix = new Matrix();
        // preScale(1, -1) flips vertically, so bgrReverse is the background upside down.
        matrix.preScale(1.0f, -1.0f);
        bgrReverse = Bitmap.createBitmap(bgr, 0, 0, bgrW, bgrH, matrix, true);
    }

    /**
     * Moves max_x by dBgrY (2 px) per call and turns at the edges, e.g. on a 1080 px view with a
     * 200 px frame it climbs to 880 and then falls back to 0.
     */
    private void move_to_left(){
        if(!mTopmoveLeft) {
            max_x = max_x + dBgrY;
            if(max_x >= (getWidth() - mBitmap[num_bitmap].getWidth())) {
                mTopmoveLeft = true;
            }
        } else {
            max_x = max_x - dBgrY;
            if(max_x <= 0) {
                mTopmoveLeft = false;
            }
        }
    }

    /**
     * Same bounce vertically, between 0 and the view height minus the frame height.
     */
    private void move_to_top() {
        if(!mTopmove) {
            max_y = max_y + dBgrY;
            if(max_y >= (getHeight() - mBitmap[num_bitmap].getHeight())) {
                mTopmove = true;
            }
        } else {
            max_y = max_y - dBgrY;
            if(max_y <= 0) {
                mTopmove = false;
            }
        }
    }
    /**
     * Steps two indices per call: from 0 it shows 2, 4, … 122, then 122 again when 123 is reached
     * and undone, then back down to 0, which also shows twice; with mMaxNumFile 123, odd indices
     * and 123 are never chosen.
     */
    private void repeat_back() {
        if(!mTop) {
            // Logs used heap as a percentage of total RAM on every frame step.
            Log.i("lol","" + usedmemory_percent());
            num_bitmap++;
            if(num_bitmap >= mMaxNumFile) {
                mTop = true;
                num_bitmap--;
            } else {
                num_bitmap++;
            }
        } else {
            num_bitmap--;
            if(num_bitmap <= 0) {
                mTop = false;
                num_bitmap++;
            } else {
                num_bitmap--;
            }
        }
    }
    /**
     * Same two-step back-and-forth over num_bitmap_z, turning at mMaxNumFile_z.
     */
    private void repeat_back_z() {
        if(!mTop_z) {
            num_bitmap_z++;
            if(num_bitmap_z >= mMaxNumFile_z) {
                mTop_z = true;
                num_bitmap_z--;
            } else {
                num_bitmap_z++;
            }
        } else {
            num_bitmap_z--;
            if (num_bitmap_z <= 0) {
                mTop_z = false;
                num_bitmap_z++;
            } else {
                num_bitmap_z--;
            }
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        repeat_back();
        move_to_top();
        move_to_left();

        // Counts down mImgDuration (41 ms) and invalidates on finish, so a new onDraw follows
        // about 41 ms after each one, near 24 frames a second; the 1 ms ticks do nothing.
        final CountDownTimer timer=
                new CountDownTimer(mImgDuration, 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish(){
                        invalidate();
                    }
                };
                canvas.save();
                try {
                    // A RuntimeException while drawing is logged with the frame index and file
                    // counter, and the restore and timer still run, so the animation continues.
                    rotate(canvas);
                } catch (RuntimeException e) {
                    Log.i("mBitmap",num_bitmap+" "+mNumberOfFile);
                    e.printStackTrace();
                }

                    // Matches the save before rotate.
                    canvas.restore();
                    timer.start();
    }

    /**
     * Scales the current frame to the screen width, e.g. a 200x100 frame on a 1080 px screen gives
     * factor 5.4 and height 540. The result replaces the array entry and the old frame is
     * recycled. It is drawn centred, at max_y for the tmp_ set and flush with the bottom
     * otherwise.
     */
    private void original(final Canvas canvas){
        float mW_X = (float) screenW / mBitmap[num_bitmap].getWidth();
        int new_H = (int) (mBitmap[num_bitmap].getHeight() * mW_X);
        mBitmap[num_bitmap] = getResizedBitmap(mBitmap[num_bitmap], screenW, new_H);
        int center_x = (screenW /2) - (mBitmap[num_bitmap].getWidth() /2);
        if(name_file.equals("tmp_")){
            canvas.drawBitmap(mBitmap[num_bitmap], center_x, max_y, null);
        } else {
            canvas.drawBitmap(mBitmap[num_bitmap], center_x, screenH - mBitmap[num_bitmap].getHeight(), null);
        }
    }
    /*
    -  ROTATE 90 DEGREE RIGHT  -
     */
    private void rotate(Canvas canvas) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // Builds a new rotated copy on each call, so the stored frame keeps its original
        // orientation and size.
        Bitmap rotateBitmap = Bitmap.createBitmap(mBitmap[num_bitmap], 0, 0, mBitmap[num_bitmap].getWidth(), mBitmap[num_bitmap].getHeight(), matrix, true);
        // Scaled to the screen's width, keeping its proportions.
        float mW_X = (float) screenW / rotateBitmap.getWidth();
        int new_H = (int) (rotateBitmap.getHeight() * mW_X);
        // getResizedBitmap recycles the rotated copy it is given, not the stored frame.
        rotateBitmap = getResizedBitmap(rotateBitmap, screenW, new_H);
        int center_x = (screenW /2) - (rotateBitmap.getWidth() /2);

        canvas.drawBitmap(rotateBitmap, 0, 0, null);
    }


    /**
     * Clamps both target sizes to at least 1 px, scales with a matrix and recycles bm, so callers
     * must not use bm afterwards.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        if(newHeight <= 0){ newHeight = 1; }
        if(newWidth <= 0){ newWidth = 1; }
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }

    /**
     * Returns the heap in use, total minus free, in whole MB.
     */
    public long memory() {
        Runtime info = Runtime.getRuntime();
        long totalSize = info.totalMemory();
        long freeSize = info.freeMemory();
        long usedSize = (totalSize - freeSize) / (1024L * 1024L);
        long heapPos = info.maxMemory();
        heapPos /= (1024L * 1024L);
        return usedSize;
    }

    /**
     * Returns the first line of /proc/meminfo, the MemTotal line on Linux, or null if the file
     * cannot be read.
     */
    public static String getTotalRAM() {

        RandomAccessFile reader = null;
        String load = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return load;
    }

    /**
     * Example: a 150 MB heap and MemTotal 3000000 kB (2929 MB) give 100 * 150 / 2929 = 5 under
     * integer division.
     */
    public long usedmemory_percent(){
        long used_Memory = memory();
        long total_Ram = Integer.parseInt(getTotalRAM().replaceAll("[\\D]", ""));
        total_Ram = ((1024 * total_Ram) / 1048576);
        return 100 * used_Memory / total_Ram;
    }

}
