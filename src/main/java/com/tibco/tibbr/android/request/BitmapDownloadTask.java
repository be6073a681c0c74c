/*
 * Downloads a list of images on a background thread and stores each one in
 * subjectModel.subjectImages at the same index as its URL. For each entry it opens an HTTP
 * connection and decodes the stream into a Bitmap. It stores the bundled missing-subject drawable
 * instead when the entry is null, when decoding yields nothing, or when the read fails with an
 * IOException. Set subjectModel before execute. subjectImages needs a slot at every index of the
 * URL list, because entries are replaced rather than appended.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.nearby.NearbySubjectsView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public final class BitmapDownloadTask extends AsyncTask<Object, Object, Object> {

    URL url;

    HttpURLConnection connection;

    InputStream stream;

    Bitmap bitmap;

    ArrayList<String> urls;

    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    Context context;

    public NearbySubjectsView subjectModel;

    public BitmapDownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object... params) {

        // params[0] must be an ArrayList of URL strings; a null entry is allowed and gets the
        // placeholder.
        urls = (ArrayList<String>)params[0];

        for(int i = 0; i < urls.size(); i ++){
            try{
                if(urls.get(i)!=null){
                    url = new URL(urls.get(i).trim());
                    connection = (HttpURLConnection)url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    stream =connection.getInputStream();
                    // decodeStream returns null when the bytes are not a decodable image, which
                    // routes to the placeholder branch below.
                    bitmap = BitmapFactory.decodeStream(stream);
                    if(bitmap != null){
                        subjectModel.subjectImages.set(i, bitmap);
                    }else{
                        subjectModel.subjectImages.set(i,
                                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_subject_missing_medium));
                    }
                }else{
                    subjectModel.subjectImages.set(i,
                            BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_subject_missing_medium));
                }
            }catch (MalformedURLException e) {
                // A malformed URL only prints the trace, so the slot at index i keeps whatever it
                // held before.
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
                subjectModel.subjectImages.set(i,
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_subject_missing_medium));
            }catch (Exception e) {
                e.printStackTrace();
            }finally {
                // Stream and connection are fields, so they are closed and reset to null after
                // every URL; without the reset, a later null entry would close the previous
                // download's stream and connection again.
                if(stream != null){
                    try{
                        stream.close();
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                    stream = null;
                }
                if(connection != null){
                    connection.disconnect();
                    connection = null;
                }
            }
        }
        return null;
    }

}
