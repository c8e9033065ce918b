/*
 * Lets the user pick a decoration image from a dialog and hands it out as a bitmap under the
 * "IMAGE" key. The comma-separated "source" property lists integer resource ids, and newView
 * decodes each one into a tiled preview strip. The strips are shown in a list below four size
 * radio buttons. A click in onItemClick decodes the chosen resource again at the checked size and
 * stores it in deco, and every later getData returns a copy of it until onInitialize clears it.
 * While deco is null, getData opens the dialog and returns an empty map, so the image only appears
 * on a call after the selection.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralmerix.jointapps.blocks.R;
import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

public class DecoResourceBlock extends BlockData implements AdapterView.OnItemClickListener {
    /**
     * The picker dialog, kept so showDialog does not open a second one while it is visible;
     * onDeactive and onDestroy dismiss and drop it.
     */
    private AlertDialog dialog = null;
    /**
     * Selected decoration at its chosen size; null means nothing has been picked yet in this run.
     */
    private Bitmap deco = null;
    /**
     * Scale for the second radio button, and the fallback in onItemClick when no button is
     * checked.
     */
    private float DEFAULT_SIZE_SCALE = 0.3f;
    /**
     * The four size buttons built by newView, in ascending scale order; onItemClick reads their
     * tags, so it relies on newView having run first.
     */
    private RadioButton[] decoSize = null;
    @Override
    public Map<String, Data> getData(FrameLayout screenLayout)
            throws BlockRuntimeException {
        Map<String, Data> data=null;
        // No selection yet: open the picker and return an empty map. The chosen image is only
        // returned on a later call, once onItemClick has set deco.
        if(deco==null){
            showDialog(screenLayout.getContext());
            data = new HashMap<String, Data>();
        }else{
            data = new HashMap<String, Data>();
            BitmapData decoData = new BitmapData();
            // A new mutable ARGB_8888 copy is handed out on each call, so the receiver gets its
            // own bitmap rather than the stored deco.
            decoData.setData(deco.copy(Bitmap.Config.ARGB_8888, true));
            data.put("IMAGE", decoData);
        }

        return data;
    }

    private void showDialog(Context context){
        // A new dialog is only built when none exists or the previous one is no longer showing, so
        // repeated getData calls while it is open do nothing.
        if(dialog==null || dialog.isShowing()==false){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View flexView = newView(context);
            // newView returns null when the source property is missing; then no dialog is shown
            // and getData keeps returning empty maps.
            if(flexView!=null){
                builder.setView(flexView);
                dialog = builder.create();
                dialog.show();
            }
        }
    }

    private View newView(Context context){
        LinearLayout layout = new LinearLayout(context);
        // Comma-separated integer resource ids; an entry that is not a number makes
        // Integer.parseInt throw NumberFormatException.
        String source = getProperty("source");

        if(source!=null){
            layout.setOrientation(LinearLayout.VERTICAL);
            RadioGroup group = new RadioGroup(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
            group.setLayoutParams(lp);
            RadioButton btn1 = new RadioButton(context);
            RadioButton btn2 = new RadioButton(context);
            RadioButton btn3 = new RadioButton(context);
            RadioButton btn4 = new RadioButton(context);
            decoSize = new RadioButton[4];
            decoSize[0]=btn1;
            decoSize[1]=btn2;
            decoSize[2]=btn3;
            decoSize[3]=btn4;
            // Each button carries its scale factor as a Float tag, read back in onItemClick; no
            // label text is set on the buttons.
            btn1.setTag(0.1f);
            btn2.setTag(DEFAULT_SIZE_SCALE);
            btn3.setTag(0.7f);
            btn4.setTag(1.0f);
            group.setOrientation(LinearLayout.HORIZONTAL);
            group.addView(btn1);
            group.addView(btn2);
            group.addView(btn3);
            group.addView(btn4);
            layout.addView(group);
            // The 0.7 button starts out checked.
            group.check(btn3.getId());

            //ボタンのアイコンを設定
            final String items[] = source.split(",", 0);
            List<DecoInfo> deconList = new ArrayList<DecoInfo>();

            for(int i=0;i<items.length;i++){
                int itmeId = Integer.parseInt(items[i]);
                Uri buttonUri = getResourceUri(itmeId);
                Bitmap sBmp = BitmapFactory.decodeFile(buttonUri.getPath());
                // Resources that fail to decode are left out of the list, so list positions need
                // not match the order in source.
                if(sBmp!=null){
                    //ボタン画像用キャンバス作成
                    Bitmap drawBmp  = Bitmap.createBitmap(450,100, Bitmap.Config.ARGB_8888);
                    Canvas drawCanvas = new Canvas(drawBmp);
                    drawCanvas.drawColor(Color.TRANSPARENT);//透明に

                    // Scales the image to a height of 100 and tiles copies across the 450-wide
                    // strip. For example, a 50x50 image gives scale 2 and step 100, so copies are
                    // drawn at x = 0, 100, 200, 300 and 400, and the last one is clipped at the
                    // right edge.
                    float scale = 100f / sBmp.getHeight();
                    float stepSize = scale * sBmp.getWidth();
                    //ボタン形式へ拡大縮小して貼り付け
                    for(float x=0;x<450;x+=stepSize){
                        Matrix decoMatrix = new Matrix();
                        decoMatrix.postScale(scale,scale);
                        decoMatrix.postTranslate(x,0);
                        drawCanvas.drawBitmap(sBmp, decoMatrix, new Paint());
                    }
                    DecoInfo decoInfo = new DecoInfo(itmeId,drawBmp);
                    deconList.add(decoInfo);
                }
            }

            //リスト形式で表示
            ListView gridView = new ListView(context);
            gridView.setBackgroundColor(Color.parseColor("#E7E7E7"));
            // The layout resource is passed through to ArrayAdapter, but the adapter's getView
            // builds plain ImageViews itself.
            DecoSelectAdapter adapter = new DecoSelectAdapter(context,R.layout.pen_select, deconList);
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
    public void onInitialize() {
        super.onInitialize();
        // Clears the selection so the next getData opens the picker again.
        deco = null;
    }

    @Override
    public void onDeactive() {
        super.onDeactive();
        // Dismissing and dropping the dialog makes the next showDialog build a fresh one with the
        // Context it is then given.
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
        // Only the item's resourceId is used, because the list holds the preview strip, not the
        // real-size image.
        DecoInfo decoInfo = (DecoInfo)parent.getItemAtPosition(position);
        float decoSizeScale=DEFAULT_SIZE_SCALE;
        // Takes the tag of the first checked button; if none is checked, the scale stays at
        // DEFAULT_SIZE_SCALE.
        for(int i=0;i<decoSize.length;i++){
            if(decoSize[i].isChecked()){
                decoSizeScale = (Float)decoSize[i].getTag();
                break;
            }
        }

        //画像リソースを取得
        Uri buttonUri = getResourceUri(decoInfo.resourceId);
        Bitmap sBmp = BitmapFactory.decodeFile(buttonUri.getPath());

        //デコ画像用キャンバス作成
        int decoWidth = (int)(sBmp.getWidth() * decoSizeScale);
        int decoHeight = (int)(sBmp.getHeight() * decoSizeScale);
        Bitmap decoBmp  = Bitmap.createBitmap(decoWidth,decoHeight, Bitmap.Config.ARGB_8888);
        Canvas decoCanvas = new Canvas(decoBmp);
        //選択サイズへ拡大縮小して貼り付け

        Matrix decoMatrix = new Matrix();
        decoMatrix.postScale(decoSizeScale,decoSizeScale);

        decoCanvas.drawBitmap(sBmp, decoMatrix, new Paint());

        // The decoded source is recycled once drawn, since only the scaled copy is kept.
        sBmp.recycle();

        // The result is stored rather than sent, so it is returned by the next getData call.
        this.deco = decoBmp;
        dialog.dismiss();
    }

    /**
     * ボタンバーのアイテムデータコンテナ
     */
    private class DecoInfo {
        /**
         * Resource id that onItemClick uses to decode the full image again.
         */
        public int resourceId = 0;
        /**
         * The 450x100 tiled preview shown in the list.
         */
        public Bitmap imageBitmap = null;
        public DecoInfo(int id,Bitmap bitmap){
            resourceId =id;
            imageBitmap = bitmap;
        }
    }

    private class DecoSelectAdapter extends ArrayAdapter<DecoInfo> {
        public DecoSelectAdapter(Context context, int textViewResourceId, List<DecoInfo> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view when given, on the assumption that it is an ImageView
            // as this method creates.
            ImageView decoImageView = (ImageView) ((convertView != null) ? convertView : new ImageView(parent.getContext()));
            DecoInfo decoItem = getItem(position);
            decoImageView.setImageBitmap(decoItem.imageBitmap);
            return decoImageView;
        }
    }
}
