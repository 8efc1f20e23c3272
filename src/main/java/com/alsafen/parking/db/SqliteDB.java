package com.alsafen.parking.db;

import android.database.Cursor;
import android.net.Uri;

import com.alsafen.parking.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps bean classes onto content-provider tables: {@link DB} names a class's content URI and each
 * field's column.
 */
public class SqliteDB {

    /** On a class: uri is its table's content URI. On a field: value is its column. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.FIELD})
    public @interface DB {
        String value() default "";
        String uri() default "";
    }

    /** The class only picks the real row class; its own object is not a result. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface DB_Only_Resolver {
    }

    /** The @DB fields of the class and its superclasses, superclass fields first. */
    private static List<Field> dbFields(Class cls) {
        List<Field> result = new ArrayList<Field>();
        for (Class c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<Field>();
            for (Field f : c.getDeclaredFields())
                if (f.isAnnotationPresent(DB.class) && !Modifier.isStatic(f.getModifiers()))
                    own.add(f);
            result.addAll(0, own);
        }
        return result;
    }

    /** Column name to field; where two fields share a column, the first one stands for it. */
    public static Map<String, Field> getTableFields(Class cls) {
        Map<String, Field> result = new LinkedHashMap<String, Field>();
        for (Field f : dbFields(cls)) {
            String col = f.getAnnotation(DB.class).value();
            if (!result.containsKey(col))
                result.put(col, f);
        }
        return result;
    }

    /** The @DB uri of the class or of its nearest superclass that has one; null when none does. */
    public static Uri getQueryUri(Class cls) {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            DB db = (DB) c.getAnnotation(DB.class);
            if (db != null && db.uri().length() > 0)
                return Uri.parse(db.uri());
        }
        return null;
    }

    /** A new cls filled from the cursor's current row; columns the cursor lacks stay unset. Null on failure. */
    public static Object convertOne(Cursor c, Class cls) {
        try {
            Object o = cls.getDeclaredConstructor().newInstance();
            for (Field f : dbFields(cls)) {
                int i = c.getColumnIndex(f.getAnnotation(DB.class).value());
                if (i < 0 || c.isNull(i))
                    continue;
                Class t = f.getType();
                Object v;
                if (t == Long.class || t == long.class)
                    v = c.getLong(i);
                else if (t == Integer.class || t == int.class)
                    v = c.getInt(i);
                else
                    v = c.getString(i);
                f.setAccessible(true);
                f.set(o, v);
            }
            return o;
        } catch (Exception e) {
            Log.e("SqliteDB", "convertOne " + cls, e);
            return null;
        }
    }
}
