/*
 * Callback contract through which a device UUID request reports its result.
 */
package jp.calvotor.rd1;

public interface OnCreateUUIDListener {
    public abstract void onCreateUUID(int response, String uuid);
}
