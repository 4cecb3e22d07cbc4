/*
 * Builds a vertical, black-background list of rows from a DataTypeCache, one row per cached entry,
 * and lets callers read and write row contents by data id. createRows walks the cache by index and
 * calls createRow to build a label plus a value TextView, EditText or Button. It stores the
 * returned widget back in the cache with setViewByIndex and adds a green divider where the entry
 * asks for one. Later calls such as setRowValue and getRowValue find that widget again through the
 * cache by id. Button clicks go from the listener to handleClick, which maps the button back to
 * its id and passes it to delegate. Margins and text size come from static fields shared by every
 * instance, so setDims and setTextDims must run before rows are created.
 */
package com.jalleza.ipconfig;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class DataView extends LinearLayout
{


    /**
     * The view fills its parent's width and wraps its height; rows are appended as children in
     * order.
     */
    DataView( Context context, DataTypeCache dataTypeCache )
    {
        super( context );

        this.dataTypeCache = dataTypeCache;

        setOrientation( VERTICAL );
        setBackgroundColor( Color.BLACK );

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        setLayoutParams( lp );
    }



    //----------------------------------------------------------------------------------------------
    // Click handling.
    //----------------------------------------------------------------------------------------------
    private void handleClick( View view )
    {
        // Only Buttons report clicks. The id comes from dataTypeCache.getId, which yields 0 if the
        // button is not stored in the cache. Nothing happens while no delegate is set.
        if (view instanceof Button)
        {
            if ((delegate != null) && (dataTypeCache != null))
            {
                delegate.onClick( dataTypeCache.getId( view ) );
            }
        }
    }


    /**
     * Receives the data id of a clicked button row. It is read at click time, so it may be
     * assigned after the rows are built.
     */
    DataViewDelegate delegate = null;




    /**
     * Builds one row, appends it to this view and returns the widget that holds the value: the
     * row's TextView, EditText or Button. A null ctx adds no row and returns null. A row holds an
     * optional bold label first, then the widget chosen by viewType.
     */
    View createRow( Context ctx, String labelText, String label2Text, DataType.eViewType viewType, boolean vertical )
    {
        View view = null;

        if (ctx != null)
        {
            // Create the row LinearLayout.
            LinearLayout row = new LinearLayout( ctx );
            // Rows get side margins and a top margin only, so rowVerMargin spaces each row from
            // the one above.
            LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            if (vertical)
                row.setOrientation( VERTICAL );
            else
                row.setOrientation( HORIZONTAL );

            llParam.setMargins( rowHorMargin, rowVerMargin, rowHorMargin, 0 );
            row.setLayoutParams( llParam );

            // Create the label view.
            //
            TextView labelView = null;
            // Button rows skip the separate label because their label text becomes the button
            // caption. A null or empty label also means no label view, so the value widget becomes
            // child 0 of the row.
            if ((viewType != DataType.eViewType.BUTTON) && (labelText != null) && !labelText.isEmpty())
            {
                labelView = new TextView( ctx );
                LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                labelParam.setMargins( labelHorMargin, 0, 0, 0 );
                labelView.setText( labelText );
                labelView.setTypeface( null, Typeface.BOLD );
                labelView.setTextColor( Color.GREEN );

                labelView.setLayoutParams( labelParam );

                row.addView( labelView );
            }


            if (viewType == DataType.eViewType.LABEL)
            {
                // Create the value view.
                //
                TextView valueText = new TextView( ctx );

                LinearLayout.LayoutParams valueParam;
                // In a horizontal row with a label, MATCH_PARENT width with weight 1 lets the
                // value take the width left after the label, and END gravity right-aligns its
                // text. Otherwise the value just wraps its content.
                if (vertical || (labelView == null))
                    valueParam = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                else
                    valueParam = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1 );

                valueParam.setMargins( labelHorMargin, 0, labelHorMargin, 0 );
                valueParam.gravity  = Gravity.END;

                valueText.setLayoutParams( valueParam );
                if (!vertical)
                    valueText.setGravity( Gravity.END );

                valueText.setTextColor( Color.GREEN );

                row.addView( valueText );

                view = valueText;
            }
            else if (viewType == DataType.eViewType.EDIT_TEXT)
            {
                EditText edit = new EditText( ctx );
                // textSize is applied in raw pixels.
                edit.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
                // Weight 1 makes the edit field take the remaining width, so an optional label2
                // added after it sits at the row's end.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1 );
                param.setMargins( textHorMargin, 0, 0, textVerMargin );
                row.addView( edit, param );

                // Create the label2 view.
                //
                if (label2Text != null)
                {
                    // Any non-null label2Text adds this trailing label, so an empty string still
                    // adds an empty view.
                    TextView labelView2 = new TextView( ctx );
                    LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                    param2.setMargins( 0, 0, labelHorMargin, 0 );
                    labelView2.setText( label2Text );
                    labelView2.setTypeface( null, Typeface.BOLD );
                    labelView2.setTextColor( Color.GREEN );

                    labelView2.setLayoutParams( param2 );
                    row.addView( labelView2 );
                }

                view = edit;
            }
            else if (viewType == DataType.eViewType.BUTTON)
            {
                Button button = new Button( ctx );
                button.setTextColor( Color.BLACK );
                button.setBackgroundColor( Color.GREEN );
                button.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
                LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

                button.setLayoutParams( buttonParam );

                if ((labelText != null) && !labelText.isEmpty())
                    button.setText( labelText );

                // The listener routes through handleClick so the delegate receives the row's data
                // id rather than the View.
                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        handleClick( v );
                    }
                });

                row.addView( button );

                view = button;
            }

            // The row is appended even if viewType matches none of the three branches; such a row
            // holds at most a label, and null is returned.
            addView( row );

        }

        return view;
    }



    /**
     * The divider is a green bar divHeight pixels tall, inset on all sides by the row margins.
     * Nothing is added when ctx is null.
     */
    void createDivider( Context ctx )
    {
        if (ctx != null)
        {
            // Create the Divider.
            //
            ImageView divider = new ImageView( ctx );
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, divHeight );
            param.setMargins( rowHorMargin, rowVerMargin, rowHorMargin, rowVerMargin);

            divider.setLayoutParams( param );
            divider.setBackgroundColor( Color.GREEN );

            addView( divider );
        }
    }


    /**
     * Call after the cache is filled. Each entry gets a row in index order, and its widget is
     * stored back so id lookups reach it. A second call appends another set of rows and overwrites
     * the stored widgets with the new ones.
     */
    void createRows( Context ctx, boolean vertical )
    {
        if (dataTypeCache != null)
        {
            int numDataTypes = dataTypeCache.getNumDataTypes();
            for (int i=0;  i<numDataTypes;  i++)
            {
                View view = createRow( ctx, dataTypeCache.getDataTypeLabelByIndex( i ), dataTypeCache.getDataTypeLabel2ByIndex( i ), dataTypeCache.getViewTypeByIndex( i ), vertical );
                dataTypeCache.setViewByIndex( i, view );

                if (dataTypeCache.getDividerByIndex( i ))
                    createDivider( ctx );
            }
        }
    }


    /**
     * Uses the horizontal layout, with label and value side by side.
     */
    void createRows( Context ctx )
    {
        createRows( ctx, false );
    }


    /**
     * Works for any TextView, including EditText and Button. Null or empty text shows the entry's
     * nullValue instead; for example, setRowValue(id, "") displays that entry's nullValue.
     */
    void setRowValue( int labelID, String valueText )
    {
        if (dataTypeCache != null)
        {
            View view = dataTypeCache.getView( labelID );
            if ((view != null) && (view instanceof TextView))
            {
                TextView valueView = (TextView) view;

                if ((valueText == null) || valueText.isEmpty())
                    valueView.setText( dataTypeCache.getDataTypeNullValue( labelID ) );
                else
                    valueView.setText( valueText );
            }
        }
    }


    /**
     * Only updates the cache, so label2 views that are already built keep their text. The new text
     * shows only in rows built by a later createRows.
     */
    void setRowLabel2( int labelID, String labelText )
    {
        if (dataTypeCache != null)
            dataTypeCache.setDataTypeLabel2( labelID, labelText );
    }


    /**
     * Returns null when there is no cache or no TextView. Otherwise it returns the current text,
     * which may be the nullValue that setRowValue put in place.
     */
    String getRowValue( int labelID )
    {
        String valueText = null;

        if (dataTypeCache != null)
        {
            View view = dataTypeCache.getView( labelID );
            if ((view != null) && (view instanceof TextView))
            {
                TextView valueView = (TextView) view;

                valueText = valueView.getText().toString();
            }
        }

        return valueText;
    }


    /**
     * Returns the widget that createRows stored for this id.
     */
    View getRowView( int viewID )
    {
        return dataTypeCache.getView( viewID );
    }

    /**
     * Sets the width of the row's first child, expected to be the label, and right-aligns its text
     * so labels of several rows line up against their values. The cast assumes child 0 is a
     * TextView.
     */
    void setLabel1FixedWidth( int labelID, int widthInPixels )
    {
        View view = dataTypeCache.getView( labelID );
        if ((view instanceof TextView) || (view instanceof EditText))
        {
            ViewParent parent = view.getParent();
            if ((parent != null) && (parent instanceof LinearLayout))
            {
                LinearLayout row = (LinearLayout) parent;
                TextView label = (TextView) row.getChildAt( 0 );
                label.setWidth( widthInPixels );
                label.setGravity( Gravity.END );
            }
        }
    }


    /**
     * LEFT gravity overrides the END gravity that createRow gives value text in horizontal rows.
     */
    void setLabel2AlignedLeft( int labelID )
    {
        View view = dataTypeCache.getView( labelID );
        if (view instanceof TextView)
        {
            TextView valueView = (TextView) view;
            valueView.setGravity( Gravity.LEFT );
        }
    }


    /**
     * inputType takes android.text.InputType flags; rows whose widget is not an EditText are left
     * unchanged.
     */
    void setEditTextInputType( int labelID, int inputType )
    {
        View view = dataTypeCache.getView( labelID );
        if (view instanceof EditText)
        {
            EditText editView = (EditText) view;
            editView.setInputType( inputType );
        }
    }



    private DataTypeCache dataTypeCache = null;


    /**
     * These statics are shared by all DataView instances and read when rows and dividers are
     * created, so later changes affect only rows built afterwards.
     */
    static void setDims( int rowHorMargin, int rowVerMargin, int labelHorMargin, int divHeight )
    {
        DataView.rowHorMargin  = rowHorMargin;
        DataView.rowVerMargin  = rowVerMargin;
        DataView.labelHorMargin = labelHorMargin;
        DataView.divHeight = divHeight;
    }

    static int rowHorMargin = 0;  // Margins of each row, used if vertical is true, too.
    static int rowVerMargin = 0;
    static int labelHorMargin = 0;
    static int divHeight = 0;


    /**
     * textSize is in pixels and applies to EditText and Button only, not to label TextViews.
     * textHorMargin is the edit field's left margin and textVerMargin its bottom margin.
     */
    static void setTextDims( float textSize, int textHorMargin, int textVerMargin )
    {
        DataView.textSize = textSize;
        DataView.textHorMargin = textHorMargin;
        DataView.textVerMargin = textVerMargin;
    }

    static float textSize = 0.0f;
    static int textHorMargin = 0;
    static int textVerMargin = 0;

}
