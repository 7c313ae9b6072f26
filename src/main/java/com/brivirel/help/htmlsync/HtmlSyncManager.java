package com.brivirel.help.htmlsync;

import android.os.AsyncTask;
import android.util.Log;

import com.brivirel.help.util.FileUtil;
import com.brivirel.help.util.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Utility that allow's us update html content of html page
 */
public class HtmlSyncManager {

    /**
     * Cached class name, used only when DEBUG is on.
     */
    private final static String TAG = HtmlSyncManager.class.getSimpleName();
    private final static String FILE_RAW_SUFFIX = ".raw";
    private static boolean DEBUG = false;

    private boolean mAddTstampSuffix = false;

    private AtomicBoolean mLock;
    private String mTempFolder;

    /**
     * Targets build up and are never removed, so each update() run fetches every URL added so far.
     */
    LinkedList<UpdateTarget> mUpdateTargets = new LinkedList<UpdateTarget> ();
    public HtmlSyncManager( AtomicBoolean lock, String tempfolder, boolean addTstampSuffix ) {
        mLock = lock;
        mTempFolder = tempfolder;
        mAddTstampSuffix = addTstampSuffix;
    }

    public static void setDebug( boolean debug ) {
        DEBUG = debug;
    }

    private static final Pattern PATTERN_IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Add's URl to update list
     * @param url url to update html
     * @param dstFile where to place updated html
     * @param dstFolder where everything goes
     */
    public void addUrl( String url, String dstFile, String dstFolder ) {
        mUpdateTargets.add( new UpdateTarget( url, dstFile, dstFolder ) );
    }


    public void update( AsyncResultHandler handler ) {
        if ( DEBUG ) Log.v( TAG, "Trying to accure lock" );
        // Managers built with the same AtomicBoolean never run two updates at once. A call made
        // while one is running is dropped without calling its handler.
        if ( mLock.compareAndSet( false, true ) ) {
            if ( DEBUG ) Log.v( TAG, "success" );
            // The lock stays taken until onPostExecute releases it.
            new UpdateHtmlTask( mLock, mTempFolder, mUpdateTargets, handler, mAddTstampSuffix ).execute( (Void) null );
        } else {
            if ( DEBUG ) Log.v( TAG, "failed");
        }
    }

    public static class UpdateTarget {
        public final String URL;
        public final String TARGET_DIR;
        public final String TARGET_FILE;

        public UpdateTarget( String url, String targetFile, String targetDir ) {
            URL = url;
            TARGET_FILE = targetFile;
            // Adds a trailing slash so TARGET_DIR + TARGET_FILE forms a path, e.g. "help" becomes
            // "help/". An empty targetDir throws StringIndexOutOfBoundsException.
            if ( targetDir.charAt( targetDir.length() - 1 ) == '/' )
                TARGET_DIR = targetDir;
            else
                TARGET_DIR = targetDir + "/";
        }

    }

    private static class UpdateHtmlTask extends AsyncTask<Void, Void, Boolean> {
        private LinkedList<UpdateTarget> mUpdateTargets;
        private String mTempFolder;
        private AsyncResultHandler mHandler;
        private AtomicBoolean mLock;
        private boolean mAddTstampSuffix;

        public UpdateHtmlTask( AtomicBoolean lock, String tempfolder, LinkedList<UpdateTarget> targets, AsyncResultHandler handler, boolean addTstampSuffix ) {
            mLock = lock;
            mTempFolder = tempfolder;
            mUpdateTargets = targets;
            mHandler = handler;
            mAddTstampSuffix = addTstampSuffix;
        }
        private Exception mException;
        private String mErrorMessage;
        private UpdateTarget mLastErrorTarget;

