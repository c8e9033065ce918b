/*
 * Lists the stored apps and, when one is tapped, returns a home-screen shortcut to the caller. The
 * result holds an ACTION_VIEW intent aimed at RuntimeActivity with the "appId" extra, together
 * with the app name and a 72 by 72 icon. setResult hands this to the activity that started the
 * picker, and finish closes it.
 */
package jp.co.ralmerix.jointapps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.co.ralmerix.jointapps.adapter.AppAdapter;
import jp.co.ralmerix.jointapps.base.BaseActivity;
import jp.co.ralmerix.jointapps.base.DataBinder;
import jp.co.ralmerix.jointapps.data.AppTable;

public class ShortcutActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.shortcut);
        
        AppTable table = new AppTable();
        // Kept in the inherited data field; onItemClick casts it back to AppTable.
        data = table;
        ListView list = (ListView) findViewById(R.id.shortcut_app_list);
        list.setAdapter(new AppAdapter(this, table.getCursor(this)));
        list.setOnItemClickListener(this);
    }
    
    @Override
    public void onClick(View v) {}
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        //======================================
        // Data
        //======================================
        String appId = (String) v.getTag();
        // The app id comes from the tapped row's tag, which is cast to a String.
        AppTable.AppInfo app = ((AppTable) data).getAppInfo(this, appId);
        
        //======================================
        // Load Icon
        //======================================
        if (app.downloaded) {
            String iconPath = getExternalFilesDir(null).getAbsolutePath() + "/apps/" + app.appId + "/icon.png";
            DataBinder binder = DataBinder.getInstance();
            app.icon = binder.loadImageFile(iconPath);
        }
        
        //======================================
        // Runtime Intent
        //======================================
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Naming the class explicitly makes the shortcut start RuntimeActivity, and the "appId"
        // key matches the one RuntimeActivity reads.
        intent.setClassName(this, RuntimeActivity.class.getName());
        intent.putExtra("appId", app.appId);
        
        //======================================
        // Shortcut Intent
        //======================================
        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.name);

        Bitmap b = app.icon;
        int sizeReal = 72;
        // Scales to 72 by 72 pixels with filtering, so a 144 by 144 icon is shrunk to half its
        // size.
        Bitmap bitmap = Bitmap.createScaledBitmap(b, sizeReal , sizeReal, true);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        
        // The caller receives RESULT_OK together with the shortcut intent.
        setResult(RESULT_OK, shortcut);
        finish();
    }

}
