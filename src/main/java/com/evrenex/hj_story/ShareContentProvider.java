/*
 * Serves one shared PNG image to other apps. openFile ignores which uri is asked for and opens a
 * fixed file in the app's private files directory read-only. It throws FileNotFoundException while
 * that file does not exist. query returns one row whose DATA column holds the static
 * sharedImageData array, null included. insert, update and delete change nothing, and getType
 * reports image/png for every uri.
 */
package com.evrenex.hj_story;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@TargetApi(9)
public class ShareContentProvider extends ContentProvider {
	/**
	 * Public and static, so any code in the process can assign it; query reads its current value
	 * on every call.
	 */
	public static byte [] sharedImageData;
    private static boolean mDebug = false;
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
	}

	@Override
	public String getType(Uri uri) {
        return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
        return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        if (mDebug) Log.d("info", "ShareContentProvider.query:"+uri.toString());
        MatrixCursor mc = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        if(sharedImageData == null) {
            if (mDebug) Log.d("info", "sharedImageData null");
        } else if (mDebug) Log.d("info", "sharedImageData NOT null");
        // The row is added even when sharedImageData is null, so every query yields exactly one
        // row.
        mc.addRow(new Object[]{sharedImageData});
        return mc;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
        return 0;
	}

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mDebug) Log.d("info", "ShareContentProvider.openFile:"+uri.toString());

        // The same file answers every uri and every mode; the mode argument is not read, and
        // access is read-only.
        File f = new File(getContext().getFilesDir(), ".HJStoryShare.png");

        if (!f.exists()) {
            throw new FileNotFoundException(uri.getPath());
        }
        
        return(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY));
    }
    
    // copies the input stream to the output stream, then closes both
    static class TransferThread extends Thread {
        InputStream in;
        OutputStream out;

        TransferThread(InputStream in, OutputStream out) {
          this.in = in;
          this.out = out;
        }

        @Override
        public void run() {
          byte[] buf = new byte[8192];
          int len;

          try {
        	  if (mDebug) Log.d("event", "begin writing");
            // The loop ends at end of stream, when read returns -1, and also on a read that
            // returns 0 bytes.
            while ((len = in.read(buf)) > 0) {
            	if (mDebug) Log.d("info", "wring "+len+" bytes");
              out.write(buf, 0, len);
            }
            if (mDebug) Log.d("event", "complete writing");
            out.flush();
          } 
          catch (IOException e) {
            // Copy errors are swallowed and logged only when mDebug is true. The finally block
            // still closes both streams.
            if (mDebug)	Log.e(getClass().getSimpleName(), "Exception transferring file", e);
          }
          finally {
            try {
              in.close();
              out.close();
            }
            catch (IOException e) {
            }
          }
        }
   }
}
