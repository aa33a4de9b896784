/*
 * Contract for the state of a packing run: a current pack number, a pack size, a pack count, and a
 * way to reset them.
 */
package com.landicorp.robert.comm.link;

//***************************************************************************
//
//              Interface IToolPackContext
//
//***************************************************************************

public interface IToolPackContext
{

    int GetPackCount();

    short GetPackNum();

    int GetPackSize();

    void ResetContext();

    void SetPackNum(short word0);

    void SetPackSize(int i);
}
