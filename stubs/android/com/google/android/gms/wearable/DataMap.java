// Stand-in for Google Play services' wearable DataMap: typed key/value pairs with a byte form.
// As in the real one, a missing key or a value of another type reads as the default.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Holds only boolean, int, float, double, String and Asset values; Play services' DataMap also
 * takes longs, byte arrays, lists and nested DataMaps.
 */
public class DataMap
{
    private final HashMap<String, Object> mMap;

    public DataMap()
    {
        mMap = new HashMap<>();
    }

    private DataMap(HashMap<String, Object> map)
    {
        mMap = map;
    }

    @SuppressWarnings("unchecked")
    public static DataMap fromByteArray(byte[] bytes)
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)))
        {
            return new DataMap((HashMap<String, Object>) in.readObject());
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new IllegalArgumentException("Not a DataMap", e);
        }
    }

    public byte[] toByteArray()
    {
        // Java serialization of the map, not Play services' byte form, so only this class's
        // fromByteArray reads it back.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(mMap);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public boolean containsKey(String key)
    {
        return mMap.containsKey(key);
    }

    public void putBoolean(String key, boolean value)
    {
        mMap.put(key, value);
    }

    public void putInt(String key, int value)
    {
        mMap.put(key, value);
    }

    public void putFloat(String key, float value)
    {
        mMap.put(key, value);
    }

    public void putDouble(String key, double value)
    {
        mMap.put(key, value);
    }

    public void putString(String key, String value)
    {
        mMap.put(key, value);
    }

    public void putAsset(String key, Asset value)
    {
        mMap.put(key, value);
    }

    public boolean getBoolean(String key)
    {
        Object value = mMap.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public int getInt(String key)
    {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue)
    {
        Object value = mMap.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public float getFloat(String key)
    {
        Object value = mMap.get(key);
        return value instanceof Float ? (Float) value : 0f;
    }

    public double getDouble(String key)
    {
        Object value = mMap.get(key);
        return value instanceof Double ? (Double) value : 0d;
    }

    public String getString(String key)
    {
        Object value = mMap.get(key);
        return value instanceof String ? (String) value : null;
    }

    public Asset getAsset(String key)
    {
        Object value = mMap.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    @Override
    public String toString()
    {
        return mMap.toString();
    }
}
