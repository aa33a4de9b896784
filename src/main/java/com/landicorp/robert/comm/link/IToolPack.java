package com.landicorp.robert.comm.link;

//***************************************************************************
//
//              Interface IToolPack
//              组包接口，用来将数据按协议包装
//***************************************************************************

public interface IToolPack
{
    /**
     * @param index 包索引
     */
    CommPackage GetPackByIndex(int index);
    
    /**
     * 组包接口
     */
    int PackData(byte packType, byte[] data);
}
