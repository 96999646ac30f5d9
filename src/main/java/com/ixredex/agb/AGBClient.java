package com.ixredex.agb;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.ixredex.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client for the AGB documents server and document model.
 */
public class AGBClient extends Thread
{
    private AGBDocument newDoc;
    private AGBDocument oldDoc;
    private Exception exception;
    private final Context context;
    private final AGBType type;
    private final GetDocumentUpdateListener listener;
    private final Handler handler = new Handler();

    /**
     * Retrieve latest version of a document.
     * @param context a context to read preferences and the assets
     * @param type the document type to retrieve
     * @param listener a listener to handle the result
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void getDocument(Context context, AGBType type, GetDocumentListener listener) {
        new AGBClient(context, type, listener);
    }

    /**
     * Retrieve the status of the document, whether the user already agreed. Note that although
     * the user has accepted an update, it doesn't update the internal state of documents.
     * @param context a context to read preferences and the assets
     * @param type the document type to retrieve
     * @param listener a listener to handle the result
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void updateDocStatus(Context context, AGBType type, UpdateDocStatusListener listener) {
        new AGBClient(context, type, listener);
    }

    /**
     * Set a user's acceptance of a document version. If you show to the user an in-app document,
     * such as an agb.html, then you need to use this function to confirm that the user agreed.
     * @param context a context to read preferences and write data
     * @param doc the document which is accepted by the user
     */
    public static void acceptDocument(Context context, AGBDocument doc) {
        // The key includes the version, so each new version needs its own acceptance.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(doc.getPrefKey(), true).apply();
    }

    private interface GetDocumentUpdateListener {
        void failure(Exception ex);
    }

    public interface GetDocumentListener extends GetDocumentUpdateListener {
        /**
         * Called when the client fetched or loaded from cache the latest document version.
         * @param doc the document that either fetched or loaded from the cache
         * @param cache true, if the document has been loaded from cache, otherwise false. If a
         *              document has been loaded from cache, then it might not be the latest
         *              version, because your application might have an old cache for the AGBs.
         */
        void completion(AGBDocument doc, boolean cache);
    }

    public interface UpdateDocStatusListener extends GetDocumentUpdateListener {
        /**
         * Callback to handle document status retrieval.
         * @param doc the document that has been fetched or loaded from the cache
         * @param update true if document is new, without user's acceptance and is not the same
         *               with a known one, otherwise false
         * @param cache true, if the document has been loaded from cache, otherwise false. If a
         *              document has been loaded from cache, then it might not be the latest
         *              version, because your application might have an old cache for the AGBs.
         */
        void completion(AGBDocument doc, boolean update, boolean cache);
    }

    /**
     * Must be created on a thread with a Looper, since the Handler binds to it. Starts its own
     * thread immediately.
     */
    private AGBClient(Context context, AGBType type, GetDocumentUpdateListener listener) {
        this.context = context;
        this.type = type;
        this.listener = listener;
        start();
    }

    @Override
    public void run() {
        // The same run() is executed twice: first on this worker thread to fetch, then posted back
        // to the creating thread to deliver. Listener callbacks therefore always run on the
        // creating thread.
        if (Thread.currentThread() != this) {
            if (newDoc == null) {
                // If the fetch failed, the cached copy is delivered instead. The identity check
                // newDoc == oldDoc then reports it as coming from the cache.
                newDoc = oldDoc;
            }
            if (newDoc == null) {
                // Reached only when both the cache read and the fetch failed, so exception is set.
                listener.failure(exception);
            } else if (listener instanceof GetDocumentListener) {
                ((GetDocumentListener) listener).completion(newDoc, newDoc == oldDoc);
            } else if (listener instanceof UpdateDocStatusListener) {
                // With no cache, or a different version, update is always true. Otherwise the
                // stored acceptance for that version decides.
                final boolean accepted = oldDoc != null && oldDoc.version == newDoc.version &&
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean(newDoc.getPrefKey(), false);
                ((UpdateDocStatusListener) listener).completion(newDoc, !accepted,
                        newDoc == oldDoc);
            }
        } else {
            try {
                File dir = context.getDir("agbDocs", Context.MODE_PRIVATE);
                dir.mkdirs();
                //Get last one from cache, too
                File file = new File(dir, type.toString() + ".json");
                try {
                    oldDoc = new AGBDocument(Utils.load(new FileInputStream(file)));
                } catch (Exception ignored) {
                    // If error, ignore, it will get the newDoc below
                }

                URL serverUrl = new URL("https://agbs.example/api/document/"
                        + type.id() + "/" + context.getPackageName());
                byte[] body;
                HttpURLConnection request = (HttpURLConnection) serverUrl.openConnection();
                try {
                    request.setConnectTimeout(8000);
                    request.setReadTimeout(8000);
                    body = Utils.load(request.getInputStream());
                } finally {
                    request.disconnect();
                }
                // Parsed before writing, so a body that fails to parse leaves the cache as it is,
                // and the older cached copy is delivered.
                newDoc = new AGBDocument(body);
                try (FileOutputStream fos = new FileOutputStream(file))
                {
                    fos.write(body);
                }
            }
            catch (Exception e) {
                exception = e;
            }
            // Deliver the result on the thread that created the client
            handler.post(this);
        }
    }
}
