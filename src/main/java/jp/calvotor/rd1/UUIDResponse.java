/*
 * Result codes passed to OnCreateUUIDListener as its response argument.
 */
package jp.calvotor.rd1;

public final class UUIDResponse {
	public static final int ERROR = 0;			// 失敗
	public static final int SUCCESS = 1;		// 成功
	public static final int MAINTENANCE = 2;	// メンテ中
}
