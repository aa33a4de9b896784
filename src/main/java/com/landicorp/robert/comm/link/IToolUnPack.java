/*
 * Contract for feeding received packs in, as CommPackage objects or raw bytes, and reading
 * combined bytes out through UnPackData.
 */
package com.landicorp.robert.comm.link;

//***************************************************************************
//
//              Interface IToolUnPack
//
//***************************************************************************

public interface IToolUnPack
{

    int AddPack(CommPackage commpackage);

    int AddPack(byte abyte0[]);

    boolean IsUnPack();

    byte[] UnPackData();
}