        /**
         * Downloads the page of one target together with its images and stores them in the target folder.
         */
        protected Boolean updateTarget( HttpClient client, HttpContext context, UpdateTarget target ) {
            boolean isTransactionStarted = false;
            try {

                // This request only checks for status 200 and its body is thrown away, so the page
                // is fetched a second time below.
                if ( !HttpUtils.haveHTTPOk( client, context, target.URL) ) {
                    mLastErrorTarget = target;
                    mErrorMessage = "Can't get html page";
                    mException = new Exception( "URL didn't return HTTP OK. url = " + target.URL );
                    return false;
                }
                String url;
                // The suffix holds the current time in milliseconds, so each request goes to a
                // different URL.
                if ( mAddTstampSuffix  ) {
                    url = target.URL + "?tstamp=" + System.currentTimeMillis();
                } else {
                    url = target.URL;
                }
                HttpResponse response = HttpUtils.doRemoteGet(client, context, url);

                String html = HttpUtils.toStringResult(response);
                // An unmodified copy is kept because html is rewritten below. Only the raw copy is
                // saved for the next comparison.
                String original_html = html;

                // Proceed to download only if  remote raw file different than last version.
                File oldfile = new File(target.TARGET_DIR + target.TARGET_FILE + FILE_RAW_SUFFIX );
                // The check uses the .raw file because the saved page has rewritten image links
                // and would never match. When the CRCs match, nothing on disk is touched and the
                // target counts as a success.
                if ( oldfile.exists() ) {
                    if ( DEBUG ) Log.v( TAG, "Old file exists at:" + oldfile.getAbsolutePath());
                    String oldhtml = FileUtil.loadTextFileContent( oldfile.getAbsolutePath() );
                    CRC32 crc = new CRC32();
                    crc.update(html.getBytes());
                    long ncrc = crc.getValue();
                    crc.reset();
                    crc.update(oldhtml.getBytes());
                    long ocrc = crc.getValue();
                    if ( DEBUG ) Log.v( TAG, "Old length[" +oldhtml.length() + "] CRC[" + ocrc + "] New length[" + html.length() + "] crc[" + ncrc + "]"  );
                    if ( ocrc == ncrc ) {
                        if ( DEBUG ) Log.v( TAG, "Same CRC, skip" );
                        return true;
                    }
                } else {
                    if ( DEBUG ) Log.v( TAG, "Old file don't exists at:" + oldfile.getAbsolutePath());
                    // Only a first download is treated as a transaction. On failure the whole
                    // target folder is deleted, while an older copy is left in place.
                    isTransactionStarted = true;
                }

                // Every image is downloaded to the temp folder before any file is moved. A failed
                // or non-image download aborts before the target folder changes.
                List<String> rimages = getAllImages(html);
                List<File> rimagefiles = new ArrayList<File>();
                for ( String ref : rimages ) {
                    HttpResponse imgresp = HttpUtils.doRemoteGet(client, context, ref );
                    File tmpfile = HttpUtils.imageToTempFile( imgresp, mTempFolder );
                    rimagefiles.add( tmpfile );
                    if ( DEBUG ) Log.v( TAG, "Fetched [" + ref + "] to[" + tmpfile.getName() + "]"  );
                }

                for ( int i = 0; i < rimages.size(); i++ ) {
                    String ref = rimages.get(i);
                    String filename = getFilename( ref );
                    File tmpfile = rimagefiles.get(i);
                    // Each absolute image URL becomes a bare file name in the same folder. For
                    // example, a reference ending in "/img/logo.png" becomes "logo.png".
                    html = html.replace( ref, filename );
                    if ( !tmpfile.renameTo( new File( target.TARGET_DIR + filename ) ) ) {
                        throw new Exception( "Can't move image to " + target.TARGET_DIR + filename );
                    }
                }

                if ( DEBUG ) Log.v( TAG, "Wrinting reworked file  to [" + target.TARGET_DIR + target.TARGET_FILE + "] raw[" + target.TARGET_DIR + target.TARGET_FILE + FILE_RAW_SUFFIX + "]" );
                // The rewritten page is written first. The .raw file decides whether the next run
                // skips this target.
                FileUtil.saveFileContent(target.TARGET_DIR + target.TARGET_FILE, html);
                FileUtil.saveFileContent(target.TARGET_DIR + target.TARGET_FILE + FILE_RAW_SUFFIX, original_html);


            } catch ( Exception e ) {
                if ( isTransactionStarted ) {
                    FileUtil.deleteRecursive( new File( target.TARGET_DIR ) );
                }
                // On any failure this empties the whole temp folder, including files from other
                // targets.
                FileUtil.deleteRecursiveContent( new File( mTempFolder ) );
                mLastErrorTarget = target;
                mException = e;
                return false;
            }
            return true;
        }

        /**
         * Updates all urls
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            if ( DEBUG ) Log.v( TAG, "Starting update for " + mUpdateTargets.size() + " targets" );
            HttpClient client = new DefaultHttpClient();
            HttpContext context = new BasicHttpContext();
            boolean allFine = true;
            for ( UpdateTarget target : mUpdateTargets )  {
                // A failure does not stop the loop. Only the last failed target and its exception
                // reach the handler.
                if ( !updateTarget( client, context, target ) ) {
                    mLastErrorTarget = target;
                    allFine = false;
                }
            }
            client.getConnectionManager().shutdown();
            return allFine;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The lock is freed before the handler runs, so the handler can start a new update.
            mLock.set(false);
            if ( mHandler != null ) {
                if ( !result )
                    mHandler.onError( mLastErrorTarget, mException );
                else
                    mHandler.onSuccess( result );
            }
        }

        /**
         * Results are grouped by extension (.jpg, then .png, then .gif), not in page order. A URL
         * that appears twice is listed, and downloaded, twice.
         */
        private static List<String> getAllImages( String content ) {
            ArrayList<String>ret = new ArrayList<String>();
            ret.addAll( getImageByPattern( ".jpg", content ) );
            ret.addAll( getImageByPattern( ".png", content ) );
            ret.addAll( getImageByPattern( ".gif", content ) );
            return ret;
        }

        private static List<String> getImageByPattern( String pattern, String content ) {
            ArrayList<String>ret = new ArrayList<String>();
            int pos = 0;
            while ( true ) {
                int epos = content.indexOf( pattern, pos );
                if ( epos == -1 ) break;
                epos = epos + pattern.length();
                int bpos = content.lastIndexOf( "http", epos );
                if ( DEBUG ) Log.v( TAG, "bpos " + bpos + " epos:" + epos );
                // Only an absolute link is an image to fetch: a relative one, or text that runs
                // back to an earlier link, is left as it is.
                if ( bpos != -1 && !content.substring( bpos, epos ).matches( "(?s).*[\\s'\"<>].*" ) )
                    ret.add( content.substring( bpos, epos) );
                pos = epos;
            }
            return ret;
        }

        /**
         * Returns the part after the last '/', or the whole string if there is no slash.
         */
        private static String getFilename( String url ) {
            int pos = url.lastIndexOf('/');
            if ( pos != -1 ) {
                return url.substring( pos + 1 );
            } else {
                return url;
            }
        }
    }
}
