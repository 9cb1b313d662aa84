/*
 * Reads and writes VR settings rows through Android content providers: most values live as
 * name/value rows under vr_data2 URIs, updated or queried by a name selection, while the software
 * IPD row is keyed by a component name read from the Auth table. setContext must run first because
 * every method uses the resolver it stores. readSoftwareIpdValue fills mComponentName and
 * softwareIpdhasValue, which writeSoftwareIpdValue then relies on to choose between update and
 * insert, so that read should come before the first write.
 */
package com.htc.vr.unity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class ContentProvider {
    private static String LOG_TAG = "ContentProvider";

    private static ContentProvider mInstance = null;

    public ContentProvider ()
    {
        Log.i(LOG_TAG, "constructor");
    }

    /**
     * Creates the shared instance on first call and returns the same object afterwards; the public
     * constructor still allows separate instances.
     */
    public static ContentProvider getInstance()
    {
        if( mInstance == null )
        {
            mInstance = new ContentProvider();
        }
        return mInstance;
    }

    /**
     * Static, so a setContext call on any instance replaces it for all; the resolver, though, is
     * kept per instance.
     */
    private static Context mContext;

    private ContentResolver resolver = null;

    /**
     * Scratch field reset at the start of each read method and holding the last value read from
     * the cursor.
     */
    private String readvalue = null;

    public String value;

    public String isEnable;

    private static String name_Role = "role_default";

    private static String uriString_Role = "content://vr_data2/Role";

    private Uri uri_Role = Uri.parse(uriString_Role);

    private static String name_setPassengerMode = "arena_developer";

    /**
     * Same URI as the arena and floor-height rows; only the row name given in the selection
     * differs.
     */
    private static String uriString_setPassengerMode = "content://vr_data2/Arena";      //"arena_developer"

    private Uri uri_setPassengerMode = Uri.parse(uriString_setPassengerMode);

    private static String name_selectHMD = "auth_hmd";

    private static String uriString_selectHMD = "content://vr_data2/Auth";
    private Uri uri_selectHMD = Uri.parse(uriString_selectHMD);
    private static String name_arena = "arena_visible";
    private static String uriString_Arena = "content://vr_data2/Arena";
    private Uri uri_Arena = Uri.parse(uriString_Arena);

    /**
     * Chooses update versus insert in writeSoftwareIpdValue; starts false, is set by
     * readSoftwareIpdValue when a row matches and becomes true after an insert.
     */
    private boolean softwareIpdhasValue ;

    private static String uriString_setSoftwareIpd = "content://com.htc.vr.irrelevantsetting/sw_ipd";
    private Uri uri_setSoftwareIpd = Uri.parse(uriString_setSoftwareIpd);

    private static String name_setFloorHeight = "arena_ground_y";

    private static String uriString_setFloorHeight = "content://vr_data2/Arena";
    private Uri uri_setFloorHeight = Uri.parse(uriString_setFloorHeight);

    private String current_value;

    private String current_isEnable;

    public String mComponentName;

    public void setContext(Context mcontext)
    {
        mContext = mcontext;
        resolver = mContext.getContentResolver();
    }

    public void writeControllerRoleValue( String roleValue ) {

        // Rewrites both name and value on rows whose name equals the role key; no row is inserted
        // here.
        String selection = "name = ?";
        String[] selectionArgs = {name_Role};
        ContentValues values = new ContentValues();
        values.put("name", name_Role);
        values.put("value", roleValue);
        resolver.update ( uri_Role , values , selection, selectionArgs );

        Log.d ( LOG_TAG ,"writeControllerRoleValue() " + roleValue);
    }

    public void writeVirtualWallValue( int value ) {

        String selection = "name = ?";
        String[] selectionArgs = {name_arena};
        ContentValues values = new ContentValues();
        values.put("name", name_arena);
        // Stored as an int, while the read method returns the column as a string.
        values.put("value", value);
        resolver.update ( uri_Arena , values , selection, selectionArgs );

        Log.d ( LOG_TAG ,"writeVirtualWallValue() " + value);
    }

    public String readVirtualWallValue( ){
        String key;
        String nameValue;
        String selection = "name = ?";
        String[] selectionArgs = {name_arena};
        readvalue = null;

        String[] projection = {"name","value"};
        // A null cursor leads to a logged error and a null result.
        Cursor cursor = resolver.query ( uri_Arena , projection , selection , selectionArgs, null );

        if( cursor != null ) {
            int name = cursor.getColumnIndex("name");
            int value = cursor.getColumnIndex("value");

            while( cursor.moveToNext () ) {
                key = cursor.getString ( name );
                readvalue = cursor.getString (value);

                // Only the first space-separated word of the name is compared, so a stored name
                // like "arena_visible x" still matches; the cursor is closed before returning.
                String[] parts = key.split(" ");
                nameValue = parts[0];

                Log.d(LOG_TAG,"getString: (name , value) = (" + nameValue + " , " + readvalue + ")" );

                if ( nameValue.equals(name_arena) ) {
                    cursor.close();
                    return readvalue;
                }
            }
            cursor.close();
            Log.e(LOG_TAG, "Cannot found assinged key" );
        }
        else
        {
            Log.e(LOG_TAG, "Cannot found query value" );
        }

        return null;
    }

    public void  writePassengerModeValue (int value)
    {
        String selection = "name = ?";
        String[] selectionArgs = {name_setPassengerMode};
        ContentValues values = new ContentValues();
        values.put("name", name_setPassengerMode);
        values.put("value", value);
        resolver.update ( uri_setPassengerMode , values , selection, selectionArgs );

        Log.d ( LOG_TAG ,"writePassengerModeValue() " + value);
    }

    public String readPassengerModeValue( ){
        String key;
        String nameValue;
        String selection = "name = ?";
        String[] selectionArgs = {name_setPassengerMode};
        readvalue = null;

        String[] projection = {"name","value"};
        Cursor cursor = resolver.query ( uri_setPassengerMode , projection , selection , selectionArgs, null );

        if( cursor != null ) {
            int name = cursor.getColumnIndex("name");
            int value = cursor.getColumnIndex("value");

            while( cursor.moveToNext () ) {
                key = cursor.getString ( name );
                readvalue = cursor.getString (value);

                String[] parts = key.split(" ");
                nameValue = parts[0];

                Log.d(LOG_TAG,"getString: (name , value) = (" + nameValue + " , " + readvalue + ")" );

                // Compares only the first space-separated word; each row that does not match logs
                // an error and the loop moves on.
                if ( nameValue.equals(name_setPassengerMode) )
                {
                    Log.d(LOG_TAG," nameValue.equals(name_setPassengerMode): getString: (name , value) = (" + nameValue + " , " + readvalue + ")" );
                    cursor.close();
                    return readvalue;
                }
                else
                    Log.e(LOG_TAG, "Cannot found assinged key" );
            }
            cursor.close();
        }
        else
        {
            Log.e(LOG_TAG, "Cannot found query value" );
        }

        return null;
    }

    public  void writeSoftwareIpdValue( String value) {

        // Targets the row for the current component, so mComponentName must be set, normally by
        // readSoftwareIpdValue; the package name is the part before the first slash, e.g.
        // "com.example/.Main" gives "com.example".
        String selection = "component = ?";
        String[] selectionArgs = {mComponentName};

        String pkg_name = mComponentName.split("/")[0];

        // Expects "enable/value"; for example "1/63.5" sets isEnable to "1" and value to "63.5",
        // and without a slash parts[1] throws ArrayIndexOutOfBoundsException.
        String[] parts = value.split("/");
        isEnable = parts[0];
        this.value = parts[1];

        ContentValues values = new ContentValues();
        // An existing row is updated with just enable and value; otherwise a new row with
        // component and package name is inserted, and later writes switch to update.
        if (softwareIpdhasValue)
        {
            if (isEnable != null) {
                values.put("enable", isEnable);
                // current_isEnable and current_value mirror what the update branch last sent; the
                // insert branch leaves them unchanged.
                current_isEnable = isEnable;
            }

            if ( this.value != null ) {
                values.put ( "value", this.value );
                current_value = this.value;
            }

            resolver.update(uri_setSoftwareIpd, values, selection, selectionArgs);
        }
        else
        {
            values.put("component",mComponentName);
            values.put("pkg_name",pkg_name);
            values.put("enable",isEnable);
            values.put("value",this.value);
            resolver.insert(uri_setSoftwareIpd,values);
            softwareIpdhasValue = true;
        }

        Log.d ( LOG_TAG ,"writeSoftwareIpdValue() " + this.value);
    }

    public String readSoftwareIpdValue( ){
        String key;
        String nameValue;

        readComponentName();

        Log.d ( LOG_TAG ,"mComponentName " + mComponentName);

        String selection = "name = '?'";
        String[] selectionArgs = {mComponentName};
        readvalue = null;

        String[] projection = {"component","enable","value"};
        // Queries every row with no selection and filters by component in Java below.
        Cursor cursor =  resolver.query (uri_setSoftwareIpd, projection, null, null, null);

        if( cursor != null ) {

            int component_Name = cursor.getColumnIndex("component");
            int enable_On = cursor.getColumnIndex("enable");
            int value = cursor.getColumnIndex("value");

            while( cursor.moveToNext () ) {
                key = cursor.getString ( component_Name );

                String enable = cursor.getString (enable_On);
                readvalue = cursor.getString (value);

                String[] parts = key.split(" ");
                nameValue = parts[0];

                Log.d(LOG_TAG,"getString: (component, enable , value) = (" + nameValue + " , " + enable + " , " + readvalue + ")" );

                // Matches on the first space-separated word of the component column; a hit sets
                // softwareIpdhasValue so the next write updates in place.
                if ( nameValue.equals(mComponentName) )
                {
                    Log.d(LOG_TAG," nameValue.equals(mComponentName): getString: (component, enable, value) = (" + nameValue + " , " + readvalue + ")" );
                    softwareIpdhasValue = true;
                    cursor.close();
                    return readvalue;
                }
                else
                    Log.e(LOG_TAG, "Cannot found assinged key" );

            }
            cursor.close();
        }
        else
        {
            Log.e(LOG_TAG, "Cannot found query value" );
        }

        // No row matched this component, so the next write inserts one.
        softwareIpdhasValue = false;

        return null;
    }
    /**
     * Fills mComponentName from the Auth table's auth_hmd row; with several rows the last one
     * wins, and with none or a null cursor the previous value stays.
     */
    private void readComponentName()
    {
        String projection[] = { "name", "value"};

        String selection = "name = ?";
        String[] selectionArgs = {name_selectHMD};

        final Cursor cursor = resolver.query(uri_selectHMD,projection,selection,selectionArgs,null);

        if (cursor == null ){
            Log.e(LOG_TAG, "cursor is null");
        }else {
            try {

                while (cursor.moveToNext()) {

                    mComponentName = cursor.getString(cursor.getColumnIndex("value"));
                    Log.d(LOG_TAG, "getCompenetandName = " + mComponentName);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Writes the floor height as the string given, under the arena_ground_y name in the Arena
     * table.
     */
    public void writeFloorHeightValue(String value) {

        Log.d ( LOG_TAG ,"writeFloorHeightValue() " + value);

        String selection =   "name = ?";
        String[] selectionArgs = {name_setFloorHeight};
        ContentValues values = new ContentValues();
        values.put  ("name", name_setFloorHeight);
        values.put  ("value", value);
        resolver.update ( uri_setFloorHeight , values , selection, selectionArgs );

        Log.d ( LOG_TAG ,"writeFloorHeightValue() done");
    }

}
