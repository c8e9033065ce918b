/*
 * Picks image files from a folder one at a time in ascending path order and returns each one,
 * fitted to the screen, as a bitmap under "IMAGE". The folder is the public DCIM directory when
 * the "folder-type" property is "DCIM"; otherwise it is the "folder" property resolved through
 * getCachePath. getData collects files recursively with searchFiles and lets getNextFile choose
 * the one after outputFile. It then decodes that file with a sample size and draws it onto a
 * screen-sized bitmap kept in preOutput. Later calls return copies of preOutput until onInitialize
 * recycles it; outputFile survives onInitialize, so the next run moves on to the following file,
 * while onDestroy resets both.
 */
package jp.co.ralmerix.jointapps.blocks.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/***
 * フォルダ内画像を昇順に順次返す。
 * パラメータ：
 * ・ソースフォルダ　この設定がある場合はこのフォルダを参照する
 * ・フォルダタイプ 「DCIM」が指定できる これが指定された場合はDCIMフォルダを参照する
 * @see BlockData
 */
public class DirAscSourceBlock extends BlockData {
    /**
     * Screen-sized rendering of the current file; non-null means this run already has its image.
     */
    private Bitmap preOutput = null;
    /**
     * Last file shown, the starting point for getNextFile; null means start from the first file.
     */
    private File outputFile = null;
    /**
     * コンストラクタ
     */
    public DirAscSourceBlock() {

    }
    @Override
    public Map<String, Data> getData(FrameLayout screenLayout)
            throws BlockRuntimeException {
        Map<String, Data> data = new HashMap<String, Data>();
        // Already rendered in this run: hand out a fresh mutable copy instead of reading the
        // folder again.
        if(preOutput!=null){
            BitmapData bitmapData = new BitmapData();
            bitmapData.setData(preOutput.copy(Bitmap.Config.ARGB_8888, true));
            data.put("IMAGE",bitmapData);
        }else{

            File srcFolder = null;
            String folderType = getProperty("folder-type");
            if(folderType!=null && folderType.equals("DCIM")){
                //DCIMフォルダを指定する
                srcFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            }else{
                //プロパティからフォルダ取得
                String folder = getProperty("folder");
                Log.i(getClass().getName(),"folder:["+folder+"]");
                // A missing folder setting, or a path that is not a directory, yields an empty map
                // rather than an exception.
                if(folder==null){
                    Log.i(getClass().getName(),"No setting of a folder.");
                    return data;
                }

                //シーン内のcacheディレクトリ配下のフォルダを参照
                srcFolder = new File (getCachePath(folder));

                if(srcFolder.isDirectory()==false){
                    Log.i(getClass().getName(),"Folder not found.["+srcFolder.getAbsolutePath()+"]");
                    return data;
                }
            }


            ArrayList<File> fileList = new ArrayList<File>();
            // Recursive listing. Hidden subdirectories are skipped, but every plain file is added,
            // whether or not it is an image.
            searchFiles(fileList, srcFolder.getPath(), true);
            if(fileList.size()!=0){
                Log.i(getClass().getName(),"File count:["+fileList.size()+"]["+srcFolder.getPath()+"]");
            }else{
                Log.i(getClass().getName(),"Folder is empty. ["+srcFolder.getPath()+"]");
                return data;
            }

            //選択ファイル決定
            outputFile=getNextFile(fileList,outputFile);


            //画像サイズの取得
            BitmapFactory.Options option = new BitmapFactory.Options();
            // A bounds-only decode returns null and just fills outWidth and outHeight, so no
            // pixels are loaded yet.
            option.inJustDecodeBounds = true;
            Bitmap src =BitmapFactory.decodeFile(outputFile.getPath(), option);
            Log.i(getClass().getName(),"PATH:"+outputFile.getPath());

            int width  = option.outWidth;
            int height = option.outHeight;

            boolean turnIage = false;
            // Landscape images are handled as portrait by swapping the sides here and rotating by
            // 90 degrees when drawn, so the sample size below is judged in the rotated
            // orientation.
            if(width>height){
                //横長の場合は90度回転する
                int tmp = width;
                width = height;
                height = tmp;
                turnIage=true;
            }

            Log.i(getClass().getName(),"IMAGE:"+width+"x"+height);

            WindowManager wm = (WindowManager)screenLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();//デバイスの画面サイズを取得

            Log.i(getClass().getName(),"SCREEN:"+disp.getWidth()+"x"+disp.getHeight());

            //画像をスクリーンサイズに合わせる
            int scale = 1;
            // Finds the first divisor from 1 to 16 at which both sides fit the screen, then steps
            // back one, so at least one decoded side stays larger than the screen. For example,
            // 3000x4000 on a 1080x1920 screen first fits at 3 (1000x1333), so 2 is used. If
            // nothing up to 16 fits, the loop ends with scale 17. BitmapFactory may round the
            // sample size down to a power of two.
            for(scale=1;scale<=16;scale++){
                if((double)width/scale<=disp.getWidth() &&(double)height/scale<=disp.getHeight()){
                    if(scale>1){
                        //１つ前が最適
                        scale--;
                    }
                    break;
                }
            }

            option.inSampleSize = scale;
            option.inJustDecodeBounds = false;
            src =BitmapFactory.decodeFile(outputFile.getPath(), option); //画像読み込み
            // Null here also covers files that are not images, which reach this point because the
            // bounds decode does not stop them.
            if(src==null){
                Log.w(getClass().getName(),"["+outputFile.getPath()+"] is not image.");
                return data;
            }

            // The sides are read again from the decoded bitmap because sampling changes them, and
            // they are swapped again for landscape to match the rotation.
            width = src.getWidth();
            height = src.getHeight();
            if(width>height){
                //横長の場合は縦横を入れ替える
                int tmp = width;
                width = height;
                height = tmp;
            }

            Log.i(getClass().getName(),"LOAD:"+width+"x"+height);

            //画面にフィットするスケール
            float fitScale = getFitScale(disp.getWidth(),disp.getHeight(), width, height);

            Log.i(getClass().getName(),"SCALE:"+fitScale);
            Matrix matrix = new Matrix();
            matrix.postScale(fitScale,fitScale);
            // Rotating by 90 degrees about the origin moves the scaled image into negative x;
            // translating by the screen width brings it back, aligned to the right edge.
            if(turnIage){
                //９０度回転
                matrix.postRotate(90);
                matrix.postTranslate(disp.getWidth(), 0);
            }


            preOutput = Bitmap.createBitmap(disp.getWidth(), disp.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(preOutput);
            canvas.drawBitmap(src, matrix, new Paint());

            BitmapData bitmapData = new BitmapData();
            bitmapData.setData(preOutput);
            data.put("IMAGE",bitmapData);
        }
        return data;
    }
    /**
     * Appends the files under strDirectory to fileList, descending into subdirectories when
     * subdirFlg is set; a path that is not a directory adds nothing.
     */
    private void searchFiles(ArrayList<File> fileList,String strDirectory, boolean subdirFlg) {
        File dir = new File(strDirectory);
        if (dir.isDirectory()) { //ディレクトリか?
            File[] files = dir.listFiles();
            // null when the folder cannot be read; it then adds nothing.
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (subdirFlg && file.isDirectory()) {
                    // UNIX系隠しファイル処理
                    if(!file.getName().substring(0, 1).equals(".")) {
                        searchFiles(fileList,  file.getPath(), subdirFlg);
                    }
                } else {
                    fileList.add(file);
                }
            }
        }
    }
    /**
     * Sorts fileList in place by File.compareTo, then returns the first non-directory whose path
     * sorts after nowFile. On the first call, or after the last file, it wraps to the first entry.
     * For example, with a.jpg, b.jpg and c.jpg, nowFile b.jpg gives c.jpg and c.jpg gives a.jpg.
     * Only paths are compared, so nowFile need not still exist. The list must be non-empty, which
     * getData checks before calling.
     */
    public File getNextFile(ArrayList<File> fileList,File nowFile){
        Comparator<File> nameAscComparator = new Comparator<File>() {
            @Override
            public int compare(File lfile, File rfile) {
                return  lfile.compareTo(rfile);
            }
        };
        Collections.sort(fileList, nameAscComparator);

        File selectFile = null;

        if(nowFile!=null){
            for(File file:fileList){
                if(file.isDirectory()==false){
                    int c = file.getPath().compareTo(nowFile.getPath());
                    if(c>0){
                        //昇順に表示
                        selectFile = file;
                        break;

                    }
                }
            }
        }

        if(selectFile==null){
            selectFile = fileList.get(0);
        }

        return selectFile;
    }
    /**
     * Returns the larger of the width and height ratios, so the scaled source covers the
     * destination on both sides.
     */
    private float getFitScale(int dest_width,int dest_height,int src_width,int src_height){
        float scaleW = (float)dest_width / (float)src_width;
        float scaleH = (float)dest_height / (float)src_height;
        return Math.max(scaleW, scaleH);
    }
    @Override
    public void setData(FrameLayout screenLayout, Map<String, Data> data)
            throws BlockRuntimeException {
    }
    @Override
    public void onInitialize() {
        super.onInitialize();
        // Frees the rendering so the next getData reads the folder again; outputFile is kept, so
        // that read picks the next file.
        if(preOutput!=null){
            preOutput.recycle();
            preOutput=null;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(preOutput!=null){
            preOutput.recycle();
            preOutput=null;
        }
        // Forgetting the last file makes a new run start again from the first one.
        outputFile = null;
    }

}
