/*
 * Emoticon picker that shows a grid of square bitmaps and returns the one the user taps.
 * initContent decodes and resizes a fixed set of drawables into one array. Index 0 holds
 * R.drawable.eN, indexes 1 to 6 hold the london set, 7 to 17 the g7 set and 18 to 57 the numbered
 * set, which makes 58 cells. A tap puts the bitmap at that position into the result under "data"
 * with RESULT_OK and closes the screen. Each cell is a RoundedImageView that draws a rounded
 * border and clips the bitmap inside it; the border becomes thicker and changes colour while the
 * cell is pressed.
 */
package com.brareno.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;

public class PPChooseEmoticon extends PPTitleActivity {

    /**
     * This value is read when the class first loads, through the core context, so that context
     * must already exist by then. It sets both the cell width and the size each bitmap is resized
     * to.
     */
    private static int emoticonSize = PPCore.getInstance().getCtx().getResources().getDimensionPixelSize(R.dimen.J);
    /**
     * These counts fix the array length and the index ranges, and each count must match drawables
     * named with a two-digit suffix from 01 upward.
     */
    int emoticonCount = 40;
    int londonCount = 6;
    int g7Count = 11;
    GridView gridView;
    Bitmap[] bitmaps;

    int selectedIndex = -1;

    private void setupViews() {
        this.bitmaps = new Bitmap[this.emoticonCount + this.londonCount + g7Count + 1];
        int[] size = {emoticonSize, emoticonSize};
        bitmaps[0] = ImageGetter.resize(BitmapFactory.decodeResource(getResources(), R.drawable.eN), 0, size);
        for (int i = 1; i <= this.londonCount; i++) {
            String emoticonName = (String.format("pp_emoticon_london_%02d", i));
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(emoticonName, "drawable", getApplicationContext().getPackageName()));
            bitmaps[i] = ImageGetter.resize(bitmap, 0, size);
        }
        for (int i = 1; i <= this.g7Count; i++) {
            String emoticonName = (String.format("pp_emoticon_g7_%02d", i));
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(emoticonName, "drawable", getApplicationContext().getPackageName()));
            bitmaps[i + this.londonCount] = ImageGetter.resize(bitmap, 0, size);
        }
        for (int i = 1; i <= this.emoticonCount; i++) {
            String emoticonName = (String.format("pp_emoticon%02d", i));
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(emoticonName, "drawable", getApplicationContext().getPackageName()));
            bitmaps[i + this.g7Count + this.londonCount] = ImageGetter.resize(bitmap, 0, size);
        }
    }

    private void setupGrid() {
        gridView = (GridView) findViewById(R.id.aJ);
        EmoticonAdapter a = new EmoticonAdapter();
        gridView.setAdapter(a);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.invalidate();
                setResult(RESULT_OK, new Intent().putExtra("data", bitmaps[position]));
                finish();
            }
        });
        gridView.setPadding(0, 0, 0, 0);
        hideLoading();
    }

    @Override
    final int getContentLayoutId() {
        return -1;
    }

    @Override
    final boolean hasMainContent() {
        return false;
    }

    @Override
    final boolean hasExtraBar() {
        return false;
    }

    @Override
    final void initContent() {
        setTitleText(getString(R.string.hn));
        // The length is 40 + 6 + 11 + 1 = 58, with one extra slot for the fixed drawable at index
        // 0.
        bitmaps = new Bitmap[emoticonCount + londonCount + g7Count + 1];
        int[] size = {emoticonSize, emoticonSize};
        bitmaps[0] = ImageGetter.resize(BitmapFactory.decodeResource(getResources(), R.drawable.eN), 0, size);
        for (int i = 1; i <= londonCount; i++) {
            // %02d turns i = 1 into "pp_emoticon_london_01", and getIdentifier looks that name up
            // among the drawables of this app package.
            String emoticonName = (String.format("pp_emoticon_london_%02d", i));
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(emoticonName, "drawable", getApplicationContext().getPackageName()));
            bitmaps[i] = ImageGetter.resize(bitmap, 0, size);
        }
        for (int i = 1; i <= g7Count; i++) {
            String emoticonName = (String.format("pp_emoticon_g7_%02d", i));
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(emoticonName, "drawable", getApplicationContext().getPackageName()));
            // The g7 set comes after the london set: i = 1 goes to index 7 and i = 11 to index 17.
            bitmaps[i + londonCount] = ImageGetter.resize(bitmap, 0, size);
        }
        for (int i = 1; i <= emoticonCount; i++) {
            String emoticonName = (String.format("pp_emoticon%02d", i));
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(emoticonName, "drawable", getApplicationContext().getPackageName()));
            // The numbered set comes after both: i = 1 goes to index 18 and i = 40 to index 57,
            // the last slot.
            bitmaps[i + g7Count + londonCount] = ImageGetter.resize(bitmap, 0, size);
        }

        gridView = (GridView) findViewById(R.id.aJ);
        EmoticonAdapter a = new EmoticonAdapter();
        gridView.setAdapter(a);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.invalidate();
                // The grid position is the array index, so the chosen bitmap itself goes back in
                // the result intent.
                setResult(RESULT_OK, new Intent().putExtra("data", bitmaps[position]));
                finish();
            }
        });
        gridView.setPadding(0, 0, 0, 0);
        hideLoading();
    }

    @Override
    protected final void loadData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is assigned before super.onCreate, so it is already set while the
        // superclass's creation steps run.
        layoutResId = R.layout.f;
        super.onCreate(savedInstanceState);
    }

    public class EmoticonAdapter extends BaseAdapter {

        @Override
        public final int getCount() {
            // This count is 58 with the current counts.
            return bitmaps.length;
        }

        @Override
        public final Object getItem(int position) {
            return (bitmaps[position]);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * A new cell is emoticonSize wide and 4.6dp taller than that. The touch listener redraws
         * the cell on each touch and returns false, so the grid still receives the event and
         * reports clicks.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RoundedImageView result;
            if (convertView == null) {
                result = new RoundedImageView(PPChooseEmoticon.this);
                int padding4_6db = Utility.dpToPx(4.6f, getResources());
                result.setLayoutParams(new AbsListView.LayoutParams(emoticonSize, emoticonSize + padding4_6db));
                result.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.invalidate();
                        return false;
                    }
                });
            } else {
                result = (RoundedImageView) convertView;
            }

            result.setImageBitmap((Bitmap) getItem(position));
            result.pressed = result.isPressed();

            return result;
        }
    }

    /**
     * The three dimensions are static and shared by every instance. They start at -1 and are read
     * from resources by the first constructor that finds any of them negative.
     */
    static class RoundedImageView extends ImageView {
        static int cornerRadius = -1;
        static int innerRadius = -1;
        static int inset = -1;

        /**
         * Border widths are in pixels.
         */
        static final int BORDER_NORMAL = 2;
        static final int BORDER_PRESSED = 4;

        boolean pressed;

        public RoundedImageView(Context context) {
            super(context);
            if (inset < 0 || cornerRadius < 0 || innerRadius < 0) {
                cornerRadius = getResources().getDimensionPixelSize(R.dimen.P);
                innerRadius = getResources().getDimensionPixelSize(R.dimen.Q);
                inset = getResources().getDimensionPixelSize(R.dimen.B);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int borderWidth;
            int color;
            // A pressed cell uses colour R.color.aa and a 4px border; otherwise the border is
            // black and 2px.
            if (isPressed()) {
                color = getResources().getColor(R.color.aa);
                borderWidth = BORDER_PRESSED;
            } else {
                color = Color.BLACK;
                borderWidth = BORDER_NORMAL;
            }

            Drawable drawable = getDrawable();
            // The cast needs a BitmapDrawable, which setImageBitmap in getView provides.
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            RectF bounds;
            Paint paint;
            int saveCount;
            Xfermode xfermode;

            paint = new Paint();

            // clear background
            canvas.drawColor(Color.TRANSPARENT);

            // draw border
            paint.setColor(color);
            paint.setAntiAlias(true);
            // Filling the whole inset rectangle with the border colour leaves the border as
            // whatever the inner mask does not cover.
            bounds = new RectF(0, inset, getWidth(), getHeight() - inset);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            // The offscreen layer lets SRC_IN blend only with the mask drawn into this layer and
            // not with the border beneath it.
            saveCount = canvas.saveLayer(0, inset, getWidth(), getHeight() - inset, null, Canvas.ALL_SAVE_FLAG);
            // Under SRC_IN, only the mask's alpha matters, not its blue colour.
            paint.setColor(Color.BLUE);
            // The mask is pulled in by the border width on each side. With a 2px border, a 2px
            // ring of border colour stays visible around the image.
            bounds = new RectF(borderWidth, inset + borderWidth, getWidth() - borderWidth, getHeight() - borderWidth - inset);
            canvas.drawRoundRect(bounds, innerRadius, innerRadius, paint);
            paint.setAntiAlias(false);
            xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
            paint.setXfermode(xfermode);
            // The bitmap is placed at the top inset without the border offset. The mask trims its
            // edges.
            canvas.drawBitmap(bitmap, 0, inset, paint);
            paint.setXfermode(null);
            // Restoring merges the masked image layer onto the border that was drawn first.
            canvas.restoreToCount(saveCount);
        }
    }
}
