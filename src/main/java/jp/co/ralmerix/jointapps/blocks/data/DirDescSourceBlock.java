/*
 * Walks the same folder as DirAscSourceBlock but in descending path order; only getNextFile is
 * replaced, and the inherited getData calls it.
 */
package jp.co.ralmerix.jointapps.blocks.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/***
 * フォルダ内画像を降順に順次返す。
 * パラメータ：
 * ・ソースフォルダ　この設定がある場合はこのフォルダを参照する
 * ・フォルダタイプ 「DCIM」が指定できる これが指定された場合はDCIMフォルダを参照する
 * @see DirAscSourceBlock
 */
public class DirDescSourceBlock extends DirAscSourceBlock {
    /**
     * コンストラクタ
     */
    public DirDescSourceBlock() {

    }
    /**
     * Sorts fileList in place from largest to smallest path and returns the first non-directory
     * whose path sorts before nowFile. It wraps to the largest when nowFile is null or already the
     * smallest. For example, with c.jpg, b.jpg and a.jpg, nowFile b.jpg gives a.jpg and a.jpg
     * gives c.jpg.
     */
    @Override
    public File getNextFile(ArrayList<File> fileList,File nowFile){
        Comparator<File> nameDescComparator = new Comparator<File>() {
            @Override
            public int compare(File lfile, File rfile) {
                return  rfile.compareTo(lfile);
            }
        };
        Collections.sort(fileList, nameDescComparator);

        File selectFile = null;

        if(nowFile!=null){
            for(File file:fileList){
                if(file.isDirectory()==false){
                    int c = file.getPath().compareTo(nowFile.getPath());
                    if(c<0){
                        //倒順に表示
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

}
