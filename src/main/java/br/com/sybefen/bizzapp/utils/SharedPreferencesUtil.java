/*
 * Wraps one private SharedPreferences file in a lazily created, process-wide singleton. It offers
 * typed get and set overloads for String, boolean and int, plus removal by key. Every write opens
 * a fresh editor and commits synchronously before returning.
 */
package br.com.sybefen.bizzapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.sybefen.bizzapp.BizzappApplication;

public class SharedPreferencesUtil {

    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static SharedPreferencesUtil instance;

    private Context context;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private SharedPreferencesUtil(Context context){
        this.context = context;
        // The file name is BizzappApplication's Class.toString() value, "class
        // br.com.sybefen.bizzapp.BizzappApplication", so renaming or moving that class switches to
        // a different, empty file.
        this.preferences = this.context.getSharedPreferences(BizzappApplication.class.toString(), Context.MODE_PRIVATE);
    }

    /**
     * Being synchronized, concurrent first calls build only one instance.
     */
    public static synchronized SharedPreferencesUtil getInstance(Context context){
        if(instance == null)
            instance = new SharedPreferencesUtil(context);
        return instance;
    }

    /**
     * The default is returned when the key is absent; a key stored under another type makes the
     * SharedPreferences getter throw ClassCastException.
     */
    public String getValue(String key, String defaultResult){
        return preferences.getString(key, defaultResult);
    }

    public boolean getValue(String key, boolean defaultResult){
        return preferences.getBoolean(key, defaultResult);
    }

    public int getValue(String key, int defaultResult){
        return preferences.getInt(key, defaultResult);
    }

    public void setValue(String key, String value){
        editor = preferences.edit();
        editor.putString(key, value);
        // commit() writes on the calling thread and returns a success flag, which is not used
        // here.
        editor.commit();
    }

    public void setValue(String key, boolean value){
        editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setValue(String key, int value){
        editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void remove(String key){
        editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }
}
