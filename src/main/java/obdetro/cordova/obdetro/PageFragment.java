package obdetro.cordova.obdetro;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.scoplan.terrain.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows one image page; the image comes either from a bitmap held in memory or, when the url
 * contains "https", from a background download.
 */
public class PageFragment extends Fragment {
    private Bitmap btm;
    private String url;
    private ImageView img;
    /**
     * A null bitmap leaves the field unset; url must not be null, because onCreateView calls
     * indexOf on it. The url goes in the arguments, which the system keeps when it re-creates the
     * fragment.
     */
    public static PageFragment newInstance( Bitmap btm, String url){
        PageFragment pageFragment = new PageFragment();
        if(btm!=null){
            pageFragment.btm=btm;
        }
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }
    /**
     * Call only after onCreateView has bound img, and only on the UI thread.
     */
    public void setImg(Bitmap btm){
        this.btm=btm;
        img.setImageBitmap(btm);
    }

    /**
     * The download finishes on a worker thread, so the view update is posted to the UI thread; if
     * the fragment is detached by then, the bitmap is dropped.
     */
    private void setImgOnUiThread(final Bitmap btm){
        if(getActivity()!=null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setImg(btm);
                }
            });
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_view_fragment,container,false);
        img = view.findViewById(R.id.image);
        url = getArguments().getString("url");
        // This is a substring test, so any url containing "https" anywhere is downloaded and the
        // held bitmap is not shown.
        if(url.indexOf("https")>=0){
            Connection connection = new Connection();
            connection.setFragment(this);
            connection.execute(url);
        }else  {
            img.setImageBitmap(btm);
        }
        return  view;
    }
    /**
     * The bitmap is delivered through setImgOnUiThread and the method always returns null; an
     * IOException leaves the image empty.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            setImgOnUiThread(myBitmap);
            return null;
        } catch (IOException e) {
            return null;
        }
    }
    /**
     * Raw AsyncTask whose only argument is the url string; setFragment must run before execute,
     * or doInBackground fails on a null fragment.
     */
    private class Connection extends AsyncTask {
        private PageFragment fragment;
        @Override
        protected Object doInBackground(Object[] objects) {
            fragment.getBitmapFromURL((String)objects[0]);
            return null;
        }
        public void setFragment(PageFragment fragment){
            this.fragment=fragment;
        }
    }
}
