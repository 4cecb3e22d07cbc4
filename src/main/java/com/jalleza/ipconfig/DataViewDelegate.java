/*
 * Single callback that receives an int id for a click.
 */
package com.jalleza.ipconfig;

interface DataViewDelegate
{
    void onClick( int id );
}
