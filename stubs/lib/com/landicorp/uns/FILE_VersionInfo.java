/*
 * Stand-in for the reader maker's UNS library (outside this tree): the version record of one
 * sub-file of a firmware package, as unsUtil reads it. Each field holds the raw ASCII bytes.
 */
package com.landicorp.uns;

public class FILE_VersionInfo {
    public byte[] ucPlatform;
    public byte[] ucSubPlatform;
    public byte[] ucFileType;
    public byte[] ucFileLevel;
    public byte[] Year;
    public byte[] Month;
    public byte[] Day;
    public byte[] ucVersion;
    public byte[] ucVerFlag;
    public byte[] ucMaintainerID;
    public byte[] ucDependVer;
    public byte[] ucFileSN;
}
