/*
 * Shows a grid of frame images read from the comma-separated "source" resource ids. When one is
 * tapped, it is stretched to the full screen and pushed through sendData under "IMAGE". getData
 * only opens the picker through showDialog and always returns an empty map, so the image arrives
 * from onItemClick rather than from getData. newView builds centered 225x225 previews, and
 * onItemClick decodes the original resource again for the full-size result. The dialog field is
 * the only state, and onDeactive and onDestroy dismiss and clear it.
 */
package jp.co.ralmerix.jointapps.blocks.data;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralmerix.jointapps.blocks.R;
import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class FrameResourceBlock extends BlockData implements AdapterView.OnItemClickListener {
    /**
     * The picker, kept so showDialog does not open another one while it is showing.
     */
    private AlertDialog dialog = null;
    @Override
    public Map<String, Data> getData(FrameLayout screenLayout)
            throws BlockRuntimeException {
        // Every call opens the picker unless it is already visible; no selection is cached, so
        // each call asks the user again.
        showDialog(screenLayout.getContext());
        return new HashMap<String, Data>();
    }

    private void showDialog(Context context){
        if(dialog==null || dialog.isShowing()==false){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View flexView = newView(context);
            // Null when the source property is missing, in which case nothing is shown.
            if(flexView!=null){
                builder.setView(flexView);
                dialog = builder.create();
                dialog.show();
            }
        }
    }

    private View newView(Context context){
        LinearLayout layout = new LinearLayout(context);
        String source = getProperty("source");

        if(source!=null){
            layout.setOrientation(LinearLayout.VERTICAL);
            //ボタンのアイコンを設定
            final String items[] = source.split(",", 0);
            List<FrameInfo> frameList = new ArrayList<FrameInfo>();
            final int horizontalSpacing = 10;
            final int verticalSpacing = 10;
            final int maxFrameWidth = 225;
            final int maxFrameHeight = 225;
            for(int i=0;i<items.length;i++){
                int resourceId = Integer.parseInt(items[i]);
                Uri buttonUri = getResourceUri(resourceId);
                Bitmap sBmp = BitmapFactory.decodeFile(buttonUri.getPath());
                // Resources that fail to decode are dropped from the grid.
                if(sBmp!=null){
                    //ボタン画像用キャンバス作成
                    Bitmap drawBmp  = Bitmap.createBitmap(maxFrameWidth,maxFrameHeight, Bitmap.Config.ARGB_8888);
                    Canvas drawCanvas = new Canvas(drawBmp);
                    //透明化
                    drawCanvas.drawColor(Color.TRANSPARENT);

                    // The smaller of the two ratios fits the whole image in the cell, and the
                    // other axis is centered. For example, a 450x300 image gives scaleV 0.75 and
                    // scaleH 0.5, so it is drawn at 0.5 as 225x150 and moved down by 112.5 - 75 =
                    // 37.5.
                    float scaleV = (float)maxFrameHeight / sBmp.getHeight();
                    float scaleH = (float)maxFrameWidth / sBmp.getWidth();

                    //ボタン形式へ拡大縮小して貼り付け,中央にセット
                    {
                        Matrix matrix = new Matrix();
                        if(scaleH>=scaleV){
                            matrix.postScale(scaleV, scaleV);
                            float dx = (maxFrameWidth*0.5f) - ((float)sBmp.getWidth()*scaleV*0.5f);
                            matrix.postTranslate(dx, 0);
                        }else{
                            matrix.postScale(scaleH, scaleH);
                            float dy =  (maxFrameHeight*0.5f) - ((float)sBmp.getHeight()*scaleH*0.5f);
                            matrix.postTranslate(0,dy);
                        }
                        drawCanvas.drawBitmap(sBmp, matrix, new Paint());
                    }
                    FrameInfo frameInfo = new FrameInfo(resourceId,drawBmp);
                    frameList.add(frameInfo);
                }
            }
            WindowManager wm = (WindowManager)layout.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();//デバイスの画面サイズを取得
            // Integer division by the cell width: a 1080-pixel-wide display gives 4 columns.
            int column = display.getWidth() / maxFrameWidth;

            //グリッド形式で表示
            GridView gridView = new GridView(context);
            gridView.setNumColumns(column); //カラム数を指定
            gridView.setHorizontalSpacing(horizontalSpacing); //列間隔指定
            gridView.setVerticalSpacing(verticalSpacing); //レコード間隔指定
            // The layout resource is passed to ArrayAdapter, but getView creates the ImageViews
            // itself.
            FrameSelectAdapter adapter = new FrameSelectAdapter(context,R.layout.pen_select, frameList);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
            layout.addView(gridView);
        }else{
            Log.i(getClass().getName(),"source property is null");
            layout = null;
        }
        return layout;
    }


    @Override
    public void setData(FrameLayout screenLayout, Map<String, Data> data)
            throws BlockRuntimeException {
    }

    @Override
    public void onDeactive() {
        super.onDeactive();
        // Dismissing and clearing the dialog lets the next showDialog build a fresh one.
        if(dialog!=null){
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            dialog=null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(dialog!=null){
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            dialog=null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the resource id is used; the full image is decoded again because the grid item
        // holds the 225x225 preview.
        FrameInfo frameInfo = (FrameInfo)parent.getItemAtPosition(position);

        Uri buttonUri = getResourceUri(frameInfo.resourceId);
        Bitmap sBmp = BitmapFactory.decodeFile(buttonUri.getPath());

        // The dialog is closed before the full-screen bitmap is built.
        dialog.dismiss();

        WindowManager wm = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();//デバイスの画面サイズを取得

        // Separate x and y ratios stretch the frame to exactly the screen size without keeping its
        // aspect. For example, 600x800 on a 1080x1920 screen scales by 1.8 and 2.4.
        float scaleW = (float)display.getWidth() / sBmp.getWidth();
        float scaleH = (float)display.getHeight() / sBmp.getHeight();
        Bitmap drawBmp  = Bitmap.createBitmap(display.getWidth(),display.getHeight(), Bitmap.Config.ARGB_8888);
        //キャンバス作成
        Canvas frameCanvas = new Canvas(drawBmp);

        //画面サイズへ拡大縮小して貼り付け
        Matrix matrix = new Matrix();
        matrix.postScale(scaleW, scaleH);
        frameCanvas.drawBitmap(sBmp, matrix, new Paint());
        BitmapData bitmapData = new BitmapData();
        bitmapData.setData(drawBmp);
        Map<String,Data> dateMap = new HashMap<String,Data>();
        dateMap.put("IMAGE", bitmapData);
        // The source is recycled after drawing; only drawBmp is sent.
        sBmp.recycle();
        // sendData is how this block delivers its image, since getData never returns one.
        sendData(dateMap);
    }

    /**
     * ボタンバーのアイテムデータコンテナ
     */
    private class FrameInfo {
        /**
         * Resource id that onItemClick decodes again at full size.
         */
        public int resourceId = 0;
        /**
         * Centered 225x225 preview shown in the grid.
         */
        public Bitmap imageBitmap = null;
        public FrameInfo(int id,Bitmap bitmap){
            resourceId =id;
            imageBitmap = bitmap;
        }
    }

    private class FrameSelectAdapter extends ArrayAdapter<FrameInfo> {
        public FrameSelectAdapter(Context context, int textViewResourceId, List<FrameInfo> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given, on the assumption that it is an ImageView as this
            // method creates.
            ImageView frameImageView = (ImageView) ((convertView != null) ? convertView : new ImageView(parent.getContext()));
            FrameInfo frameItem = getItem(position);
            frameImageView.setImageBitmap(frameItem.imageBitmap);
            return frameImageView;
        }
    }
}
