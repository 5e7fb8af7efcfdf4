/*
 * Supplies a pager with one PageFragment per path in src, decoding local files into bitmaps when
 * the page is built. getItemPosition returns POSITION_NONE, so every page is rebuilt whenever the
 * adapter is notified of a change. removePhotoAt edits the PhotoSticker's lists, not src, so the
 * page count is unchanged.
 */
package obdetro.cordova.obdetro;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.legacy.app.FragmentStatePagerAdapter;

import java.io.File;
import java.io.FileInputStream;

public class PageAdapter extends FragmentStatePagerAdapter {
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
    private String[] src;
    private Context mcontext;
    private PhotoSticker ps;

    public PhotoSticker getPs() {
        return ps;
    }




    public PageAdapter(FragmentManager fm ,String[] src, Context mcontext,PhotoSticker ps) {
        super(fm);
        this.src=src;
        this.mcontext=mcontext;
        this.ps=ps;

    }

    public void removePhotoAt(int i){
        // Marker id 0 selects getPictures and a positive id selects getaPictures; a negative id
        // removes nothing.
        if (ps.getMarkerId()==0) {
            ps.getPictures().remove(i);

        }
        if (ps.getMarkerId()>0) {
            ps.getaPictures().remove(i);
        }

    }

    @Override
    public int getCount(){
        return src.length;
    }

    @Override
    public Fragment getItem(int position){
        // A path containing "https" anywhere counts as remote: no bitmap is decoded and only the
        // path is passed.
        boolean http=src[position].indexOf("https")>=0;
        Bitmap bmp=null;
        if (!http) {
            bmp= getBitmap(src[position]);
        }
        return  PageFragment.newInstance(bmp,src[position]);

    }

    /**
     * Returns null when the file is missing or cannot be decoded, because every exception is
     * caught.
     */
    public Bitmap getBitmap(String path) {
        Bitmap bitmap = null ;
        try {
            File f = new File( path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            FileInputStream input = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


}
