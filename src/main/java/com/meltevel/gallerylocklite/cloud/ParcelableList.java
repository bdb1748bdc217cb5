/*
 * Holds a named, ordered list of items that can be sent through a binder call. The service reads
 * the head with peek and then removes it, while a cancel may empty the list with clear from
 * another thread. writeToParcel writes the name and then the items, and the Parcel constructor
 * reads them back in that same order.
 */
package com.meltevel.gallerylocklite.cloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List that can be passed through AIDL calls.
 *
 */
public class ParcelableList implements android.os.Parcelable
{

    private String name = "";

    List items = null;

    public ParcelableList()
    {
        items = Collections.synchronizedList(new ArrayList());
    }

    public void add(Object item)
    {
        synchronized (items)
        {
            items.add(item);
        }
    }

    public void clear()
    {
        if (items != null)
        {
            items.clear();
        }
    }

    /**
     * Holding the lock makes the size check and the get one step, so another thread's remove or
     * clear cannot empty the list between them.
     */
    public Object peek()
    {
        synchronized (items)
        {
            if (items.size() != 0)
            {
                return items.get(0);
            }
            else
            {
                return null;
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public Object getItem(int position)
    {
        return items.get(position);
    }

    public void remove(Object item)
    {
        synchronized (items)
        {
            items.remove(item);
        }
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getSize()
    {
        return items.size();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(name);
        // The lock holds the list still while writeList walks it.
        synchronized (items)
        {
            out.writeList(items);
        }
    }

    public static final Parcelable.Creator<ParcelableList> CREATOR
            = new Parcelable.Creator<ParcelableList>()
    {

        public ParcelableList createFromParcel(Parcel in)
        {
            return new ParcelableList(in);
        }

        public ParcelableList[] newArray(int size)
        {
            return new ParcelableList[size];
        }

    };

    public ParcelableList(Parcel in)
    {
        items = Collections.synchronizedList(new ArrayList());
        name = in.readString();
        // This class's loader is used to rebuild each item's class. Each item must be a type a
        // Parcel can write, such as a Parcelable.
        in.readList(items, ParcelableList.class.getClassLoader());
    }

}
