package com.brivirel.help.util;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    private final static String TAG = HttpUtils.class.getSimpleName();
    /**
     * Number of bytes read per chunk.
     */
    private static final int DEFAULT_RECIVE_BUFFER_COUNT = 8096;


    public static boolean haveHTTPOk( String url ) {
        return haveHTTPOk( new DefaultHttpClient(), new BasicHttpContext(), url );
    }

    /**
     * Any status other than 200 returns false, and so does an IOException. Runtime exceptions
     * still propagate.
     */
    public static boolean haveHTTPOk( HttpClient client, HttpContext context, String url ) {
        boolean result;
        HttpResponse response;
        try {
            response = doRemoteGet( client, context, url );
            result = response.getStatusLine().getStatusCode() == 200;
            // Consuming the body frees the connection so the same client can send the next
            // request.
            response.getEntity().consumeContent();
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    public static HttpResponse doRemoteGet(String url ) throws IOException {
        return doRemoteGet( new DefaultHttpClient(), new BasicHttpContext(), url  );
    }
    /**
     * The status is not checked here. The caller must consume the returned entity.
     */
    public static HttpResponse doRemoteGet( HttpClient client, HttpContext context, String url ) throws IOException {
        HttpResponse response = null;
        HttpGet get = new HttpGet( url );
        response = client.execute( get, context );
        return response;
    }

    public static JSONObject toJSONResult( HttpResponse responce ) throws IOException, JSONException {
        HttpEntity entity = responce.getEntity();
        InputStream cpipe = null;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        String scontent;
        try {
            cpipe = entity.getContent();
            byte[] buffeker = new byte[DEFAULT_RECIVE_BUFFER_COUNT];
            int readBytes = 0;
            while ( (readBytes = cpipe.read(buffeker) ) != -1 ) {
                content.write( buffeker, 0, readBytes );
            }
            // Bytes are decoded with the platform default charset, not the charset given in the
            // response.
            scontent = new String( content.toByteArray() );

        } finally {
            if ( cpipe != null ) cpipe.close();
            entity.consumeContent();
        }

        return new JSONObject( scontent );
    }

    public static String toStringResult( HttpResponse responce ) throws IOException {
        HttpEntity entity = responce.getEntity();
        InputStream cpipe = null;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            cpipe = entity.getContent();
            byte[] buffeker = new byte[DEFAULT_RECIVE_BUFFER_COUNT];
            int readBytes = 0;
            while ( (readBytes = cpipe.read(buffeker) ) != -1 ) {
                content.write( buffeker, 0, readBytes );
            }
            return new String( content.toByteArray() );

        } finally {
            if ( cpipe != null ) cpipe.close();
            entity.consumeContent();
        }
    }

    /**
     * Saves the body as "httpresp*.tmp" in folder, which must already exist. The file is left in
     * place when an exception is thrown, so cleaning it up is the caller's job.
     */
    public static File imageToTempFile( HttpResponse responce, String folder ) throws IOException {
        HttpEntity entity = responce.getEntity();
        InputStream cpipe = null;
        File file = File.createTempFile("httpresp", ".tmp", new File( folder ) );
        FileOutputStream content = new FileOutputStream( file );
        try {
            cpipe = entity.getContent();
            byte[] buffeker = new byte[DEFAULT_RECIVE_BUFFER_COUNT];
            int readBytes = 0;
            int totalBytes = 0;
            while ( (readBytes = cpipe.read(buffeker) ) != -1 ) {
                totalBytes += readBytes;
                content.write( buffeker, 0, readBytes );
            }
            // A body with zero bytes is rejected before any decoding is tried.
            if ( totalBytes == 0  ) throw new IOException( "Remote content empty" );
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes only the image size, so no pixel memory is allocated. A width or height of
            // -1 means the bytes could not be decoded as an image.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            if ( options.outWidth == -1 || options.outHeight == -1 ) {
                throw new IOException( "Remote content not an image" );
            }
        } finally {
            if ( cpipe != null ) cpipe.close();
            if ( content != null ) content.close();
            // Runs even after an exception, so the connection is always released.
            entity.consumeContent();
        }
        return file;
    }
}
