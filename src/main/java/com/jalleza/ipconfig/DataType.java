/*
 * Describes one data row: a label, an optional second label, an id, text for a null value, the
 * kind of view, a divider flag and the attached view. The constructor gives LABEL and EDIT_TEXT
 * labels a trailing colon, so "IP Address" becomes "IP Address:".
 */
package com.jalleza.ipconfig;

import android.view.View;

class DataType
{
    enum eViewType { LABEL, EDIT_TEXT, BUTTON };


    String    label = null;
    String    label2 = null;
    int       dataId = 0;
    String    nullValue = null;
    eViewType viewType = eViewType.LABEL;
    boolean   divider = false;
    View      view = null;


    DataType( int dataId, String label, String label2, String nullValue, eViewType viewType, boolean divider)
    {
        this.label = label;

        if (((viewType == eViewType.LABEL) || (viewType == eViewType.EDIT_TEXT)) && (label != null))
        {
            if (!label.endsWith( ":" ))
                this.label += ":";
        }

        this.label2    = label2;
        this.dataId    = dataId;
        this.nullValue = nullValue;
        this.viewType  = viewType;
        this.divider   = divider;
    }
}
