// Small replacement of the extended Volley fork the app was built on: its AsyncTask, here the framework one.
package com.android.volley.misc;

/**
 * The fork carried its own copy of the framework AsyncTask; the members the app uses
 * (doInBackground, onPostExecute, execute, executeOnExecutor, cancel) behave exactly like the
 * framework's, so this simply is the framework class.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
