/*
 * Checks a username and password off the main thread against a fixed demo account and keeps the
 * result as a map. Callers set the credentials and the connection flag before execute(); getJMap
 * then returns the stored map.
 */
package com.mellelia.asyncTask;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

public class AsyncTaskParseJson extends AsyncTask<String, String, HashMap<String, String>> {

    private String username, password;
    private boolean connectionStatus;
    private HashMap<String, String> jMap;
    private Context context;

    String jsonStringUrl = "http://vs8.appvendor.example/apptest/index2.php";

    @Override
    protected void onPreExecute() {
    }

    /**
     * Checks the credentials against the demo account when a connection is available
     */
    @Override
    protected HashMap<String, String> doInBackground(String... args) {
        HashMap<String, String> jMap = new HashMap<String, String>();
        // With no connection the map stays empty, so the "error_message" key is absent; on a match
        // the key is present with a null value.
        if (connectionStatus == true) {
            if (username.equals("demo") && password.equals("demo")) {
                jMap.put("error_message", null);
            } else {
                jMap.put("error_message", "Nome utente o password errati");
            }
        }
        return jMap;
    }

    protected void onPostExecute(HashMap<String, String> jMap){
        // Stored only once the task finishes, so getJMap returns null before that.
        this.jMap = jMap;
    }


    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConnection(boolean connection) {
        this.connectionStatus = connection;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public HashMap<String, String> getJMap() {
        return jMap;
    }

}
