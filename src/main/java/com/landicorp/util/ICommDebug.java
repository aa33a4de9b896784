package com.landicorp.util;

/**
 * The levels are bit flags: bit 0 writes text to a file, bit 1 logs to the console, and bit 2
 * writes raw data to a file. Combined levels are ORs, for example 3 = 1 | 2 and 6 = 2 | 4.
 * COMM_DEBUG_ALL sets every bit.
 */
public interface ICommDebug {
	/**
	 * 启用全部调试输出。
	 */
	public static final int COMM_DEBUG_ALL = 0xFFFFFFFF;
	/**
	 * 不输出调试信息。
	 */
	public static final int COMM_DEBUG_NONE = 0x00000000;
	/**
	 * 将调试信息保存为文件。
	 */
	public static final int COMM_DEBUG_FILE_ALONE = 0x00000001;
	/**
	 * 以日志的方式输出到控制台。
	 */
	public static final int COMM_DEBUG_LOG_ALONE = 0x00000002;
	/**
	 * 将调试信息写到文件，并且以日志的方式输出到控制台。
	 */
	public static final int COMM_DEBUG_LOG_AND_FILE = 0x00000003;
	/**
	 * 将数据以byte数组的方式写到文件。
	 */
	public static final int COMM_DEBUG_STREAM_ALONE = 0x00000004;
	/**
	 * 将调试信息写到文件,并且将数据以byte数组的方式写到文件。
	 */
	public static final int COMM_DEBUG_FILE_AND_STREAM = 0x00000005;
	/**
	 * 以日志的方式输出到控制台,并且将数据以byte数组的方式写到文件。
	 */
	public static final int COMM_DEBUG_LOG_AND_STREAM = 0x00000006;

	/**
	 * 获取当前的数据解析调试等级。
	 * 
	 * @return 参考COMM_DEBUG___常量
	 * 
	 * @ see : {@link ICommDebug#setDebugLevel(int)}
	 */
	public int getCurrentDebugLevel();

	/**
	 * 获取当前调试时保存文件的目录。
	 * 
	 * @return 调试时数据保存目录（绝对路径）。
	 * 
	 * @ see : {@link ICommDebug#setDebugOutputDir(String)}
	 */
	public String getCurrentDebugOutputDir();

	/**
	 * 设置当前的数据解析调试等级。
	 * 
	 * @param level
	 *            需求调试等级。
	 * @return 函数调用结果。
	 * 
	 * @see ICommDebug#COMM_DEBUG_NONE
	 * @see ICommDebug#COMM_DEBUG_FILE_ALONE
	 * @see ICommDebug#COMM_DEBUG_LOG_ALONE
	 * @see ICommDebug#COMM_DEBUG_LOG_AND_FILE
	 * @see ICommDebug#COMM_DEBUG_ALL
	 */
	public boolean setDebugLevel(int level);

	/**
	 * 设置数据保存的目录。
	 * 
	 * @param aNewDir
	 *            数据保存目录（绝对路径）。
	 * @return 函数调用结果。
	 * 
	 * @see ICommDebug#getCurrentDebugOutputDir()
	 */
	public boolean setDebugOutputDir(String aNewDir);
}
