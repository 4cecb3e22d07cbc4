/*
 * Holds a fixed-capacity, insertion-ordered table of DataType entries, each tying an integer data
 * id to its labels, null-value text, widget kind, divider flag and the View built for it. Entries
 * are appended with addDataType and then read either by position, for building rows in order, or
 * by id or View. Lookups by id or by View first test the entry at currentIndex, the last hit,
 * before scanning, so repeated access to the same entry skips the loop. Most methods are
 * synchronized on the instance.
 */
package com.jalleza.ipconfig;

import android.view.View;

public class DataTypeCache
{
    /**
     * Capacity is fixed here and the array is never grown, so adding more than nMaxNumDataTypes
     * entries throws.
     */
    DataTypeCache( int nMaxNumDataTypes )
    {
        maxNumDataTypes = nMaxNumDataTypes;
        dataTypes = new DataType[maxNumDataTypes];
        numDataTypes = 0;
        currentIndex = 0;
    }


    /**
     * Returns the index of the first entry whose dataId matches. When no entry matches, the loop
     * falls through and the unchanged currentIndex is returned.
     */
    private synchronized int getDataTypeIndex( int dataId )
    {
        // Fast path: if the last found entry already matches, the scan is skipped.
        if (dataTypes[currentIndex].dataId != dataId)
        {
            // Not the one we looked up last time so search.
            for (int i=0;  i<numDataTypes;  i++)
            {
                if (dataTypes[i].dataId == dataId)
                {
                    currentIndex = i;
                    return i;
                }
            }
        }

        return currentIndex;
    }


    synchronized String getDataTypeLabel( int dataId )
    {
        return dataTypes[getDataTypeIndex( dataId )].label;
    }

    synchronized String getDataTypeLabel2( int dataId )
    {
        return dataTypes[getDataTypeIndex( dataId )].label2;
    }

    synchronized void setDataTypeLabel2( int dataId, String newLabel2 )
    {
        dataTypes[getDataTypeIndex( dataId )].label2 = newLabel2;
    }

    /**
     * Index-based getters check the index against numDataTypes and return null or a default when
     * it is out of range, so callers can loop from 0 to getNumDataTypes() - 1.
     */
    synchronized String getDataTypeLabelByIndex( int index )
    {
        return ((index >= 0) && (index < numDataTypes)) ? dataTypes[index].label : null;
    }

    synchronized String getDataTypeLabel2ByIndex( int index )
    {
        return ((index >= 0) && (index < numDataTypes)) ? dataTypes[index].label2 : null;
    }

    synchronized String getDataTypeNullValue( int dataId )
    {
        return dataTypes[getDataTypeIndex( dataId )].nullValue;
    }

    /**
     * An out-of-range index falls back to LABEL.
     */
    synchronized DataType.eViewType getViewTypeByIndex( int index )
    {
        return ((index >= 0) && (index < numDataTypes)) ? dataTypes[index].viewType : DataType.eViewType.LABEL;
    }


    synchronized boolean getDividerByIndex( int index )
    {
        return ((index >= 0) && (index < numDataTypes)) ? dataTypes[index].divider : false;
    }


    /**
     * Maps a widget back to its data id by reference identity and returns 0 for a null view or no
     * match. A hit moves currentIndex, the same cursor used by id lookups.
     */
    synchronized int getId( View view )
    {
        int nID = 0;

        if (view == null)
            nID = 0;
        else
        {
            if (dataTypes[currentIndex].view != view)
            {
                // Not the one we looked up last time so brute force search.
                for (int i=0;  i<numDataTypes;  i++)
                {
                    if (dataTypes[i].view == view)
                    {
                        nID = dataTypes[i].dataId;
                        currentIndex = i;
                        break;
                    }
                }
            }
            else
                nID = dataTypes[currentIndex].dataId;
        }

        return nID;
    }


    synchronized View getView( int dataId )
    {
        return dataTypes[getDataTypeIndex( dataId )].view;
    }


    /**
     * An out-of-range index is ignored without error.
     */
    synchronized void setViewByIndex( int index, View view )
    {
        if ((index >= 0) && (index < numDataTypes))
            dataTypes[index].view = view;
    }


    int getNumDataTypes()
    {
        return numDataTypes;
    }


    /**
     * The overloads differ only in defaults: this one stores a LABEL widget and no label2. Each
     * throws IndexOutOfBoundsException once capacity is reached, and the count grows only after
     * the slot is filled.
     */
    synchronized void addDataType( int dataId, String label, String nullValue, boolean divider )
    {
        if (numDataTypes >= maxNumDataTypes)
            throw new IndexOutOfBoundsException( "dataType array not large enough." );

        dataTypes[numDataTypes] = new DataType( dataId, label, null, nullValue, DataType.eViewType.LABEL, divider );

        numDataTypes++;
    }


    synchronized void addDataType( int dataId, String label, String nullValue, DataType.eViewType viewType, boolean divider )
    {
        if (numDataTypes >= maxNumDataTypes)
            throw new IndexOutOfBoundsException( "dataType array not large enough." );

        dataTypes[numDataTypes] = new DataType( dataId, label, null, nullValue, viewType, divider );

        numDataTypes++;
    }

    synchronized void addDataType( int dataId, String label, String label2, String nullValue, DataType.eViewType viewType, boolean divider )
    {
        if (numDataTypes >= maxNumDataTypes)
            throw new IndexOutOfBoundsException( "dataType array not large enough." );

        dataTypes[numDataTypes] = new DataType( dataId, label, label2, nullValue, viewType, divider );

        numDataTypes++;
    }

    /**
     * Slots from numDataTypes up to maxNumDataTypes stay null.
     */
    private DataType[] dataTypes;
    private int        numDataTypes;
    private int        maxNumDataTypes;
    /**
     * Index of the most recent lookup hit, shared by id and View searches.
     */
    private int        currentIndex;
}
