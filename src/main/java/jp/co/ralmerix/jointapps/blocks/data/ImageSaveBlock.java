/*
 * Writes a received bitmap to storage as JPEG or PNG, either to a path from the block's file
 * property or to the next camera-style name under the public DCIM folder. setData reads the
 * SAVE-IMAGE entry, takes format, destination and quality from properties, compresses into the
 * file and shows a toast. For DCIM it also asks the media scanner to index the file. getDCIMFile
 * picks the highest-named numbered DCIM subfolder and the number after its highest-named file,
 * moving to the next folder after 9999. getData contributes nothing and returns an empty map.
 */
package jp.co.ralmerix.jointapps.blocks.data;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralmerix.jointapps.lib.blocks.BlockData;
import jp.co.ralmerix.jointapps.lib.data.BitmapData;
import jp.co.ralmerix.jointapps.lib.data.Data;
import jp.co.ralmerix.jointapps.lib.exception.BlockRuntimeException;

/**
 * 画像を保存するブロック
 */
public class ImageSaveBlock
        extends BlockData {

    public ImageSaveBlock() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Map<String, Data> getData(FrameLayout element) {
        Map<String, Data> result = new HashMap<String, Data>();

        return result;
    }

    @Override
    public void setData(FrameLayout element, Map<String, Data> parameter) throws BlockRuntimeException {
        // A missing map or missing SAVE-IMAGE entry ends silently with no file written.
        if(parameter == null) {
            return;
        }
        // 保存する画像を受け取る
        Data data_image;
        // The entry is cast to BitmapData further down, so another Data subtype under this key
        // raises a ClassCastException there.
        data_image = parameter.get("SAVE-IMAGE");
        if(data_image == null) {
            return;
        }

        // 保存先パスの作成
        // 保存拡張子 JPGまたはPNGから選択
        Bitmap.CompressFormat compress_format = Bitmap.CompressFormat.JPEG;
        String save_file_ext = ".jpg";
        // Any value other than exactly PNG, including null or lowercase png, keeps JPEG with the
        // .jpg extension.
        String format = getProperty("compress-format");
        if(format != null && format.equals("PNG")) {
            compress_format = Bitmap.CompressFormat.PNG;
            save_file_ext = ".png";
        }
        String save_path = null;
        boolean is_dcim = false;
        String folder = getProperty("folder-type");
        // Only the exact value DCIM selects camera numbering; anything else uses the file
        // property, resolved through getCachePath.
        if(folder != null && folder.equals("DCIM")) {
            // DCIMフォルダ固有の処理
            // DCIMフォルダのファイルパスを取得
            save_path = getDCIMFile(save_file_ext).getAbsolutePath();
            Log.i(getClass().getName(), "DCIM file:[" + save_path + "]");
            // フラグをONにする
            is_dcim = true;
        }
        else {
            String save_file = getProperty("file");
            Log.i(getClass().getName(), "file:[" + save_file + "]");
            // Without a file property save_path stays null and the whole write below is skipped,
            // leaving only the log line.
            if(save_file != null) {
                save_path = getCachePath(save_file);
            }
            if(save_path != null) {
                // Creating missing parent folders lets the FileOutputStream below open a path
                // whose folder does not exist yet.
                File parent_fole = new File(save_path).getParentFile();
                // parentfolderがなければ生成する必要があります
                if(!parent_fole.exists()) {
                    parent_fole.mkdirs();
                }
            }
        }
        if(save_path != null) {
            // Defaults to 100 and is clamped to 0..100, the range compress accepts; e.g. 150
            // becomes 100 and -5 becomes 0.
            int jpg_quality = getPropertyInt("quality", 100);
            if(jpg_quality > 100) {
                jpg_quality = 100;
            }
            else if(jpg_quality < 0) {
                jpg_quality = 0;
            }
            // ファイルに書き込む
            FileOutputStream file_outputstream;
            try {
                File output_file = new File(save_path);
                file_outputstream = new FileOutputStream(output_file);
            }
            catch(FileNotFoundException e) {
                // Open failures, such as a missing folder or no permission, become a
                // BlockRuntimeException carrying the path.
                throw new BlockRuntimeException(getClass().getName()
                        , "出力ファイル名が開けません。[" + save_path + "]");
            }

            ((BitmapData)data_image).getData().compress(compress_format, jpg_quality, file_outputstream);

            try {
                file_outputstream.close();
            }
            catch(IOException e) {
                throw new BlockRuntimeException(getClass().getName()
                        , "出力ファイルが閉じられません。[" + save_path + "]");
            }
            // Reached only when neither the open nor the close threw, so the toast confirms a
            // completed write.
            Toast.makeText(element.getContext(), "画像を保存しました。", Toast.LENGTH_SHORT).show();

            // DCIM更新
            if(is_dcim) {
                // Asks the media scanner to pick up the new file.
                MediaScannerConnection.scanFile(element.getContext(), new String[] { save_path }, null, null);
            }
        }
    }

    /**
     * DCIMフォルダ固有のファイルを取得する
     * @param ext 保存ファイルの拡張子
     * @return 保存先ファイル
     */
    private File getDCIMFile(String ext) {
        // 該当フォルダが無い場合は100ANDROフォルダに出力。
        // デフォルトのファイル名はDSC_xxxx
        File base_dcim = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // A device may have no DCIM folder yet.
        base_dcim.mkdirs();
        File[] dcim_forders = base_dcim.listFiles();
        List<File> dcim_foler_list = new ArrayList<File>();
        // Folder names such as 100ANDRO qualify: a digit 1-9, two more digits, then five capital
        // letters; plain files and other names are ignored.
        java.util.regex.Pattern pattern = java.util.regex
                .Pattern
                .compile("[1-9][0-9]{2}[A-Z]{5}");
        // パターンに当てはまるもののみ抽出
        for(final File folder : dcim_forders) {
            if(!folder.isDirectory()) continue;
            java.util.regex.Matcher matcher = pattern.matcher(folder.getName());
            if(matcher.matches()) {
                dcim_foler_list.add(folder);
            }
        }

        // Compares whole paths in reverse, so within one parent the highest name comes first; e.g.
        // 101ANDRO before 100ANDRO, and DSC_0042.jpg before DSC_0041.jpg.
        Comparator<File> desc_name_comparator = new Comparator<File>() {
            public int compare(File lfile, File rfile) {
                return rfile.compareTo(lfile); // 降順
            }
        };

        File dcim_folder;
        // With no matching folder the fallback 100ANDRO is created, and numbering starts from its
        // contents.
        if(dcim_foler_list.size() == 0) {
            // 無い場合は100ANDROを作成
            String folder_path = base_dcim.getAbsolutePath() + "/" + "100ANDRO";
            dcim_folder = new File(folder_path);
            dcim_folder.mkdir();
        }
        else {
            // あった場合はファイル名降順でソート
            Collections.sort(dcim_foler_list, desc_name_comparator);
            dcim_folder = dcim_foler_list.get(0);
        }
        // 最大ファイル番号の取得
        File[] dcim_files = dcim_folder.listFiles();
        List<File> dcim_file_list = new ArrayList<File>();
        // Matches four word characters, four digits, a dot and any extension, e.g. DSC_0041.jpg;
        // below, the first four characters become the header and the next four the number.
        java.util.regex.Pattern file_pattern = java.util.regex
                .Pattern
                .compile("\\w{4}\\d{4}\\.\\w*");
        // パターンに当てはまるもののみ抽出
        for(final File file : dcim_files) {
            if(file.isDirectory()) continue;
            java.util.regex.Matcher matcher = file_pattern.matcher(file.getName());
            if(matcher.matches()) {
                dcim_file_list.add(file);
            }
        }
        int file_number = 0;
        String file_header = "DSC_"; // デフォルトヘッダー
        // The sort is by whole name, so header letters decide before digits; with IMG_0005 and
        // DSC_0900 both present the IMG_ file is taken and the next name is IMG_0006.
        if(dcim_file_list.size() > 0) {
            // ファイル存在する場合、最大ファイル番号はリストの先頭
            Collections.sort(dcim_file_list, desc_name_comparator);
            File last_file = dcim_file_list.get(0);
            file_header = last_file.getName().substring(0, 4);
            file_number = Integer.parseInt(
                    last_file.getName().substring(4, 8), 10);
        }
        // ファイル番号が上限に達していたら
        if(file_number == 9999) {
            file_number = 0;
            // 次のフォルダを作成
            // フォルダ名の取得
            int folder_number
                = Integer.parseInt(dcim_folder.getName().substring(0, 3), 10);
            String folder_postpose
                    = dcim_folder.getName().substring(3);
            folder_number++;
            DecimalFormat fa3 = new DecimalFormat("000");
            String folder_header = String.valueOf(fa3.format(folder_number));
            String dcim_foler_name = folder_header + folder_postpose;
            String folder_path = base_dcim.getAbsolutePath() + "/" + dcim_foler_name;
            dcim_folder = new File(folder_path);
            if(!dcim_folder.exists()) {
                dcim_folder.mkdir();
            }
        }
        else file_number++;
        // Zero-pads the number to four digits and adds the chosen extension, so the new name
        // matches file_pattern on the next call.
        DecimalFormat fa4 = new DecimalFormat("0000");
        String file_name = dcim_folder.getAbsolutePath() + "/"
                        + file_header + fa4.format(file_number) + ext;
        return new File(file_name);
    }

}
