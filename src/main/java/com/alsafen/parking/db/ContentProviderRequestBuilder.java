/*
 * Builds a content-provider query from one or more result classes and wraps the returned cursor so
 * that rows can be turned back into objects. Settings are made through chained setters; each
 * invoke overload ends in the three-argument one, which takes the union of every class's
 * table-field names as the projection. It picks the URI from queryUrl or else from the first
 * result class, and queries through the app's content resolver with the optional cancellation
 * signal. The nested Cursor reads the enclosing builder's resultClasses when it converts a row, so
 * changing them after invoke changes how rows are converted.
 */
package com.alsafen.parking.db;

import android.database.CursorWrapper;
import android.net.Uri;
import android.os.CancellationSignal;

import com.alsafen.parking.App;
import com.robinlabs.utils.BaseUtils;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ContentProviderRequestBuilder {


    protected Class[] resultClasses = null;
    protected String queryUrl = null;
    protected CancellationSignal cancellationSignal = null;

    /**
     * When BaseUtils.isEmpty reports the varargs empty, resultClasses keeps its null default and
     * invoke returns null until resultClasses is called.
     */
    public ContentProviderRequestBuilder(Class... resultClasses){
        if (!BaseUtils.isEmpty(resultClasses)){
            resultClasses(resultClasses);
        }
    }

    public CancellationSignal getCancellationSignal() {
        return cancellationSignal;
    }

    public String getQueryUrl() {
        return queryUrl;
    }

    public Class[] getResultClasses() {
        return resultClasses;
    }

    public Cursor invoke(){
        return invoke(null);
    }

    public ContentProviderRequestBuilder resultClasses(Class... resultClasses) {
        this.resultClasses = resultClasses;
        return this;
    }

    public ContentProviderRequestBuilder setCancellationSignal(CancellationSignal cancellationSignal) {
        this.cancellationSignal = cancellationSignal;
        return this;
    }

    public ContentProviderRequestBuilder setQueryUrl(String queryUrl) {
        this.queryUrl = queryUrl;
        return this;
    }

    public Cursor invoke(CharSequence selection){
        return invoke(selection, null, null);
    }

    public Cursor invoke(CharSequence selection, String[] args){
        return invoke(selection, args, null);
    }

    public Cursor invoke(CharSequence selection, String[] args, String sortOrder){

        // The LinkedHashSet keeps column order by class and then by field map, and drops names
        // shared by several classes: two classes that both map "id" yield one "id" column.
        Set<String> fieldNames = new LinkedHashSet<String>();

        // Without any result class nothing is queried and the method falls through to return null.
        if (BaseUtils.sizeof(resultClasses)>0) {

            for (Class cls: resultClasses){

                Map<String, Field> fields  = SqliteDB.getTableFields(cls);

                if (!BaseUtils.isEmpty(fields)){
                    fieldNames.addAll(fields.keySet());
                }

            }

            Uri u;

            // An explicit queryUrl wins; otherwise only the first class picks the URI, even when
            // later classes add columns.
            if (BaseUtils.isEmpty(queryUrl)){
                u = SqliteDB.getQueryUri(resultClasses[0]);
            }else{
                u = Uri.parse(queryUrl);
            }

            android.database.Cursor c = App.self.getContentResolver().query(u, fieldNames.toArray(new String[fieldNames.size()]),
                                                                                BaseUtils.toString(selection), args, sortOrder, cancellationSignal);
            // A null cursor from the resolver also ends in the null return below.
            if (c!=null)
                return new Cursor(c);

        }

        return null;

    }

    public interface Resolver{
        Class resolve();
    }

    /**
     * Being a non-static inner class, it converts with whatever resultClasses the builder holds at
     * the moment getAsObject is called.
     */
    public class Cursor extends CursorWrapper {

        Cursor(android.database.Cursor cursor){
            super(cursor);
        }

        public<T> T getAsObject(){
            return getAsObject(false);
        }

        /**
         * Converts the current row into the first result class. If more classes are set and the
         * result is a Resolver, the row is converted again as the class it names. For example,
         * with {Base, Sub} a Base row resolving to Sub is returned as a Sub.
         */
        public<T> T getAsObject(boolean dbCapable){

            int cnt = BaseUtils.sizeof(resultClasses);
            if (cnt>0) {

                Class c1 = resultClasses[0];

                Object r = SqliteDB.convertOne(this, resultClasses[0]);

                if (r!=null){

                    boolean trySecond = cnt>1 && r instanceof Resolver;

                    if (trySecond){

                        Class c2 = ((Resolver)r).resolve();

                        // The resolved class need not be among resultClasses, and its object is
                        // returned without the DB_Only_Resolver check below.
                        if (c2!=null && !c1.equals(c2)){

                            return (T) SqliteDB.convertOne(this, c2);

                        }
                    }

                    // A first-class result whose class has the DB_Only_Resolver annotation is
                    // handed out only when dbCapable is true; otherwise the caller gets null.
                    if (dbCapable || !BaseUtils.hasAnnotation(c1, SqliteDB.DB_Only_Resolver.class, true)){
                        return (T)r;
                    }
                }

            }

            return null;
        }


    }

}
